package com.cynovik.sdk.core.util;

import com.cynovik.sdk.core.LfyMaster;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the SDK keeps its files, all under LfyMaster's external files directory:
 * files/&lt;appId&gt;/ is the unzipped catalog (dictionary.json, destinations/, pins/),
 * files/markers/&lt;appId&gt;/ the map-marker resources, files/guides/&lt;appId&gt;/&lt;guideId&gt;/&lt;locale&gt;/
 * the downloaded guide packages, files/tours/&lt;appId&gt;/ the stored tour lists, cache/ temporary files.
 */
public class LfyResource {

    public enum PinType { GAME, TOUR, TREASURE }

    public static File getFilesRootPath() {
        return new File(LfyMaster.getInstance().getExternalFilesDir(), "files");
    }

    public static File getCacheRootPath() {
        File cache = new File(LfyMaster.getInstance().getExternalFilesDir(), "cache");
        cache.mkdirs();
        return cache;
    }

    public static File getCatalogPathFor(String relPath) {
        return new File(getFilesRootPath(), LfyMaster.getInstance().getAppId() + "/" + relPath);
    }

    /**
     * The catalog dictionary, or null when no catalog has been unzipped or it does not parse.
     */
    public static JSONObject getCatalogDictionary() {
        File file = getCatalogPathFor("dictionary.json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getDownloadedToursFile() {
        return new File(getFilesRootPath(), "tours/" + LfyMaster.getInstance().getAppId() + "/downloaded");
    }

    public static File getVoucherToursFile() {
        return new File(getFilesRootPath(), "tours/" + LfyMaster.getInstance().getAppId() + "/voucher");
    }

    public static File getPinImageFolder(int customPinId) {
        return getCatalogPathFor("pins/" + customPinId);
    }

    public static File getPinImageFolder(PinType pinType) {
        return getCatalogPathFor("pins/" + pinType.name().toLowerCase());
    }

    public static File getMapResourceFor(String relPath) {
        return new File(getFilesRootPath(), "markers/" + LfyMaster.getInstance().getAppId() + "/" + relPath);
    }

    public static File getGuidesRootPath() {
        return new File(getFilesRootPath(), "guides/" + LfyMaster.getInstance().getAppId());
    }

    public static File getGuideFiles(String guideId, String localeCode, String relPath) {
        return new File(getGuidesRootPath(), guideId + "/" + localeCode + "/" + relPath);
    }
}
