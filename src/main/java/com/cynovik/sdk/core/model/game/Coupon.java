package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.Serializable;

/**
 * A coupon of a game package: "image" (a package file) and "score" (the team score that earns it).
 */
public class Coupon implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File mImageFile;
    private final int mScore;

    public Coupon(String guideId, String locale, PListDict dict) {
        mImageFile = LfyResource.getGuideFiles(guideId, locale, PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_IMAGE));
        mScore = PListUtils.getIntWithDefault(dict, Constants.NAME_SCORE, 0);
    }

    public File getImageFile() {
        return mImageFile;
    }

    public int getScore() {
        return mScore;
    }
}
