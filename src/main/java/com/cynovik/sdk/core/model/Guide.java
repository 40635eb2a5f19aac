package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

/**
 * A downloaded tour package and its offline map: "osm" &lt;true/&gt; means an OSM tile database,
 * otherwise the package has its own tour map tiles.
 */
public class Guide {
    private final String mGuideId;
    private final String mLocale;
    private final boolean mOSM;

    public Guide(String guideId, String locale, PListDict dict) {
        mGuideId = guideId;
        mLocale = locale;
        mOSM = PListUtils.getBooleanWithDefault(dict, "osm", false);
    }

    public boolean isOSM() {
        return mOSM;
    }

    /**
     * @return a file of this guide's package
     */
    public File getFile(String path) {
        return LfyResource.getGuideFiles(mGuideId, mLocale, path);
    }
}
