/*
 * Parses one treasure station of a location game from a plist dictionary. The id, radius, score
 * and coordinates are required string values parsed into numbers, while title, subtitle, image,
 * audio, page and pin settings fall back to defaults. Construction also builds the challenge array
 * and an optional beacon array, and switches the location detection method away from GPS only when
 * at least one beacon exists. Routes are attached afterwards through addRoute. checkPosition tests
 * a coordinate against the radius, getPinImage picks a pin file for a state, and getJson exports a
 * subset of the fields.
 */
package com.cynovik.sdk.core.model.game;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Treasure implements ChallengeStation {
    public enum PinState{
        /**
         * default state, go to treasure
         */
        DEFAULT,

        /**
         * when user found treasure
         */
        FOUND,
    }

    private static final String PLIST_KEY_TREASURE_RADIUS = "radius";
    private static final String PLIST_KEY_TREASURE_SCORE = "score";
    private static final String PLIST_KEY_TREASURE_LATITUDE = "latitude";
    private static final String PLIST_KEY_TREASURE_LONGITUDE = "longitude";
    private static final String PLIST_KEY_TREASURE_AUDIO = "audio";
    private static final String PLIST_KEY_HIDE_PIN_BEFORE_FOUND = "hide_pin_before_found";
    private static final String PLIST_KEY_ACTIVATE_MANUALLY = "activate_manually";
    private static final String PLIST_KEY_TREASURE_TITLE = "title";
    private static final String PLIST_KEY_TREASURE_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_TREASURE_IMAGE = "image";
    private static final String PLIST_KEY_PAGE = "page";
    private static final String PLIST_KEY_TREASURE_ARCHTYPE = "archtype";
    private static final String PLIST_KEY_TREASURE_ID = "id";

    private static PListString EMPTY_STRING = new PListString();
    /**
     * These are shared fallback objects passed to getConfigurationWithDefault when a key is absent
     * from the dictionary.
     */
    private static PListString DEFAULT_TITLE = new PListString("");
    private static PListString DEFAULT_SUBTITLE = new PListString("");
    private static final String PLIST_KEY_TREASURE_CHALLENGES = "challenges";
    /**
     * These are the known archtype values. The constructor stores whatever string the plist holds,
     * without checking it against them.
     */
    public static final String ARCHTYPE_CHEST= "treasure_chest";
    public static final String ARCHTYPE_DIAMOND = "treasure_diamond";
    public static final String ARCHTYPE_BAG = "treasure_bag";
    
    
    private Coordinate mLocation;
    private String mId;
    private boolean mHidePinBeforeFound;
    private boolean mActivateManually;

    private int mRadius;
    private int mScore;
    private String mTitle;
    private String mSubtitle;
    private String mImageUrl;
    private String mArchtype;
    /**
     * A TreeMap, so getRoutes yields routes in ascending id order, and adding a route with an
     * existing id replaces the older one.
     */
    private TreeMap<String, GameRoute> mRoutes;
    private Challenge[] mChallenges = null;
    private String mAudioUrl;
    private boolean mAutoPlayAudio = true;
    /**
     * A value of 0 means no custom pin, and getPinImage then goes straight to the default treasure
     * pin folder.
     */
    private int mCustomPinId;
    private final String mGuideId;
    private final String mLocaleCode;

    private String mPageUrl;

    private WaypointBeacon[] mBeacons = null;
    private LocationDetectionMethod mLocationDetectionMethod = LocationDetectionMethod.GPS;

    public Treasure(String guideId, String locale, PListDict treasure) {
        this.mGuideId = guideId;
        this.mLocaleCode = locale;
        mId = treasure.getConfiguration(PLIST_KEY_TREASURE_ID).getValue();
        // The values are read as strings and parsed. A missing key fails on getValue, and for
        // example a radius of "50.5" throws NumberFormatException because only integers are
        // accepted.
        mRadius = Integer.parseInt(treasure.getConfiguration(PLIST_KEY_TREASURE_RADIUS).getValue());
        mScore = Integer.parseInt(treasure.getConfiguration(PLIST_KEY_TREASURE_SCORE).getValue());
        float latitude = Float.parseFloat(treasure.getConfiguration(PLIST_KEY_TREASURE_LATITUDE).getValue());
        float longitude = Float.parseFloat(treasure.getConfiguration(PLIST_KEY_TREASURE_LONGITUDE).getValue());
        mLocation = new Coordinate(latitude, longitude);
        // These flags are true only for the exact value 1; 0, 2 or a missing key all give false.
        mHidePinBeforeFound = PListUtils.getIntWithDefault(treasure, PLIST_KEY_HIDE_PIN_BEFORE_FOUND, 0) == 1;
        mActivateManually = PListUtils.getIntWithDefault(treasure, PLIST_KEY_ACTIVATE_MANUALLY, 0) == 1;
        mTitle = treasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_TITLE, DEFAULT_TITLE).getValue();
        mSubtitle = treasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_SUBTITLE, DEFAULT_SUBTITLE).getValue();
        mImageUrl = treasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_IMAGE, EMPTY_STRING).getValue();
        mArchtype = treasure.getConfiguration(PLIST_KEY_TREASURE_ARCHTYPE).getValue();
        PListString audioUrl = treasure.getConfiguration(PLIST_KEY_TREASURE_AUDIO);
        // A missing or empty audio entry is stored as null, so getAudio returns null rather than
        // an empty string.
        mAudioUrl = (audioUrl == null || audioUrl.getValue().equals(""))? null:audioUrl.getValue();
        // Auto play defaults to on, because a missing key yields 1.
        mAutoPlayAudio = PListUtils.getIntWithDefault(treasure, "auto_play_audio", 1) == 1;

        mPageUrl = PListUtils.getStringOrNull(treasure, PLIST_KEY_PAGE);
        // StringUtils.isEmpty also covers null, so an empty page becomes null just like a missing
        // one.
        if (StringUtils.isEmpty(mPageUrl)) {
            mPageUrl = null;
        }
        mCustomPinId = PListUtils.getIntWithDefault(treasure,"custom_pin_id", 0);

        // Routes start empty and are filled only through addRoute.
        mRoutes = new TreeMap<String, GameRoute>();
        createChallenges(treasure.getConfigurationArray(PLIST_KEY_TREASURE_CHALLENGES));
        initBeacons(treasure);
        // Without beacons the method always stays GPS. With beacons, only the exact case-sensitive
        // strings "BOTH" or "BEACON" change it, and anything else keeps GPS.
        if (mBeacons!=null && mBeacons.length!=0) {
            String locationDetection = PListUtils.getStringOrNull(treasure,"location_detection_method");
            if(StringUtils.equals(locationDetection, "BOTH"))
                mLocationDetectionMethod = LocationDetectionMethod.BOTH;
            else
                if(StringUtils.equals(locationDetection, "BEACON"))
                    mLocationDetectionMethod = LocationDetectionMethod.BEACON;
        }
    }

    /**
     *
     * @param currentLocation current Location Location
     * @return true if current User Location within the setup radius of treasure
     */
    public boolean checkPosition(Coordinate currentLocation){
        float[] distance = new float[1];
        Location.distanceBetween(
                currentLocation.latitude,
                currentLocation.longitude,
                mLocation.latitude,
                mLocation.longitude,
                distance);
        // The distance is in meters and the test is inclusive. With a radius of 30, a user exactly
        // 30 m away counts as at the treasure.
        return distance[0] <= mRadius;
    }

    public Coordinate getLocation() {
        return mLocation;
    }

    public boolean isHidePinBeforeFound() {
        return mHidePinBeforeFound;
    }

    public boolean isActivateManually() {
        return mActivateManually;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    public String getArchtype() {
        return mArchtype;
    }
    
    public int getRadius() {
        return mRadius;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getImage() {
        return mImageUrl;
    }

    public String getAudio(){
        return mAudioUrl;
    }

    public boolean autoPlayAudio(){
        return mAutoPlayAudio;
    }

    public String getPageUrl(){
        return mPageUrl;
    }

    public GameRoute getRoute(String routeId) {
        return mRoutes.get(routeId);
    }

    public Collection<GameRoute> getRoutes() {
        return mRoutes.values();
    }

    public void addRoute(GameRoute route) {
        // The route id is the TreeMap key, so it must not be null, because natural ordering throws
        // on a null key.
        mRoutes.put(route.getId(), route);
    }

    @Override
    public Challenge[] getChallenges() {
        return mChallenges;
    }

    public WaypointBeacon[] getBeacons() {
        return mBeacons;
    }

    public LocationDetectionMethod getLocationDetectionMethod() {
        return mLocationDetectionMethod;
    }

    private void createChallenges(PListArray challengeArray){

        // A missing challenges key gives an empty array. Since the constructor always calls this
        // method, getChallenges never returns null.
        if (challengeArray == null){
            mChallenges = new Challenge[0];
        }else{
            int count = challengeArray.size();
            mChallenges = new Challenge[count];
            for (int i = 0; i < count; i++) {
                // Every element must be a plist dictionary, or the cast throws ClassCastException.
                mChallenges[i] = new Challenge((PListDict)challengeArray.get(i));
            }
        }
    }

    private boolean mCompleted;

    @Override
    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    @Override
    public boolean equals(Object other) {
        // Identity rests on the id alone and agrees with hashCode, so treasures with equal ids
        // count as equal even if their guides or locales differ.
        return other instanceof Treasure && mId.equals(((Treasure) other).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    public File getPinImage(PinState state){
        int densityInt = LfyMaster.getInstance().getPinDensity();
        String stateName = state.name().toLowerCase();
        if (mCustomPinId != 0){
            File customPinImage = LfyResource.getGuideFiles(mGuideId, mLocaleCode, "pins/"+ mCustomPinId +"/"+stateName+"@"+densityInt+"x.png");
            // A custom pin is used only if its file exists under pins/<id>/ in this guide and
            // locale. The default pin file below is returned without any existence check.
            if(customPinImage.exists()){
                return customPinImage;
            }
        }

        return new File(LfyResource.getPinImageFolder(LfyResource.PinType.TREASURE), stateName+"@"+densityInt+"x.png");
    }


    private void initBeacons(PListDict dict) {
        // The beacons key is optional, and a non-array value is ignored. An empty array also
        // leaves mBeacons null, so getBeacons returns null instead of an empty array.
        if (dict.containsKey("beacons")) {
            PListObject beaconObj = dict.getConfigurationObject("beacons");
            if (!(beaconObj instanceof  PListArray)) return;

            PListArray array = (PListArray) beaconObj;
            if (array != null && array.size() != 0) {
                mBeacons = new WaypointBeacon[array.size()];
                for (int i = 0; i < array.size(); ++i)
                    mBeacons[i] = new WaypointBeacon((PListDict) array.get(i));
            }
        }
    }



    public String getJson(){
        JSONObject json = new JSONObject();
        try{
            // putOpt skips null values, so a missing audio url leaves the "audio" key out. The
            // subtitle is exported under "description".
            json.putOpt("id",mId);
            json.putOpt("radius", mRadius);
            json.putOpt("score", mScore);
            json.putOpt("latitude", mLocation.latitude);
            json.putOpt("longitude", mLocation.longitude);
            json.putOpt("title", mTitle);
            json.putOpt("description", mSubtitle);
            json.putOpt("image", mImageUrl);
            json.putOpt("audio",mAudioUrl);
            json.putOpt("auto_play_audio",mAutoPlayAudio);
            json.putOpt("custom_pin_id", mCustomPinId );
        }catch(JSONException e){
            // On a JSONException the trace is printed and the partly filled object is still
            // returned as a string.
            e.printStackTrace();
        }
        return json.toString();
    }

}
