/*
 * Keeps the app's guide catalog in memory as a single lazily loaded instance and offers read-only
 * views and lookups over it. initGuides merges three sources under the instance lock: the catalog
 * dictionary from LfyResource, the downloaded-tours file and the redeemed-tours file. Each getter
 * goes through isInitialized, so the first read triggers the load. checkUpdate compares the server
 * revision with the stored one, downloads and unzips a new catalog on the io scheduler, then
 * reloads on the main thread and notifies through mUpdateRelay. initManager must run first,
 * because preferences, the game cache and alarms all go through mApp.
 */
package com.cynovik.sdk.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.Destination;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogManager implements LfyMaster.LfyCatalogManager {
    private static final String TAG = CatalogManager.class.getName();

    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance and its relays exist before initManager is called.
     */
    private static CatalogManager sInstance = new CatalogManager();

    /**
     * Set once by initManager and null before that; preference, game-cache and alarm methods
     * dereference it.
     */
    private Context mApp;

    private LfyCatalogItem.Category mTourCategory;
    private LfyCatalogItem.Category mGameCategory;

    /**
     * Full merged catalog, including hidden items; null means nothing has been loaded yet, or that
     * no source existed.
     */
    private List<LfyCatalogItem> mCatalogItems;
    /**
     * Subset of mCatalogItems whose isShowInCatalog is true, rebuilt on each load; lookups by
     * index work on this list.
     */
    private List<LfyCatalogItem> mVisibleItems;
    /**
     * Copy of mCatalogItems taken right after sorting at load time; removeItem uses it to restore
     * an entry that addNewItem replaced.
     */
    private List<LfyCatalogItem> mOriginalItems;
    private List<Pair<String, String>> mLanguages;
    private Map<String, Map<String, String>> mLanguageNames;
    private List<MenuItem> mMenus;

    private List<Destination> mDestinations;

    /**
     * Keeps categories in catalog order for getCategories, while mCategories indexes the same
     * objects by id for getCategory.
     */
    private List<LfyCatalogItem.Category> mCategoryItems;
    private SparseArrayCompat<LfyCatalogItem.Category> mCategories;

    /**
     * Re-entry guards: mCheckingUpdate spans a whole checkUpdate run and mDownloadingCatalog spans
     * one downloadCatalog stream.
     */
    private boolean mCheckingUpdate;
    private boolean mAutoDownload;
    private boolean mDownloadingCatalog;

    /**
     * Emits the manager itself whenever the catalog may have changed; PublishRelay never errors or
     * completes, so subscribers stay attached.
     */
    private Relay<LfyMaster.LfyCatalogManager> mUpdateRelay;
    private Relay<Pair<Long, Long>> mUpdateProgressRelay;

    private SharedPreferences mGameInfoCache;

    static CatalogManager getInstance() {
        return sInstance;
    }

    private CatalogManager() {
        // toSerialized lets accept be called from both the io thread and the main thread without
        // interleaving emissions.
        mUpdateRelay = PublishRelay.<LfyMaster.LfyCatalogManager>create().toSerialized();
        mUpdateProgressRelay = PublishRelay.<Pair<Long, Long>>create().toSerialized();
        mCategories = new SparseArrayCompat<>();
        mCategoryItems = new ArrayList<>();
        mDestinations = new ArrayList<>();
    }

    /**
     * Idempotent: once mApp is set, later calls return at once, even with a different Application.
     * The tour and game categories are built here rather than read from the catalog; getCategory
     * checks them before the catalog's own categories.
     */
    void initManager(Application app) {
        if (mApp != null) {
            return;
        }
        mApp = app;
        mTourCategory = new LfyCatalogItem.Category(Constants.TOUR_CATEGORY, R.drawable.icon_audio, "");
        mGameCategory = new LfyCatalogItem.Category(Constants.GAME_CATEGORY, R.drawable.icon_trophy, "");
        mGameInfoCache = mApp.getSharedPreferences("GAME_CACHE", Context.MODE_PRIVATE);
    }

    @Override
    public List<LfyCatalogItem> getCatalogItems() {
        // Returns a read-only view over the live list, so later addNewItem and removeItem changes
        // show through it; it is null when no source could be loaded.
        return isInitialized() ? Collections.unmodifiableList(mVisibleItems) : null;
    }

    @Override
    public List<LfyCatalogItem.Category> getCategories() {
        return isInitialized() ? Collections.unmodifiableList(mCategoryItems) : null;
    }

    @Override
    public List<Destination> getDestinations() {
        return isInitialized() ? Collections.unmodifiableList(mDestinations) : null;
    }

    @Override
    public int indexOfGuide(LfyCatalogItem item) {
        if (mCatalogItems == null) {
            return -1;
        }
        for (int i = 0; i < mVisibleItems.size(); i++) {
            if (mVisibleItems.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public LfyCatalogItem getGuideAt(int index) {
        if (mCatalogItems == null) {
            return null;
        }
        if (index < 0 || index >= mVisibleItems.size()) {
            return null;
        } else {
            return mVisibleItems.get(index);
        }
    }

    @Override
    public LfyCatalogItem findGuideById(String id) {
        if (mCatalogItems == null) {
            return null;
        }
        for (LfyCatalogItem it : mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(it.getId(), id)) {
                return it;
            }
        }
        return null;
    }

    @Override
    public LfyCatalogItem findGuideByStoreId(String storeId) {
        if (mCatalogItems == null) {
            return null;
        }
        for (LfyCatalogItem it : mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(it.getStoreProductId(), storeId)) {
                return it;
            }
        }
        return null;
    }

    @Override
    public LfyCatalogItem.Category getCategory(int id) {
        if (id == Constants.TOUR_CATEGORY) {
            return mTourCategory;
        } else if (id == Constants.GAME_CATEGORY) {
            return mGameCategory;
        }
        return mCategories.get(id);
    }

    @Override
    public List<Pair<String, String>> getAppLanguages() {
        return isInitialized() ? Collections.unmodifiableList(mLanguages) : null;
    }

    public Map<String, Map<String, String>> getLanguageNames() {
        return isInitialized() ? Collections.unmodifiableMap(mLanguageNames) : null;
    }

    @Override
    public List<MenuItem> getMenus() {
        if (!isInitialized() || mMenus == null) {
            return null;
        }
        return Collections.unmodifiableList(mMenus);
    }

    @Override
    public boolean isInitialized() {
        initGuides();
        return mCatalogItems != null;
    }

    @Override
    public void checkUpdate() {
        initGuides();
        if (mCheckingUpdate) {
            return;
        }
        mCheckingUpdate = true;
        Single<Integer> revisionSearcher;
        if (isInitialized()) {
            revisionSearcher = getCatalogRevisionFromServer();
        } else {
            revisionSearcher = Single.just(Integer.MAX_VALUE);
        }
        revisionSearcher.flatMap(new Function<Integer, Single<Boolean>>() {
            @Override
            public Single<Boolean> apply(Integer revision) throws Exception {
                if (revision > getCatalogRevision()) {
                    return downloadCatalog().toSingleDefault(true);
                } else {
                    return Single.just(false);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> {
                    LfyMaster.LfyErrorHandler handler = LfyMaster.getInstance().getErrorHandler();
                    if (handler != null) {
                        handler.onError("update catalog failed", error);
                    }
                })
                .onErrorReturnItem(false)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean updated) throws Exception {
                        if (updated) {
                            reloadGuides();
                        }
                        mCheckingUpdate = false;
                        mUpdateRelay.accept(CatalogManager.this);
                    }
                });
    }

    @Override
    public Observable<LfyMaster.LfyCatalogManager> observeUpdates() {
        return mUpdateRelay;
    }

    @Override
    public Observable<Pair<Long, Long>> observeUpdateProgress() {
        return mUpdateProgressRelay;
    }

    @Override
    public void setAutoDownload(boolean autoDownload) {
        if (mAutoDownload != autoDownload) {
            mAutoDownload = autoDownload;
            if (autoDownload) {
                setupUpdateAlarm();
            } else {
                clearUpdateAlarm();
            }
        }
    }

    @Override
    public Single<? extends RedeemResult> redeemCode(String code) {
        return RedeemManager.redeemCode(code);
    }

    @Override
    public Single<List<LfyCatalogItem>> getUserTours(String userId) {
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_user_tours?user_id=" + userId))
                .compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
                .flatMap(response -> {
                    JSONArray array = response.getJSONArray("data");
                    int len = array.length();
                    if (len == 0) {
                        return Single.just(new ArrayList<>());
                    }
                    ArrayList<LfyCatalogItem> userTours = new ArrayList<>(len);
                    for (int i = 0; i < len; ++i) {
                        JSONObject tour = array.getJSONObject(i);
                        LfyCatalogItem userTour = new LfyCatalogItem(tour, tour.optString("voucher_code", null), this);
                        userTours.add(userTour);
                    }
                    return addRedeemTours(userTours).toSingleDefault(userTours);
                });
    }

    /**
     * Returns -1 when no revision has been stored yet, so any non-negative server revision counts
     * as newer.
     */
    private int getCatalogRevision() {
        return PreferenceManager.getDefaultSharedPreferences(mApp).getInt(Constants.PREF_CATALOG_REVISION, -1);
    }

    /**
     * Called by initGuides with the dictionary's revision field, but only when the dictionary has
     * a languages array.
     */
    public void updateCatalogRevision(int revision) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt(Constants.PREF_CATALOG_REVISION, revision).apply();
    }

    /**
     * Drops all loaded state so the next getter reloads through initGuides; the stored revision
     * and the game cache are left as they are.
     */
    public void reset() {
        mLanguages = null;
        mLanguageNames = null;
        mMenus = null;
        mOriginalItems = null;
        mCatalogItems = null;
        mVisibleItems = null;

        mCategories.clear();
        mCategoryItems.clear();
        mDestinations.clear();
    }

    /**
     * The game cache is a private preferences file keyed by a prefix plus the game id or code.
     * Each getter and its setter share the same prefix, and the defaults matter: no code is null,
     * needs-receipt defaults to true and test defaults to false.
     */
    public String getCodeForGame(LfyCatalogItem game) {
        return mGameInfoCache.getString("code_" + game.getId(), null);
    }

    public boolean getNeedsReceiptForGame(LfyCatalogItem game) {
        return mGameInfoCache.getBoolean("needs_receipt_" + game.getId(), true);
    }

    public boolean getIsTestForGame(LfyCatalogItem game) {
        return mGameInfoCache.getBoolean("game_is_test_" + game.getId(), false);
    }

    /**
     * Defaults for unknown codes: id -1, revision Integer.MAX_VALUE, team id 0 and player id null.
     */
    public int getIdForCode(String code) {
        return mGameInfoCache.getInt("game_id_" + code, -1);
    }

    public int getRevisionForCode(String code) {
        return mGameInfoCache.getInt("game_revision_" + code, Integer.MAX_VALUE);
    }

    public int getTeamIdForCode(String code) {
        return mGameInfoCache.getInt("game_code_" + code, 0);
    }

    public String getPlayerIdForCode(String code) {
        return mGameInfoCache.getString("game_player_id_" + code, null);
    }

    public void setCodeForGame(LfyCatalogItem game, String code) {
        mGameInfoCache.edit().putString("code_" + game.getId(), code).apply();
    }

    public void setNeedsReceiptForGame(LfyCatalogItem game, boolean needsReceipt) {
        mGameInfoCache.edit().putBoolean("needs_receipt_" + game.getId(), needsReceipt).apply();
    }

    public void setIsTestForGame(LfyCatalogItem game, boolean isTest) {
        mGameInfoCache.edit().putBoolean("game_is_test_" + game.getId(), isTest).apply();
    }

    public void setIdForCode(String code, int id) {
        mGameInfoCache.edit().putInt("game_id_" + code, id).apply();
    }

    public void setRevisionForCode(String code, int revision) {
        mGameInfoCache.edit().putInt("game_revision_" + code, revision).apply();
    }

    /**
     * Uses the "game_code_" prefix, the same key that getTeamIdForCode reads.
     */
    public void setTeamIdForCode(String code, int teamId) {
        mGameInfoCache.edit().putInt("game_code_" + code, teamId).apply();
    }

    public void setPlayerIdForCode(String code, String playerId) {
        mGameInfoCache.edit().putString("game_player_id_" + code, playerId).apply();
    }

    /**
     * Rebuilds from scratch under the same lock as initGuides. If loading throws, all three lists
     * are left null, so the next isInitialized call tries again instead of exposing a half-built
     * list.
     */
    private void reloadGuides() {
        synchronized (this) {
            mOriginalItems = null;
            mCatalogItems = null;
            mVisibleItems = null;
            try {
                initGuides();
            } catch (Exception e) {
                mOriginalItems = null;
                mCatalogItems = null;
                mVisibleItems = null;
            }
        }
    }

    public void removeItem(LfyCatalogItem item) {
        // Matches items by equals. An item present in the load-time snapshot is put back to its
        // snapshot version in place, undoing an addNewItem replacement; an item added after
        // loading is removed from both lists. No update is emitted.
        if (mCatalogItems == null) {
            return;
        }
        int catalogLocation = mCatalogItems.indexOf(item);
        int visibleLocation = mVisibleItems.indexOf(item);
        int originalLocation = mOriginalItems.indexOf(item);
        if (originalLocation != -1) {
            if (catalogLocation != -1) {
                mCatalogItems.set(catalogLocation, mOriginalItems.get(originalLocation));
            }
            if (visibleLocation != -1) {
                mVisibleItems.set(visibleLocation, mOriginalItems.get(originalLocation));
            }
        } else {
            if (catalogLocation != -1) {
                mCatalogItems.remove(catalogLocation);
            }
            if (visibleLocation != -1) {
                mVisibleItems.remove(visibleLocation);
            }
        }

    }

    void addNewItem(LfyCatalogItem item) {
        // Replaces an equal entry in place or appends the item, in both lists. The visible list
        // gets it whatever isShowInCatalog says, and appended items are not re-sorted until the
        // next load.
        if (mCatalogItems == null) {
            return;
        }
        int catalogLocation = mCatalogItems.indexOf(item);
        if (catalogLocation != -1) {
            mCatalogItems.set(catalogLocation, item);
        } else {
            mCatalogItems.add(item);
        }

        int visibleLocation = mVisibleItems.indexOf(item);
        if (visibleLocation != -1) {
            mVisibleItems.set(visibleLocation, item);
        } else {
            mVisibleItems.add(item);
        }
        mUpdateRelay.accept(this);
    }

    ArrayList<LfyCatalogItem> loadToursFromFile(File file) {
        // Returns null when the file cannot be read, does not hold an ArrayList, holds an empty
        // one, or holds one whose first element is not a catalog item; only that first element's
        // type is checked.
        Object parsedData = FileUtils.readObjectFromFile(file);
        if (parsedData instanceof ArrayList<?> && ((ArrayList<?>) parsedData).size() > 0 && (((ArrayList<?>) parsedData).get(0) instanceof LfyCatalogItem)) {
            return (ArrayList<LfyCatalogItem>) parsedData;
        }
        return null;
    }

    Completable addToursToFile(final List<LfyCatalogItem> tours, final File file, final boolean reloadGuides) {
        // Read, merge, write: removeAll by equals followed by addAll makes incoming tours replace
        // stored equal ones and moves them to the end. An unreadable or empty file starts a new
        // list.
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> allItems = loadToursFromFile(file);
                if (allItems == null) {
                    allItems = new ArrayList<>(tours.size());
                } else {
                    allItems.removeAll(tours);
                }
                allItems.addAll(tours);
                new FileUtils.SaveObjectToFileTask(allItems).save(file.getAbsolutePath());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (reloadGuides) {
                            reloadGuides();
                            mUpdateRelay.accept(CatalogManager.this);
                        }
                    }
                });
    }

    Completable removeToursFromFile(final List<LfyCatalogItem> tours, final File file) {
        // When the file is missing or unreadable nothing is written, but guides are still reloaded
        // and an update is emitted.
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> allItems = loadToursFromFile(file);
                if (allItems != null) {
                    allItems.removeAll(tours);
                    new FileUtils.SaveObjectToFileTask(allItems).save(file.getAbsolutePath());
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        reloadGuides();
                        mUpdateRelay.accept(CatalogManager.this);
                    }
                });
    }

    ArrayList<LfyCatalogItem> loadRedeemTours() {
        return loadToursFromFile(LfyResource.getVoucherToursFile());
    }

    /**
     * Always reloads, because redeemed tours are merged into the catalog only inside initGuides.
     */
    Completable addRedeemTours(final List<LfyCatalogItem> tours) {
        return addToursToFile(tours, LfyResource.getVoucherToursFile(), true);
    }

    /**
     * load tours info from file.
     * if file does not exist, or file is not a valid tour catalog info file, do not create mCatalogItems.
     * otherwise, mCatalogItems will be initialize even if it is an empty list.
     */
    private void initGuides() {
        // The lock makes concurrent callers wait for one load; a non-null mCatalogItems means the
        // load is already done.
        synchronized (this) {
            if (mCatalogItems != null) {
                return;
            }
            // Starts as an empty list and becomes null again at the end only when neither the
            // dictionary nor the redeemed-tours file exists.
            mCatalogItems = new ArrayList<>(20);
            mLanguages = new ArrayList<>(20);
            mLanguageNames = new HashMap<>(20);
            mMenus = null;

            JSONObject info = LfyResource.getCatalogDictionary();
            if (info != null) {
                JSONArray languages = info.optJSONArray("languages");
                if (languages != null) {
                    updateCatalogRevision(info.optInt("revision", -1));
                    for (int i = 0; i < languages.length(); ++i) {
                        JSONObject language = languages.optJSONObject(i);
                        mLanguages.add(new Pair<>(language.optString("language_code"), language.optString("alias")));
                    }
                    // Sorts by alias, the second element, not by language code.
                    Collections.sort(mLanguages, new Comparator<Pair<String, String>>() {
                        @Override
                        public int compare(Pair<String, String> l, Pair<String, String> r) {
                            return l.second.compareTo(r.second);
                        }
                    });

                    JSONArray languageNames = info.optJSONArray("languageNames");
                    if (languageNames != null) {
                        for (int i = 0; i < languageNames.length(); ++i) {
                            JSONObject languageInfo = languageNames.optJSONObject(i);
                            Map<String, String> currentLanguageNames = new HashMap<>();
                            JSONObject names = languageInfo.optJSONObject("name");
                            for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                currentLanguageNames.put(key, names.optString(key));
                            }
                            // Each language code maps to a read-only map of names keyed by the
                            // keys of its "name" object.
                            mLanguageNames.put(languageInfo.optString("language_code"), Collections.unmodifiableMap(currentLanguageNames));
                        }
                    }

                    JSONArray categories = info.optJSONArray("categories");
                    // Categories and destinations are cleared and refilled only when the
                    // dictionary has a languages array; otherwise the previous values stay.
                    mCategories.clear();
                    mCategoryItems.clear();
                    if (categories != null) {
                        for (int i = 0; i < categories.length(); ++i) {
                            LfyCatalogItem.Category item = new LfyCatalogItem.Category(categories.optJSONObject(i));
                            mCategories.put(item.getId(), item);
                            mCategoryItems.add(item);
                        }
                    }

                    JSONArray destinations = info.optJSONArray("destinations");
                    mDestinations.clear();
                    if (destinations != null) {
                        for (int i = 0; i < destinations.length(); ++i) {
                            mDestinations.add(new Destination(destinations.optJSONObject(i)));
                        }
                    }

                    // Downloaded tours go in first, then each valid catalog tour replaces an equal
                    // one through remove and add, so the catalog version wins. Tours with no
                    // locales or an expiration time before now are skipped and leave any
                    // downloaded copy in place.
                    ArrayList<LfyCatalogItem> downloadedGuides = loadToursFromFile(LfyResource.getDownloadedToursFile());
                    if (downloadedGuides != null) {
                        mCatalogItems.addAll(downloadedGuides);
                    }

                    JSONArray tours = info.optJSONArray("data");
                    Date now = Calendar.getInstance().getTime();
                    for (int i = 0; i < tours.length(); ++i) {
                        LfyCatalogItem tour = new LfyCatalogItem(tours.optJSONObject(i), null, this);
                        if (tour.getLocales().size() == 0) {
                            Log.e(TAG, "get 0 locales for guide: " + tour.getId());
                        } else if (tour.getExpirationTime() != null && tour.getExpirationTime().before(now)) {
                            Log.i(TAG, tour.getId() + " has expired");
                        } else {
                            mCatalogItems.remove(tour);
                            mCatalogItems.add(tour);
                        }
                    }

                    JSONArray menus = null;
                    // Menus sit in a nested array: the "menus" array inside the "menus" object.
                    // Entries whose type resolves to UNKNOWN are logged and dropped.
                    if (info.optJSONObject("menus") != null) {
                        menus = info.optJSONObject("menus").optJSONArray("menus");
                    }
                    if (menus != null) {
                        mMenus = new ArrayList<>(20);
                        for (int i = 0; i < menus.length(); ++i) {
                            MenuItem menuItem = new MenuItem(menus.optJSONObject(i));
                            if (menuItem.getMenuType() != MenuItemType.UNKNOWN) {
                                mMenus.add(menuItem);
                            } else {
                                Log.w(TAG, "unknown menu type: " + menus.optJSONObject(i).optString("menu_type"));
                            }
                        }
                    }
                }
            }

            // Redeemed tours are applied last, so they replace equal entries from both the
            // downloaded file and the catalog.
            ArrayList<LfyCatalogItem> userTours = loadRedeemTours();
            if (userTours != null) {
                for (LfyCatalogItem tour : userTours) {
                    mCatalogItems.remove(tour);
                }
                mCatalogItems.addAll(userTours);
            }
            if (info == null && userTours == null) {
                mCatalogItems = null;
            }

            if (mCatalogItems != null) {
                // Sorted case-insensitively by the default locale title, and the snapshot is taken
                // after sorting, so removeItem restores items from the sorted state.
                Collections.sort(mCatalogItems, (LfyCatalogItem l, LfyCatalogItem r) -> StringUtil.compareIgnoreCase(l.getDefaultLocale().getTitle(), r.getDefaultLocale().getTitle()));
                mOriginalItems = new ArrayList<>(mCatalogItems);

                // With auto-download on, every locale of every tour that has an upgrade available
                // and is not already downloading is queued, on each load.
                if (mAutoDownload) {
                    LfyMaster.LfyDownloadManager downloadManager = LfyMaster.getInstance().getDownloadManager();
                    for (LfyCatalogItem tour : mCatalogItems) {
                        for (LfyCatalogItem.LocaleResource localeResource : tour.getLocales().values()) {
                            if (downloadManager.isItemUpgradeAvailable(tour, localeResource) && !downloadManager.isDownloadingItem(tour, localeResource)) {
                                downloadManager.downloadItem(tour, localeResource, null, null);
                            }

                        }
                    }
                }

                mVisibleItems = new ArrayList<>(mCatalogItems.size());
                for (LfyCatalogItem it : mCatalogItems) {
                    if (it.isShowInCatalog()) {
                        mVisibleItems.add(it);
                    }
                }
            }
        }
    }

    private Single<Integer> getCatalogRevisionFromServer() {
        // The response body must be plain integer text; anything else makes parseInt throw, and
        // checkUpdate reports that error and treats it as no update.
        String url = "/downloader/get_catalog_revision/?app=" + LfyMaster.getInstance().getAppId();
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
                .map(new Function<Response, Integer>() {
                    @Override
                    public Integer apply(Response response) throws Exception {
                        return Integer.parseInt(response.body().string());
                    }
                });
    }

    private Completable downloadCatalog() {
        // Rejects overlapping downloads with an error instead of waiting. The flag is set when the
        // Completable is built and cleared by doFinally once the stream terminates or is disposed.
        if (mDownloadingCatalog) {
            return Completable.error(new Exception("Downloading catalog is readly in progress"));
        } else {
            mDownloadingCatalog = true;
        }
        final LfyMaster master = LfyMaster.getInstance();
        // Requests the catalog as a zip for this app id and user id.
        String url = String.format("/store/get_catalog_for_app/?resolution=ld&app=%s&google_id=%s&fm=zip", master.getAppId(), master.getUserId());
        Log.i(TAG, "getting catalog: " + url);
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
                .map(new Function<Response, File>() {
                    @Override
                    public File apply(Response response) throws Exception {
                        File zip = File.createTempFile("tmp", "zip", LfyResource.getCacheRootPath());
                        org.apache.commons.io.FileUtils.forceMkdirParent(zip);
                        ResponseBody body = response.body();
                        long contentLength = body.contentLength();
                        byte[] buffer = new byte[1024];
                        try (InputStream inputStream = body.byteStream();
                             FileOutputStream fileOutputStream = new FileOutputStream(zip)) {
                            long currentBytes = 0;
                            while (true) {
                                int size = inputStream.read(buffer);
                                if (size == -1) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, size);
                                currentBytes += size;
                                // Progress is emitted after each read of up to 1024 bytes as
                                // (bytes so far, content length), and once more after end of
                                // stream, so an empty body still emits (0, length). OkHttp gives
                                // -1 as the length when it is unknown.
                                mUpdateProgressRelay.accept(new Pair<>(currentBytes, contentLength));
                            }
                            mUpdateProgressRelay.accept(new Pair<>(currentBytes, contentLength));
                        }
                        // Unzips into a folder named after the app id under the files root. The
                        // temporary zip is deleted whether or not unzipping succeeds.
                        File catalog = new File(LfyResource.getFilesRootPath(), master.getAppId());

                        try {
                            FileUtils.unzipLocalFileThrow(zip, catalog);
                        } finally {
                            org.apache.commons.io.FileUtils.deleteQuietly(zip);
                        }
                        return catalog;
                    }
                })
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        mDownloadingCatalog = false;
                    }
                });
    }

    private void clearUpdateAlarm() {
        // Uses the same intent target, request code 0 and flags as setupUpdateAlarm, so the
        // PendingIntent matches the scheduled one and cancel removes it. FLAG_IMMUTABLE is added
        // only from Android M on.
        final int cancelFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cancelFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            cancelFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(mApp, CatalogUpdateReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0, i, cancelFlag);
        am.cancel(pi);
    }


    private void setupUpdateAlarm() {
        Calendar calendar = Calendar.getInstance();

        // pseudo-random minute so that clients do not all update at the same time
        int offset = (int) (System.currentTimeMillis() % 60);

        // Picks hour 1 only when it is currently hour 2 and the offset is at least the current
        // minute; otherwise hour 2 of today. Examples: at 02:10 with offset 35 the start is 01:35
        // today, and at 14:00 with offset 7 it is 02:07 today.
        if (offset >= calendar.get(Calendar.MINUTE) && calendar.get(Calendar.HOUR_OF_DAY) == 2) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 2);
        }
        calendar.set(Calendar.MINUTE, offset);
        calendar.set(Calendar.SECOND, 0);

        final int cancelFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cancelFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            cancelFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(mApp, CatalogUpdateReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0, i, cancelFlag);
        // Cancelling the matching PendingIntent first leaves only one repeating alarm. Inexact
        // repeating lets the system batch the daily wake-up.
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

}
