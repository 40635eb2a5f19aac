package com.cynovik.sdk.core.model.tour;

import android.location.Location;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A location of a tour package: "title", "subtitle" and the package files "image", "audio" and
 * "page" (each optional), given as file:// urls, and its place: "latitude", "longitude" and
 * "activation_radius" (reals, metres, default 20).
 */
public class MappedLocation {
    private final String mTitle;
    private final String mSubtitle;
    private final String mLocalImageUrl;
    private final String mLocalAudioUrl;
    private final String mLocalPageUrl;
    private final double mLatitude;
    private final double mLongitude;
    private final double mActivationRadius;

    public MappedLocation(String guideId, String locale, PListDict dict) {
        mTitle = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_SUBTITLE);
        mLocalImageUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_IMAGE));
        mLocalAudioUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.NAME_AUDIO));
        mLocalPageUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.NAME_PAGE));
        mLatitude = PListUtils.getDoubleWithDefault(dict, Constants.PLIST_KEY_LATITUDE, 0);
        mLongitude = PListUtils.getDoubleWithDefault(dict, Constants.PLIST_KEY_LONGITUDE, 0);
        mActivationRadius = PListUtils.getDoubleWithDefault(dict, Constants.PLIST_KEY_ACTIVATION_RADIUS, 20);
    }

    private static String localUrl(String guideId, String locale, String path) {
        return StringUtils.isBlank(path) ? null
                : "file://" + LfyResource.getGuideFiles(guideId, locale, path).getAbsolutePath();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getLocalImageUrl() {
        return mLocalImageUrl;
    }

    public String getLocalAudioUrl() {
        return mLocalAudioUrl;
    }

    /**
     * @return the local page url, or null when the location has no page
     */
    public String getLocalPageUrl() {
        return mLocalPageUrl;
    }

    /**
     * The boundary of the activation radius counts as arrived.
     */
    public boolean isArrived(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLatitude, mLongitude, distance);
        return distance[0] <= mActivationRadius;
    }
}
