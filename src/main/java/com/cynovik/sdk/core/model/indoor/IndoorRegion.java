package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.PListUtils;

/**
 * A region of a floor: a content page with a string "id".
 */
public class IndoorRegion extends Content {
    private final String mId;

    public IndoorRegion(String guideId, String locale, PListDict dict) {
        super(guideId, locale, dict);
        mId = PListUtils.getStringOrNull(dict, Constants.NAME_ID);
    }

    public String getId() {
        return mId;
    }
}
