package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * A content page of a guide package: title, locked flag and an audio file of the package.
 */
public class Content {
    private final String mTitle;
    private final boolean mLocked;
    private final File mAudioFile;
    private boolean mCompleted;

    public Content(String guideId, String locale, PListDict dict) {
        mTitle = PListUtils.getStringOrNull(dict, Constants.NAME_TITLE);
        mLocked = PListUtils.getBooleanWithDefault(dict, Constants.NAME_LOCKED, false);
        String audio = PListUtils.getStringOrNull(dict, Constants.NAME_AUDIO);
        mAudioFile = StringUtils.isBlank(audio) ? null : LfyResource.getGuideFiles(guideId, locale, audio);
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    /**
     * @return the audio file, or null when the content has no audio
     */
    public File getAudioFile() {
        return mAudioFile;
    }
}
