/*
 * Tracks and performs guide package downloads for each guide and locale pair, keyed by a
 * "guideId/localeCode" string. downloadItem puts a ReplaySubject into mTasks and queues
 * runDownload on the shared task manager. runDownload fetches the zip, unzips it into the locale
 * folder, and records the package checksum in both mDownloaded and preferences. It then adds the
 * guide to the downloaded tours file, and end removes the task and signals listeners. Status
 * queries only read mDownloaded and mTasks. initManager must run before any download or removal,
 * because those write to mPreferences.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads guide packages (one zip per guide and locale) into LfyResource.getGuideFiles and
 * records the downloaded guides in LfyResource.getDownloadedToursFile. Which guide locales are
 * downloaded, and the checksum they were downloaded at, is kept in preferences and in memory.
 * Audio files are not downloaded: audio is streamed.
 */
class DownloadManager implements LfyMaster.LfyDownloadManager {
    /**
     * Created eagerly as the single shared instance; the constructor is private.
     */
    private static final DownloadManager sInstance = new DownloadManager();

    /**
     * Null until initManager runs. It doubles as the marker that init has already happened.
     */
    private SharedPreferences mPreferences;
    /** guide uid to the checksum of the downloaded package ("" when the catalog gave none) */
    private final Map<String, String> mDownloaded = new ConcurrentHashMap<>();
    /**
     * Holds one subject per download that is in progress. An entry exists from downloadItem until
     * end, so its presence means the download is running.
     */
    private final Map<String, ReplaySubject<LfyMaster.DownloadEvent>> mTasks = new ConcurrentHashMap<>();
    /**
     * A PublishRelay, so subscribers only get changes made after they subscribe. toSerialized lets
     * accept be called safely from more than one thread.
     */
    private final Relay<LfyMaster.LfyDownloadManager> mCacheRelay = PublishRelay.<LfyMaster.LfyDownloadManager>create().toSerialized();

    static DownloadManager getInstance() {
        return sInstance;
    }

    private DownloadManager() {
    }

    void initManager(Context context) {
        if (mPreferences != null) {
            return;
        }
        // Every preference entry is a uid, stored with the checksum as its value. String.valueOf
        // copies the entries back into memory whatever their stored type.
        mPreferences = context.getSharedPreferences("lfy_downloads", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            mDownloaded.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * This format must match the "id/locale" strings built by hand in removeCacheForGuide and
     * isDownloadedItem, or those lookups miss.
     */
    private static String uid(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return guide.getId() + "/" + localeResource.getLocaleCode();
    }

    @Override
    public boolean isDownloadedAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return false;
    }

    @Override
    public boolean isDownloadingAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return false;
    }

    @Override
    public long getCachedGuideSize(LfyCatalogItem guide) {
        // Adds up the folder sizes of every catalog locale of the guide, whether or not it was
        // downloaded. Folders that are missing count as 0.
        long size = 0;
        for (String locale : guide.getLocales().keySet()) {
            File folder = LfyResource.getGuideFiles(guide.getId(), locale, "");
            if (folder.isDirectory()) {
                size += org.apache.commons.io.FileUtils.sizeOfDirectory(folder);
            }
        }
        return size;
    }

    @Override
    public long getAllCachedGuideSize() {
        File root = LfyResource.getGuidesRootPath();
        return root.isDirectory() ? org.apache.commons.io.FileUtils.sizeOfDirectory(root) : 0;
    }

    @Override
    public void removeCacheForGuide(LfyCatalogItem guide) {
        for (String locale : guide.getLocales().keySet()) {
            // Deletes the files and forgets the checksum for each catalog locale of the guide.
            // Locales that were never downloaded are harmless no-ops.
            org.apache.commons.io.FileUtils.deleteQuietly(LfyResource.getGuideFiles(guide.getId(), locale, ""));
            forget(guide.getId() + "/" + locale);
        }
        // Listeners are only notified after the tours file has been rewritten without the guide. A
        // failure is only printed.
        CatalogManager.getInstance().removeToursFromFile(Collections.singletonList(guide), LfyResource.getDownloadedToursFile())
                .subscribe(this::notifyCacheChanged, Throwable::printStackTrace);
    }

