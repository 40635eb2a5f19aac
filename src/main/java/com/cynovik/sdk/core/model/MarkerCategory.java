package com.cynovik.sdk.core.model;

import android.net.Uri;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

/**
 * Category of map markers, from one dict of the markers plist "categories" array:
 * id (integer), title (dict of locale to text) and image (file in the map resources).
 */
public class MarkerCategory {

    private final int mId;
    private final PListDict mTitles;
    private final String mImage;

    public MarkerCategory(PListDict dict) {
        mId = PListUtils.getIntWithDefault(dict, Constants.PLIST_KEY_ID, 0);
        mTitles = (PListDict) dict.getConfigurationObject(Constants.PLIST_KEY_TITLE);
        mImage = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_IMAGE);
    }

    public int getId() {
        return mId;
    }

    /**
     * Falls back from the default locale to "en", then to any title, then to "".
     */
    public String getTitle() {
        if (mTitles == null || mTitles.size() == 0) {
            return "";
        }
        String title = PListUtils.getStringOrNull(mTitles, LfyMaster.getInstance().getDefaultLocale());
        if (title == null) {
            title = PListUtils.getStringOrNull(mTitles, "en");
        }
        return title != null ? title : ((PListString) mTitles.values().iterator().next()).getValue();
    }

    public Uri getIconUri() {
        return mImage != null ? Uri.fromFile(LfyResource.getMapResourceFor(mImage)) : null;
    }
}
