/*
 * Keeps the app's announcement archives and notification list in step with the server. initManager
 * has to run first: it stores the context, opens the "announcement" preferences and loads the
 * saved notifications, keeping only the active ones. The other instance methods use mContext or
 * mPreferences and fail with a NullPointerException before then. checkUpdate gathers blog ids from
 * the catalog menus and asks the server for each blog's revision. It downloads and unzips every
 * archive whose revision is higher than the stored one, refetches notifications while carrying
 * over read flags, and then emits on the update relay. Folders, URLs and revision keys all follow
 * one rule: id 0 uses "blog" and the bare key, and any other id appends the id.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.AppNotification;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Manages the files and access for announcements.
 * Manages when they check if they need to download an update to the archive
 */
class AnnouncementManager implements LfyMaster.LfyAnnouncementManager {
    /**
     * Created eagerly with no context; getInstance hands out this one object, and initManager
     * fills in its context later.
     */
    private static AnnouncementManager sInstance = new AnnouncementManager();
    private Context mContext;
    /**
     * Gson needs this reflected generic type to turn a JSON array into a List<AppNotification>
     * rather than a list of maps.
     */
    private static final Type GSON_TYPE = new TypeToken<List<AppNotification>>(){}.getType();

    /**
     * Makes checkUpdate return at once while a check is already running; doFinally clears it on
     * the main thread whether the check succeeds or fails.
     */
    private boolean mCheckingUpdate = false;
    /**
     * Per-blog flag for a download in progress, used by downloadAnnouncement; a blog with no entry
     * reads as false.
     */
    private SparseArrayCompat<Boolean> mDownloadStatus = new SparseArrayCompat<>();
    /**
     * One date format is used to parse server notifications and to write and reread the preference
     * copy, so both sides stay compatible.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").create();
    /**
     * Null until initManager runs; checkUpdate replaces it with a new list of active items, and
     * notificationRead changes the read flags in place.
     */
    private List<AppNotification> mNotifications;
    /**
     * toSerialized lets accept be called from any thread; as a PublishRelay it gives subscribers
     * only the updates that happen after they subscribe.
     */
    private Relay<LfyMaster.LfyAnnouncementManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyAnnouncementManager>create().toSerialized();
    private SharedPreferences mPreferences;

    static AnnouncementManager getInstance() {
        return sInstance;
    }

    // prevent constructing this class outside other components
    private AnnouncementManager() { }

    /**
     * Does anything only on the first call: once mContext is set, later calls are ignored. On
     * first launch the "[]" default yields an empty list.
     */
    void initManager(Application context) {
        if (mContext == null) {
            mContext = context;

            mPreferences = context.getSharedPreferences("announcement", Context.MODE_PRIVATE);
            mNotifications = gson.fromJson(
                    mPreferences.getString("notifications", "[]"), GSON_TYPE);

            List<AppNotification> notifications = new ArrayList<>();
            for (AppNotification notification : mNotifications) {
                if (notification.getActive()) {
                    notifications.add(notification);
                }
            }
            mNotifications = notifications;
        }
    }
    
    @Override
    public List<AppNotification> getNotifications() {
        return mNotifications;
    }

    /**
     * Marks every notification read and writes the whole list back, so the read state survives a
     * restart and is carried over in checkUpdate.
     */
    @Override
    public void notificationRead() {
        for (AppNotification notification : mNotifications) {
            if (!notification.getRead()) {
                notification.setRead(true);
            }
        }
        mPreferences.edit().putString("notifications", gson.toJson(mNotifications)).apply();
    }

    /**
     * Example: blogId 5 with default locale "en" gives <external files>/blogs_5/en.html, and if
     * that file is missing, blogs_5/index.html. The fallback is returned even when it does not
     * exist either.
     */
    @Override
    public File getAnnouncementFile(int blogId) {
        File dir;
        if (blogId == 0) {
            dir = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            dir = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
        }
        String currentLocale = LfyMaster.getInstance().getDefaultLocale();
        File result = new File(dir, currentLocale + ".html");

        if (!result.isFile()) {
            result = new File(dir, "index.html");
        }
        return result;
    }

    /**
     * True as soon as the blog's folder exists as a directory, whatever it contains.
     */
    @Override
    public boolean isInitialized(int blogId) {
        File folder;
        if (blogId == 0) {
            folder = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            folder = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
        }
        return folder.exists() && folder.isDirectory();
    }

    /**
     * Read from the default shared preferences, not the "announcement" file. It returns -1 when
     * nothing is stored, so any server revision of 0 or more counts as newer in checkUpdate.
     */
    private int getRevision(int blogId) {
        String revisionKey;
        if (blogId == 0) {
            revisionKey = Constants.PREF_BLOG_REVISION;
        } else {
            revisionKey = Constants.PREF_BLOG_REVISION + "_" + blogId;
        }
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(revisionKey, -1);
    }