    @Override
    public void removeAllCachedGuides() {
        // Deletes the whole guides root at once. The key set is copied before forget is called, so
        // entries are not removed while iterating the live map view.
        org.apache.commons.io.FileUtils.deleteQuietly(LfyResource.getGuidesRootPath());
        for (String uid : new ArrayList<>(mDownloaded.keySet())) {
            forget(uid);
        }
        CatalogManager catalogManager = CatalogManager.getInstance();
        // When loading the tours file returns null, an empty list is passed instead, so the file
        // rewrite and the notification still happen.
        ArrayList<LfyCatalogItem> tours = catalogManager.loadToursFromFile(LfyResource.getDownloadedToursFile());
        catalogManager.removeToursFromFile(tours != null ? tours : new ArrayList<>(), LfyResource.getDownloadedToursFile())
                .subscribe(this::notifyCacheChanged, Throwable::printStackTrace);
    }

    @Override
    public boolean hasCachedAnyGuide() {
        // True as soon as any locale is recorded, even when its folder was deleted by other means.
        return !mDownloaded.isEmpty();
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        // Audio is never downloaded, so this fails at once with UnsupportedOperationException. The
        // audio query methods report nothing either.
        return Observable.error(new UnsupportedOperationException("audio is streamed, not downloaded"));
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeAudioDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return Observable.empty();
    }

