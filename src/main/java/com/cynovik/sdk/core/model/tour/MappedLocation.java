package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A location of a tour package: "title", "subtitle" and the package files "image", "audio" and
 * "page" (each optional), given as file:// urls.
 */
public class MappedLocation {
    private final String mTitle;
    private final String mSubtitle;
    private final String mLocalImageUrl;
    private final String mLocalAudioUrl;
    private final String mLocalPageUrl;

    public MappedLocation(String guideId, String locale, PListDict dict) {
        mTitle = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_SUBTITLE);
        mLocalImageUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_IMAGE));
        mLocalAudioUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.NAME_AUDIO));
        mLocalPageUrl = localUrl(guideId, locale, PListUtils.getStringOrNull(dict, Constants.NAME_PAGE));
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
}
