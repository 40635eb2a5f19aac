/*
 * Builds one map point of interest from a plist dictionary. It reads the id, category ids,
 * coordinates, type, activation radius, pin image, thumbnail size and destination ids, then picks
 * one locale entry for the title, subtitle, url and index page. File paths are resolved through
 * LfyResource during construction, so the getters only return stored values. The custom
 * writeObject/readObject pair persists a fixed subset of fields in a fixed order. The thumbnail
 * path and size are not written, so a deserialized marker holds null and 0 for them.
 */
package com.cynovik.sdk.core.model;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MapMarker implements Serializable, Comparable<MapMarker> {

    private static final long serialVersionUID = -8182334105064680132L;
    private static final String TAG = MapMarker.class.getName();

    /**
     * Distance in meters, compared inclusively in isArrived. It stays 0 when activation_radius is
     * absent or not a real, so arrival then needs a distance of exactly 0.
     */
    private float mActivationRadius;
    private boolean mFullWidth;
    private String mTitle;
    private String mSubtitle;
    private String mIndexPage;
    private String mUrl;

    private Coordinate mPosition;
    private String mImagePath;
    private String mThumbPath;
    private int mThumbWidth;
    private int mThumbHeight;

    private int mCategoryId;
    private int mTourCategoryId;
    private List<Integer> mDestinations;

    private String mType;
    private String mId;

    public MapMarker(String locale, PListDict markerDict) {
        mDestinations = new ArrayList<Integer>();
        // The id must be a plist integer. It is kept as a string and parsed back to a number by
        // getId.
        mId = String.valueOf(markerDict.getConfigurationInteger("id").getValue());
        mCategoryId = PListUtils.getIntWithDefault(markerDict, "category", 0);
        mTourCategoryId = PListUtils.getIntWithDefault(markerDict, "tour_category", 0);
        // Both keys must hold reals, or the cast throws. The values are narrowed to float here,
        // while readObject rebuilds the coordinate from doubles.
        mPosition = new Coordinate(
                ((PListReal) markerDict.getConfigurationObject("latitude")).getValue()
                        .floatValue(),
                ((PListReal) markerDict.getConfigurationObject("longitude")).getValue()
                        .floatValue());
        mType = markerDict.getConfiguration("type").getValue();

        PListObject activationRadiusObject = markerDict.getConfigurationObject("activation_radius");
        // Only a real is accepted; an integer-valued activation_radius is ignored and leaves the
        // radius at 0.
        if (activationRadiusObject instanceof PListReal) {
            mActivationRadius = ((PListReal) markerDict.getConfigurationObject("activation_radius"))
                    .getValue().floatValue();
        }
        mFullWidth = PListUtils.getBooleanWithDefault(markerDict, "full_width", false);

        mImagePath = PListUtils.getStringOrNull(markerDict, "custom_image");
        if (mImagePath != null && mImagePath.length() != 0) {
            // A name without an extension gets "@2x" at its end.
            int extension = mImagePath.lastIndexOf('.') < 0 ? mImagePath.length() : mImagePath.lastIndexOf('.');
            String multiDensityPath = mImagePath.substring(0, extension) + "@2x" +
                    mImagePath.substring(extension);
            File multiDensityFile = LfyResource.getMapResourceFor(multiDensityPath);
            // The @2x variant is used only if it exists as a regular file; otherwise the plain
            // name is resolved, which may itself not exist.
            if (multiDensityFile.exists() && multiDensityFile.isFile()) {
                mImagePath = multiDensityFile.getAbsolutePath();
            } else {
                mImagePath = LfyResource.getMapResourceFor(mImagePath).getAbsolutePath();
            }

        }
        // This runs whether or not custom_image was given. A missing key or a resolved file that
        // does not exist ends as null, so getMarkerPinPath returns null.
        if (mImagePath == null || mImagePath.length() == 0 || !new File(
                mImagePath).exists()) {
            mImagePath = null;
        }

        mThumbPath = PListUtils.getStringOrNull(markerDict, "thumb_image");
        if (StringUtils.isNotBlank(mThumbPath)) {
            File thumb = LfyResource.getMapResourceFor(mId + "/" + mThumbPath);
            mThumbPath = "file://" +
                    thumb.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image header and fill
            // outWidth/outHeight without allocating pixels. If decoding fails, Android reports -1
            // for both sizes.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumb.getAbsolutePath(), options);
            mThumbWidth = options.outWidth;
            mThumbHeight = options.outHeight;
        } else {
            mThumbPath = null;
        }

        // Destinations are optional. Every element must be a plist integer, or the cast below
        // throws ClassCastException.
        PListArray destinations = markerDict.getConfigurationArray("destinations");

        if (destinations != null) {
            for (PListObject dest : destinations) {
                mDestinations.add(((PListInteger) dest).getValue());
            }
        }

        // The locales entry is required. If it holds exactly one entry, that entry is used
        // whatever its key or the requested locale.
        PListDict localesDict = (PListDict) markerDict.getConfigurationObject("locales");
        PListDict localeDict = null;
        if (localesDict.size() == 1) {
            localeDict = (PListDict) localesDict.values().iterator().next();
        } else {
            if (localesDict.containsKey(locale)) {
                localeDict = (PListDict) localesDict.getConfigurationObject(locale);
            }
            // The requested locale is kept only if it has a non-empty title. For example, with
            // locale "en" and locales {en: title "", de: title "Turm"}, the de entry is chosen.
            if (localeDict == null ||
                    localeDict.getConfiguration("title") == null ||
                    localeDict.getConfiguration("title").getValue().length() == 0) {
                for (PListObject obj : localesDict.values()) {
                    localeDict = (PListDict) obj;
                    if (localeDict.getConfiguration("title") != null &&
                            localeDict.getConfiguration("title").getValue().length() != 0) {
                        break;
                    }
                    // This is reset on each miss so that, if no entry has a title, the loop ends
                    // with null and the first entry is taken below.
                    localeDict = null;
                }
                if (localeDict == null) {
                    localeDict = (PListDict) localesDict.values().iterator().next();
                }
            }
        }

        // These four keys are dereferenced without a null check, so the chosen locale entry must
        // contain title, subtitle, url and index_page.
        mTitle = localeDict.getConfiguration("title").getValue();
        mSubtitle = localeDict.getConfiguration("subtitle").getValue();
        mUrl = localeDict.getConfiguration("url").getValue();
        if (mUrl != null && mUrl.length() == 0) {
            mUrl = null;
        }
        if (mUrl != null && !mUrl.contains("://")) {
            mUrl = "http://" + mUrl;
        }
        mIndexPage = localeDict.getConfiguration("index_page").getValue();
        // The index page is resolved under the folder named by the marker id and always ends as an
        // absolute path.
        mIndexPage = LfyResource.getMapResourceFor(mId + "/" + mIndexPage).getAbsolutePath();
    }

    /**
     * The write order is the stream format and must match readObject step for step. Destinations
     * are written as a count followed by that many ints.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mId);
        out.writeDouble(mPosition.latitude);
        out.writeDouble(mPosition.longitude);
        out.writeObject(mImagePath);
        out.writeObject(mType);
        out.writeInt(mCategoryId);
        out.writeInt(mTourCategoryId);
        out.writeInt(mDestinations.size());
        for (int d : mDestinations) {
            out.writeInt(d);
        }
        out.writeObject(mTitle);
        out.writeObject(mSubtitle);
        out.writeObject(mIndexPage);
        out.writeObject(mUrl);
        out.writeFloat(mActivationRadius);
        out.writeBoolean(mFullWidth);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mId = (String) in.readObject();
        // Java evaluates constructor arguments left to right, so latitude is read before
        // longitude, matching the write order.
        mPosition = new Coordinate(in.readDouble(), in.readDouble());
        mImagePath = (String) in.readObject();
        mType = (String) in.readObject();
        mCategoryId = in.readInt();
        mTourCategoryId = in.readInt();
        int destCount = in.readInt();
        mDestinations = new ArrayList<Integer>(destCount);
        for (int i = 0; i < destCount; i++) {
            mDestinations.add(in.readInt());
        }
        mTitle = (String) in.readObject();
        mSubtitle = (String) in.readObject();
        mIndexPage = (String) in.readObject();
        mUrl = (String) in.readObject();
        mActivationRadius = in.readFloat();
        mFullWidth = in.readBoolean();
    }

    public String getMarkerPinPath() {
        return mImagePath;
    }

    public long getId() {
        // The id came from a plist integer, so it always parses as a long.
        return Long.parseLong(mId);
    }

    public String getType() {
        return mType;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getIndexPage() {
        return mIndexPage;
    }

    public String getUrl() {
        return mUrl;
    }

    public Uri getThumbUri() {
        return mThumbPath != null ? Uri.parse(mThumbPath) : null;
    }

    public String getThumbUri(int width, int height) {
        return mThumbPath;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public boolean isFullWidth() {
        return mFullWidth;
    }

    public float getActivationRadius() {
        return mActivationRadius;
    }

    public boolean isArrived(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        return isArrived(latitude, longitude);
    }

    public boolean isArrived(double latitude, double longitude) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0]. With a radius of 50, a
        // distance of exactly 50.0 counts as arrived.
        Location.distanceBetween(latitude, longitude, mPosition.latitude,
                mPosition.longitude, distance);
        return distance[0] <= mActivationRadius;
    }

    public MarkerCategory getCategory() {
        // The category is looked up through the singleton on every call. The manager returned must
        // be a MarkerManager, or the cast throws.
        return ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mCategoryId);
    }

    public int getTourCategoryId() {
        return mTourCategoryId;
    }

    public List<Integer> getDestinations() {
        return mDestinations;
    }

    @Override
    public int compareTo(MapMarker another) {
        // Markers sort by title in case-sensitive String order. Every marker gets a title from its
        // locale entry during construction.
        return mTitle.compareTo(another.mTitle);
    }
}