    @Override
    public boolean stopAudioDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return false;
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem guide) {
        // True when any one of the guide's catalog locales has been downloaded.
        for (String locale : guide.getLocales().keySet()) {
            if (mDownloaded.containsKey(guide.getId() + "/" + locale)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        return mDownloaded.containsKey(uid(guide, localeResource));
    }

    @Override
    public boolean isDownloadingItem(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        // Only downloads started through downloadItem and not yet ended count.
        return mTasks.containsKey(uid(guide, localeResource));
    }

    /**
     * Queues the download at once, whether or not the result is subscribed. A download already
     * running for the same guide and locale is returned instead of starting another. Events
     * arrive on a background thread: start, progress (0 to 1), unzipping, then finish or error;
     * each subscriber gets all of them, however late it subscribes.
     */
    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadItem(final LfyCatalogItem guide, final LfyCatalogItem.LocaleResource localeResource, String itemId, String varCode) {
        final String uid = uid(guide, localeResource);
        final ReplaySubject<LfyMaster.DownloadEvent> subject = ReplaySubject.create();
        // putIfAbsent is atomic, so two callers racing for the same uid share one subject and only
        // the first one queues work. The new subject built by the second caller is dropped.
        ReplaySubject<LfyMaster.DownloadEvent> running = mTasks.putIfAbsent(uid, subject);
        if (running != null) {
            return running;
        }
        // itemId and varCode are not used to build the request; the path comes from the guide and
        // the locale.
        LfyMaster.getInstance().getDownloadTaskManager().enqueue(() -> runDownload(guide, localeResource, uid, subject));
        return subject;
    }

    private void runDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource, String uid,
                             ReplaySubject<LfyMaster.DownloadEvent> subject) {
        // The catalog's size serves as a fallback when the server does not send a content length.
        // It also goes into the start event, cast to int.
        final long expectedSize = localeResource.getDownloadSize();
        subject.onNext(new LfyMaster.DownloadEventStart(uid, (int) expectedSize));
        File zip;
        try {
            String path = String.format("/store/get_tour_package/%s/%s/%s/?fm=zip",
                    LfyMaster.getInstance().getAppId(), guide.getId(), localeResource.getLocaleCode());
            // The download blocks this worker thread. The progress callback runs on the same
            // thread for every chunk that is read.
            zip = LfyMaster.getInstance().getDownloadTaskManager().download(path, (bytes, contentLength) -> {
                // When the server length is missing (-1), the catalog size is used. Example: 512
                // of an unknown total with expectedSize 1024 gives 0.5. No progress is sent when
                // both are unknown. Math.min caps the value at 1 when more bytes arrive than
                // expected.
                long total = contentLength > 0 ? contentLength : expectedSize;
                if (total > 0) {
                    subject.onNext(new LfyMaster.DownloadEventProgress(uid, Math.min(1f, (float) bytes / total)));
                }
            });
        } catch (Exception e) {
            // A failed download ends the task with an error. Nothing on disk or in the records
            // changes, and no zip is left to delete.
            end(uid, subject, new LfyMaster.DownloadEventError(uid, LfyMaster.DownloadEventError.ERROR_CODE_UNKNOWN, e));
            return;
        }

        subject.onNext(new LfyMaster.DownloadEventUnzipping(uid));
        File folder = LfyResource.getGuideFiles(guide.getId(), localeResource.getLocaleCode(), "");
        try {
            // The old locale folder is removed first, so files from an earlier package version
            // cannot mix with the new ones.
            org.apache.commons.io.FileUtils.deleteQuietly(folder);
            FileUtils.unzipLocalFileThrow(zip, folder);
        } catch (Exception e) {
            // A partial unzip is deleted so the folder never holds half a package. This locale's
            // old files are already gone at this point.
            org.apache.commons.io.FileUtils.deleteQuietly(folder);
            end(uid, subject, new LfyMaster.DownloadEventError(uid, LfyMaster.DownloadEventError.ERROR_CODE_UNZIP, e));
            return;
        } finally {
            // The temporary zip is deleted whether unzipping succeeded or failed.
            org.apache.commons.io.FileUtils.deleteQuietly(zip);
        }

        // A missing catalog checksum is stored as "", which isItemUpgradeAvailable compares in the
        // same way.
        String checksum = StringUtils.defaultString(localeResource.getChecksum());
        // The record is written before the tours file is updated. A later failure there still ends
        // with an error event, but the locale stays recorded as downloaded.
        mDownloaded.put(uid, checksum);
        mPreferences.edit().putString(uid, checksum).apply();
        CatalogManager.getInstance().addToursToFile(Collections.singletonList(guide), LfyResource.getDownloadedToursFile(), false)
                .subscribe(() -> end(uid, subject, new LfyMaster.DownloadEventFinish(uid, folder.getAbsolutePath())),
                        e -> end(uid, subject, new LfyMaster.DownloadEventError(uid, LfyMaster.DownloadEventError.ERROR_CODE_UNKNOWN, e)));
    }

    /**
     * Shared ending for every outcome. The task is removed before the final event is emitted, so a
     * subscriber reacting to it already sees isDownloadingItem as false. A later downloadItem call
     * can then start afresh.
     */
    private void end(String uid, ReplaySubject<LfyMaster.DownloadEvent> subject, LfyMaster.DownloadEvent event) {
        mTasks.remove(uid);
        subject.onNext(event);
        subject.onComplete();
        notifyCacheChanged();
    }

    private void forget(String uid) {
        mDownloaded.remove(uid);
        mPreferences.edit().remove(uid).apply();
    }

    private void notifyCacheChanged() {
        // The relay is fed on the main thread whatever thread ended the download, so cache
        // observers always run there.
        AndroidSchedulers.mainThread().scheduleDirect(() -> mCacheRelay.accept(this));
    }

    /**
     * The running download, or an empty Observable when none runs.
     */
    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeItemDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        ReplaySubject<LfyMaster.DownloadEvent> running = mTasks.get(uid(guide, localeResource));
        // The returned subject replays every event so far, so a caller attaching mid-download
        // still sees the start and all progress.
        return running != null ? running : Observable.empty();
    }

    @Override
    public boolean stopItemDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        // Downloads run to their end; none is stopped.
        return false;
    }

    /**
     * True for a downloaded locale whose catalog checksum differs from the downloaded one.
     */
    @Override
    public boolean isItemUpgradeAvailable(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        String checksum = mDownloaded.get(uid(guide, localeResource));
        // False for locales that were never downloaded. A stored "" and a null catalog checksum
        // count as equal, so no upgrade is reported for them.
        return checksum != null && !checksum.equals(StringUtils.defaultString(localeResource.getChecksum()));
    }

    @Override
    public LfyMaster.DownloadEvent getDownloadStatus(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        ReplaySubject<LfyMaster.DownloadEvent> running = mTasks.get(uid(guide, localeResource));
        // The latest event the running subject emitted. It is null once end has removed the task,
        // even though the finish event was sent.
        return running != null ? running.getValue() : null;
    }

    /**
     * Percent of the running download, 0 when none runs or its size is unknown.
     */
    @Override
    public int getItemDownloadProgress(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        LfyMaster.DownloadEvent event = getDownloadStatus(guide, localeResource);
        // Only a progress event gives a value, so during start or unzipping this is 0. Example:
        // progress 0.427 gives (int) 42.7, which is 42.
        return event instanceof LfyMaster.DownloadEventProgress ? (int) (((LfyMaster.DownloadEventProgress) event).progress * 100) : 0;
    }

    /**
     * Emits on the main thread whenever a download ends or a cache is removed.
     */
    @Override
    public Observable<LfyMaster.LfyDownloadManager> observeCacheStatus() {
        // The relay is returned directly, so subscribers attach to the shared stream.
        return mCacheRelay;
    }
}
