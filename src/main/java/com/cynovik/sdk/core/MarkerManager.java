/*
 * Loads map markers and marker categories lazily from a downloaded plist and replaces them
 * whenever a new markers zip arrives. checkUpdate downloads and unzips on the io scheduler, then
 * clears and reloads the in-memory data while holding this object's lock. Readers take the same
 * lock, so they never see a folder that is half replaced. mMarkers being null means "not loaded
 * yet", so every reader calls loadMarkers first and retries until the file exists and parses.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.util.SparseArray;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map markers and their categories. checkUpdate downloads the markers zip (markers.plist and the
 * marker resources) into LfyResource.getMapResourceFor(""); markers are read from there.
 */
public class MarkerManager implements LfyMaster.LfyMarkerManager {
    private static final MarkerManager sInstance = new MarkerManager();

    /**
     * Null until a successful load, and null again after reset.
     */
    private List<MapMarker> mMarkers;
    /**
     * Category id to category. A duplicate id in the plist replaces the earlier entry.
     */
    private final SparseArray<MarkerCategory> mCategories = new SparseArray<>();
    /**
     * Volatile so isDownloading sees the flag cleared by doFinally on the main thread.
     */
    private volatile boolean mDownloading;
    private final Relay<LfyMaster.LfyMarkerManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyMarkerManager>create().toSerialized();

    static MarkerManager getInstance() {
        return sInstance;
    }

    private MarkerManager() {
    }

    void initManager(Application app) {
    }

    /**
     * Clears both collections so the next reader reloads them from disk.
     */
    public synchronized void reset() {
        mMarkers = null;
        mCategories.clear();
    }

    /**
     * Reads markers.plist once, if it has been downloaded.
     */
    private synchronized void loadMarkers() {
        if (mMarkers != null) {
            return;
        }
        File file = LfyResource.getMapResourceFor("markers.plist");
        // When the file is missing or cannot be read or parsed, mMarkers stays null, so a later
        // call tries again.
        if (!file.isFile()) {
            return;
        }
        PList pList;
        try (InputStream in = new FileInputStream(file)) {
            pList = PListUtils.getPListFromInputStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (pList == null) {
            return;
        }
        // The root must be a dict, and each entry in the lists below must be a dict, or the casts
        // throw ClassCastException.
        PListDict root = (PListDict) pList.getRootElement();
        PListArray categories = root.getConfigurationArray("categories");
        if (categories != null) {
            for (PListObject category : categories) {
                MarkerCategory markerCategory = new MarkerCategory((PListDict) category);
                mCategories.put(markerCategory.getId(), markerCategory);
            }
        }
        List<MapMarker> markers = new ArrayList<>();
        PListArray markerDicts = root.getConfigurationArray("markers");
        if (markerDicts != null) {
            // The default locale is read once at load time, so a later locale change only shows
            // after reset and reload.
            String locale = LfyMaster.getInstance().getDefaultLocale();
            for (PListObject marker : markerDicts) {
                markers.add(new MapMarker(locale, (PListDict) marker));
            }
        }
        // Assigned only after every marker has been built, so a failure part way through leaves
        // mMarkers null rather than partly filled.
        mMarkers = markers;
    }

    @Override
    public void checkUpdate() {
        // Skips a second request while one is in flight. The flag is cleared by doFinally once the
        // work ends in success or error.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        Completable.fromAction(() -> {
            // A blocking download with no progress listener. It runs on the io scheduler set
            // below.
            File zip = LfyMaster.getInstance().getDownloadTaskManager()
                    .download("/markers/get_markers/?app=" + LfyMaster.getInstance().getAppId(), null);
            File folder = LfyResource.getMapResourceFor("");
            try {
                // Holding the lock across delete, unzip and reload keeps readers from loading a
                // folder that is mid-replace. reset and loadMarkers re-enter the same lock.
                synchronized (this) {
                    org.apache.commons.io.FileUtils.deleteDirectory(folder);
                    FileUtils.unzipLocalFileThrow(zip, folder);
                    reset();
                    loadMarkers();
                }
            } finally {
                // The temporary zip is deleted whether the unzip succeeded or not.
                org.apache.commons.io.FileUtils.deleteQuietly(zip);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> mDownloading = false)
                .subscribe(() -> mUpdateRelay.accept(this), error -> {
                    LfyMaster.LfyErrorHandler handler = LfyMaster.getInstance().getErrorHandler();
                    if (handler != null) {
                        handler.onError("update markers failed", error);
                    }
                });
    }

    @Override
    public synchronized boolean isInitialized() {
        // Tries a load first, so this turns true as soon as a downloaded markers file is present.
        loadMarkers();
        return mMarkers != null;
    }

    @Override
    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * The markers in the default locale at load time, or null before any download.
     */
    @Override
    public synchronized List<MapMarker> getMapMarkers() {
        loadMarkers();
        // Returns a read-only view of the current list. After a reload, earlier views still show
        // the old markers.
        return mMarkers != null ? Collections.unmodifiableList(mMarkers) : null;
    }

    /**
     * Emits on the main thread after each marker download.
     */
    @Override
    public Observable<LfyMaster.LfyMarkerManager> observeUpdates() {
        return mUpdateRelay;
    }

    /**
     * The category of that id, or null when unknown.
     */
    public synchronized MarkerCategory getCategory(int categoryId) {
        // Loads first, so an unknown id and a missing download both give null.
        loadMarkers();
        return mCategories.get(categoryId);
    }
}