    @Override
    public void checkUpdate() {
        if (mCheckingUpdate) {
            return;
        }
        mCheckingUpdate = true;
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        Set<Integer> blogIds = new HashSet<>();
        // Blog 0 is checked when the default announcement is on or when no menus are loaded yet.
        if (LfyMaster.getInstance().useDefaultAnnouncement() || menus == null) {
            blogIds.add(0);
        }
        if (menus != null) {
            for (MenuItem item : menus) {
                if (item.getMenuType() == MenuItemType.BLOG) {
                    blogIds.add(item.getBlogId());
                }
            }
        }
        // A failed revision request yields -1, which is never greater than a stored value (at
        // least -1), so nothing downloads. Example: stored 3, server 4, so download; stored 3,
        // server 3, so skip. Download errors are printed and turned into completion, so one blog's
        // failure does not cancel the rest.
        Completable announcementUpdate = Observable.fromIterable(blogIds)
                .flatMapSingle(this::getRevisionFromServer)
                .flatMapCompletable(pair -> {
                    int currentRevision = getRevision(pair.first);
                    if (pair.second > currentRevision) {
                        return downloadAnnouncement(pair.first, pair.second)
                                .doOnError(Throwable::printStackTrace)
                                .onErrorComplete();
                    }
                    return Completable.complete();
                });

        // The list is replaced on the main thread, where notificationRead marks it.
        Single<List<AppNotification>> notifications = getAppNotifications()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(fetchedNotifications -> {
                    // Inactive items are dropped. An item stays read if an equalsContent match in
                    // the current list was read. Matching is linear, so the cost grows with the
                    // square of the list size.
                    List<AppNotification> activeNotifications = new ArrayList<>(fetchedNotifications.size());
                    for (AppNotification item : fetchedNotifications) {
                        if (!item.getActive()) {
                            continue;
                        }

                        // keep the read state of notifications already known
                        AppNotification equal = null;
                        for (AppNotification notification : mNotifications) {
                            if (item.equalsContent(notification)) {
                                equal = notification;
                                break;
                            }
                        }
                        if (equal != null && equal.getRead()) {
                            item.setRead(true);
                        }
                        activeNotifications.add(item);
                    }
                    mNotifications = activeNotifications;
                    mPreferences.edit().putString("notifications", gson.toJson(activeNotifications)).apply();
                });

        // Both branches run on the io scheduler, and the relay fires only when both complete. Any
        // remaining error is printed and swallowed with no emission, and doFinally resets the
        // guard either way.
        Completable.mergeArray(announcementUpdate, notifications.ignoreElement())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> mCheckingUpdate = false)
                .doOnComplete(() -> mUpdateRelay.accept(this))
                .doOnError(Throwable::printStackTrace)
                .onErrorComplete()
                .subscribe();
    }

    @Override
    public Observable<LfyMaster.LfyAnnouncementManager> observeUpdates() {
        return mUpdateRelay;
    }

    /**
     * Checks the server to see if there is a new revision.
     * @return The current revision of the archive on the server or -1 if there was an error.
     */
    private Single<Pair<Integer, Integer>> getRevisionFromServer(int blogId) {
        // Blog 0 is looked up by app id; other blogs by their own id on a different endpoint.
        String urlPath;
        if (blogId == 0) {
            urlPath = "/blogs/blog_revision/" + LfyMaster.getInstance().getAppId() + "/?";
        } else {
            urlPath = "/blogs/get_blog_revision_new/" + blogId + "?";
        }

        // The body must be a plain integer. A network error or a parse error becomes (blogId, -1),
        // so the merged stream carries on.
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlPath))
                .map(response -> Pair.create(blogId, Integer.parseInt(response.body().string())))
                .onErrorReturnItem(Pair.create(blogId, -1));
    }

    private Single<List<AppNotification>> getAppNotifications() {
        // Reads the "data" array of the JSON body. On any error it returns the mNotifications list
        // as it was when this Single was built, so the list is only filtered again.
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_app_notification?app=" + LfyMaster.getInstance().getAppId()))
                .map(response -> {
                    String body = response.body().string();
                    return (List<AppNotification>) gson.fromJson(new JSONObject(body).optJSONArray("data").toString(), GSON_TYPE);
                })
                .onErrorReturnItem(mNotifications);
    }

    /**
     * Downloads the update package
     * when the package has been downloaded then the extraction begins.
     * Once extraction is complete then the revision number of the server revision is saved.
     */
    private Completable downloadAnnouncement(int blogId, int revision) {
        // A second download for a blog that is already downloading fails at once; checkUpdate
        // swallows that error.
        if (mDownloadStatus.get(blogId, false)) {
            return Completable.error(new Exception("Downloading announcement is already in progress"));
        }
        mDownloadStatus.put(blogId, true);

        LfyMaster master = LfyMaster.getInstance();
        String urlPath;
        if (blogId == 0) {
            urlPath = String.format("/blogs/get_blog_archive/%s/?", master.getAppId());
        } else {
            urlPath = String.format("/blogs/get_blog_archive_new/%s?", blogId);
        }

        // The zip is written to the external cache directory and deleted in doFinally on success
        // or failure.
        File destination;
        if (blogId == 0) {
            destination = new File(mContext.getExternalCacheDir(), "blog.zip");
        } else {
            destination = new File(mContext.getExternalCacheDir(), "blogs_" + blogId + ".zip");
        }

        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlPath))
                .observeOn(Schedulers.io())
                .doOnSuccess(response -> {
                    FileUtils.copyInputStreamToFile(response.body().byteStream(), destination);
                    // The revision is saved only when unzipArchive returns a non-null location, so
                    // a failed extraction keeps the old revision and the next check tries again.
                    File zipExtractLocation = com.cynovik.sdk.core.util.FileUtils.unzipArchive(destination, mContext.getExternalFilesDir(null));

                    if (zipExtractLocation != null) {
                        String revisionKey;
                        if (blogId == 0) {
                            revisionKey = Constants.PREF_BLOG_REVISION;
                        } else {
                            revisionKey = Constants.PREF_BLOG_REVISION + "_" + blogId;
                        }
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(revisionKey, revision).apply();
                    }
                })
                .toCompletable()
                .doFinally(() -> {
                    FileUtils.deleteQuietly(destination);
                    mDownloadStatus.put(blogId, false);
                });
    }
}
