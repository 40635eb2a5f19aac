/*
 * Holds process-wide SDK configuration and hands out the feature managers. initWithAppKey must run
 * first: it records the app key, derives package, version, device and storage values from the
 * Context, and initializes each manager with the application context. Most getters then call
 * checkAppKey and throw MasterNotInitializedException until a non-empty key is set. The shared
 * OkHttpClient is built lazily, with a TLS setup that delegates to the platform on API 22 and
 * below. reset switches to another key by deleting the storage directory and resetting the
 * catalog, marker and payment managers. The nested DownloadEvent subclasses are the event types
 * carried by the download manager's observables.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import androidx.core.util.Pair;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.AppNotification;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.Destination;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.DeviceUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class LfyMaster {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one set of fields.
     */
    private static final LfyMaster ourInstance = new LfyMaster();

    /**
     * Base URL returned by getServerPath; setServerPath may replace it at any time, before or
     * after init.
     */
    private String mServerPath = "https://cms.cynovik.com";
    /**
     * Null until initWithAppKey sets it; checkAppKey treats null or empty as uninitialized, so
     * this field gates most getters.
     */
    private String mAppId;
    private String mPackageName;
    private String mDeviceOS;
    private String mVersionName;
    private String mDeviceId;
    private String mDeviceType;
    /**
     * Parent of the app's external files directory, that is the per-package folder; reset deletes
     * it recursively.
     */
    private File mExternalFilesDir;
    /**
     * Built on the first getOkHttpClient call unless setHttpClient supplied one earlier.
     */
    private OkHttpClient mHttpClient;
    private String mUserId;
    /**
     * Captured once when the singleton is created, so a later change of the device language isn't
     * picked up unless setDefaultLocale is called.
     */
    private String mLocaleCode = Locale.getDefault().getLanguage().toLowerCase();

    private boolean mAutoPopupIndoorDetail = false;
    private boolean mDefaultAutoPopupWaypoint = true;
    private boolean mUseDefaultAnnouncement = true;
    private boolean mUseBeaconProximity = false;

    /**
     * Display density scale from the Context passed to initWithAppKey; it stays 0 before init.
     */
    private float mDensity;

    /**
     * The manager fields hold concrete managers under their interface types; reset casts catalog,
     * marker and payment back to their concrete classes to call reset on them.
     */
    private LfyCatalogManager mCatalogManager;
    private LfyMarkerManager mMarkerManager;
    private LfyDownloadManager mDownloadManager;
    private DownloadTaskManager mDownloadTaskManager;
    private LfyGameManager mGameManager;
    private LfyPaymentManager mPaymentManager;
    private LfyAnnouncementManager mAnnouncementManager;

    private LfyErrorHandler mErrorHandler;

    /**
     * Thrown by initWithAppKey when a different key is passed after one is already set.
     */
    public static class MasterAlreadyInitializedException extends RuntimeException {
        private static final long serialVersionUID = -7016582111518933275L;

        public MasterAlreadyInitializedException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * Thrown by checkAppKey, and so by any guarded getter or setUserId used before a non-empty key
     * is set.
     */
    public static class MasterNotInitializedException extends RuntimeException {

        private static final long serialVersionUID = 2801577918523349290L;

        public MasterNotInitializedException(String detailMessage) {
            super(detailMessage);
        }

    }

    public static LfyMaster getInstance() {
        return ourInstance;
    }

    private LfyMaster() {
    }

    /**
     * Synchronized so concurrent callers can't both pass the null check and initialize twice. A
     * repeat call with the same key (case-sensitive match) is a no-op, while a different key
     * throws. A null appKey leaves mAppId null, so the next call runs the whole setup again.
     * Managers are initialized in the order catalog, announcement, marker, download task,
     * download, game, payment.
     */
    public synchronized void initWithAppKey(Context context, String appKey) {
        if(mAppId != null && !StringUtils.equals(mAppId, appKey)) {
            throw new MasterAlreadyInitializedException("App id already set for master");
        } else if(mAppId != null) {
            return;
        }
        mAppId = appKey;
        // The package name is read first because both the version lookup and the storage fallback
        // path below depend on it.
        mPackageName = context.getApplicationInfo().packageName;
        mDensity = context.getResources().getDisplayMetrics().density;
        try {
            // If the package lookup fails, the version falls back to "1.0"; the URL-encoded form
            // is what getVersionName returns.
            mVersionName = URLEncoder.encode(context.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_CONFIGURATIONS).versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mVersionName = "1.0";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mVersionName = "1.0";
        }
        mDeviceId = DeviceUtil.getInstance().id(context);
        mDeviceType = DeviceUtil.getInstance().type();
        try {
            // The release string is URL-encoded as UTF-8; a value such as "8.1.0" comes out
            // unchanged because dots are not escaped.
            mDeviceOS = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mDeviceOS = "android-unknown";
        }

        // getExternalFilesDir(null) can return null when external storage is unavailable; the path
        // is then rebuilt by hand under the external storage root. Either way the result is the
        // package folder, e.g. .../Android/data/com.example/files becomes
        // .../Android/data/com.example.
        if(context.getExternalFilesDir(null) != null) {
            mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
        } else {
            mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
        }

        final CatalogManager catalogManager = CatalogManager.getInstance();
        // The cast requires the application context to be an Application instance, otherwise a
        // ClassCastException ends init partway.
        catalogManager.initManager((Application) context.getApplicationContext());
        mCatalogManager = catalogManager;

        final AnnouncementManager announcementManager = AnnouncementManager.getInstance();
        announcementManager.initManager((Application) context.getApplicationContext());
        mAnnouncementManager = announcementManager;

        final MarkerManager markerManager = MarkerManager.getInstance();
        markerManager.initManager((Application) context.getApplicationContext());
        mMarkerManager = markerManager;

        // Unlike the singleton managers, a new DownloadTaskManager is built on each full init, and
        // it receives the context as passed rather than the application context.
        mDownloadTaskManager = new DownloadTaskManager(context);

        final DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.initManager(context.getApplicationContext());
        mDownloadManager = downloadManager;

        final GameManager gameManager = GameManager.getInstance();
        gameManager.initManager(context.getApplicationContext());
        mGameManager = gameManager;

        // PaymentManager is also constructed here rather than fetched as a singleton.
        mPaymentManager = new PaymentManager(context.getApplicationContext());
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Returns a fresh builder on each call so callers can add their own settings before building.
     * On API 22 and below it installs an SSL socket factory whose trust manager forwards every
     * check to the platform default trust manager, plus a hostname verifier that forwards to
     * HttpsURLConnection's default. If setting that up throws, the error goes to the error handler
     * when one is set, and the plain builder below is returned instead.
     */
    public OkHttpClient.Builder createOkHttpClientBuilder() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Create a trust manager that validates certificate chains with the platform's one
            final TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // platformTrustManager builds a new factory on every check; a
                    // CertificateException from it or from the delegate rejects the chain.
                    platformTrustManager().checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    platformTrustManager().checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            // Install the validating trust manager
            try {
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                // Create an ssl socket factory with our validating manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // OkHttp takes the trust manager alongside the socket factory, so the array's
                // single entry, the same instance the SSLContext was initialized with, is cast and
                // passed in.
                return new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0])
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                            }
                        });
            } catch (Throwable e) {
                e.printStackTrace();
                if(mErrorHandler != null) {
                    mErrorHandler.onError("create ok http client failed", e);
                }
            }
        }
        // Reached on API 23 and above, and whenever the older-API setup failed.
        return new OkHttpClient.Builder();
    }

    /** The platform's default trust manager, which checks chains against the device's trusted certificates. */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // Wrapping turns setup failures into the one checked exception type that the
            // checkClientTrusted and checkServerTrusted signatures allow.
            throw new CertificateException(e);
        }
    }

    /**
     * Lazily builds and caches one client; it skips checkAppKey, so it works before init.
     */
    public OkHttpClient getOkHttpClient() {
        if(mHttpClient == null) {
            mHttpClient = createOkHttpClientBuilder().build();
        }
        return mHttpClient;
    }


    public float getDensity() {
        return mDensity;
    }

    public int getPinDensity() {
        // Rounds density up to a whole scale, capped at 4: 2.625 gives 3, 0.75 gives 1, 4.5 gives
        // 4. Before init the density is 0, which gives 0.
        return Math.min(4, (int) Math.ceil(getDensity()));
    }

    public String getServerPath() {
        checkAppKey();
        return mServerPath;
    }

    public String getPackageName() {
        checkAppKey();
        return mPackageName;
    }

    public String getVersionName() {
        checkAppKey();
        return mVersionName;
    }

    public String getDeviceId() {
        checkAppKey();
        return mDeviceId;
    }

    /**
     * Re-reads the id from DeviceUtil without the app-key check; getUserId returns the new value
     * while no user id is set.
     */
    public void refreshDeviceId(Context context) {
        mDeviceId = DeviceUtil.getInstance().id(context);
    }


    public String getDeviceType() {
        checkAppKey();
        return mDeviceType;
    }

    public String getDeviceOS() {
        checkAppKey();
        return mDeviceOS;
    }

    public File getExternalFilesDir() {
        checkAppKey();
        return mExternalFilesDir;
    }

    /**
     * This variant works before init: when the directory isn't set yet it fills mPackageName and
     * the directory the same way initWithAppKey does, otherwise it returns the stored directory
     * untouched.
     */
    public File getExternalFilesDir(Context context) {
        if(mExternalFilesDir == null) {
            mPackageName = context.getApplicationInfo().packageName;
            if(context.getExternalFilesDir(null) != null) {
                mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
            } else {
                mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
            }
        }
        return mExternalFilesDir;
    }

    /**
     * Reset manager
     * Remove all manager cache and download
     * @param appKey the new app id
     */
    public void reset(String appKey) {
        // A case-insensitive match with the current key returns early and deletes nothing, whereas
        // initWithAppKey compares keys case-sensitively.
        if(StringUtils.equalsIgnoreCase(appKey, mAppId)) {
            return;
        }
        try {
            // getExternalFilesDir() runs checkAppKey, so reset before init throws
            // MasterNotInitializedException here; a failed delete is only logged and the reset
            // carries on.
            FileUtils.deleteDirectory(getExternalFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The new key replaces the old one without re-running initWithAppKey, so device and
        // package values are kept, and the announcement, download and game managers keep their
        // state. A null key here makes later guarded calls throw.
        mAppId = appKey;
        ((CatalogManager)mCatalogManager).reset();
        ((MarkerManager)mMarkerManager).reset();
        ((PaymentManager)mPaymentManager).reset();
    }

    /**
     * Contract for a location source with a start, stop and destroy lifecycle and setters for
     * floor and beacon sets; this class holds no instance of it.
     */
    public interface LocationManager {

        void start();

        void stop();

        void destroy();

        void setFloor(BeaconCollection beacons);

        void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons);

    }

    /**
     * observeUpdates emits the manager itself, so a subscriber can query getMapMarkers or
     * isDownloading on the emitted value.
     */
    public interface LfyMarkerManager {

        void checkUpdate();

        boolean isInitialized();

        boolean isDownloading();

        List<MapMarker> getMapMarkers();

        Observable<LfyMarkerManager> observeUpdates();

    }

    /**
     * Catalog contract returned by getCatalogManager; its implementation is cleared by reset when
     * the app key changes.
     */
    public interface LfyCatalogManager {

        boolean isInitialized();

        void setAutoDownload(boolean autoDownload);

        List<LfyCatalogItem> getCatalogItems();

        Single<List<LfyCatalogItem>> getUserTours(String userId);

        List<LfyCatalogItem.Category> getCategories();

        List<MenuItem> getMenus();

        LfyCatalogItem.Category getCategory(int catId);

        LfyCatalogItem getGuideAt(int position);

        LfyCatalogItem findGuideById(String tourId);

        LfyCatalogItem findGuideByStoreId(String storeId);

        int indexOfGuide(LfyCatalogItem guide);

        List<Pair<String, String>> getAppLanguages();

        List<Destination> getDestinations();

        Single<? extends RedeemResult> redeemCode(String redeemCode);

        Observable<Pair<Long, Long>> observeUpdateProgress();

        Observable<LfyCatalogManager> observeUpdates();

        void checkUpdate();

    }

    /**
     * Announcement contract keyed by blog id for files and initialization state; observeUpdates
     * emits the manager itself.
     */
    public interface LfyAnnouncementManager {

        boolean isInitialized(int blogId);

        File getAnnouncementFile(int blogId);

        List<AppNotification> getNotifications();

        void notificationRead();

        Observable<LfyAnnouncementManager> observeUpdates();

        void checkUpdate();

    }

    /**
     * Download contract keyed by a guide plus a locale resource; the download and observe methods
     * return streams of the DownloadEvent subclasses declared below.
     */
    public interface LfyDownloadManager {

        boolean isDownloadedAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean isDownloadingAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        long getCachedGuideSize(LfyCatalogItem guide);

        long getAllCachedGuideSize();

        void removeCacheForGuide(LfyCatalogItem guide);

        void removeAllCachedGuides();

        boolean hasCachedAnyGuide();

        Observable<? extends DownloadEvent> downloadAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        Observable<? extends DownloadEvent> observeAudioDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean stopAudioDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean isDownloadedItem(LfyCatalogItem guide);

        boolean isDownloadedItem(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean isDownloadingItem(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        Observable<? extends DownloadEvent> downloadItem(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource, String itemId, String varCode);

        Observable<? extends DownloadEvent> observeItemDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean stopItemDownload(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        boolean isItemUpgradeAvailable(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        DownloadEvent getDownloadStatus(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        int getItemDownloadProgress(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource);

        Observable<LfyDownloadManager> observeCacheStatus();

    }

    /**
     * Receives the failure from createOkHttpClientBuilder; installed with setErrorHandler and may
     * be absent.
     */
    public interface LfyErrorHandler {
        void onError(String shortMessage, Throwable throwable);
    }

    public interface LfyGameManager {

        LoginResult parseGameLoginResultUrl(String loginResultUrl);

        String getGameLoginUrl(String unusedLang, String unusedAppId, String lang);

        String getScoreboardUrl(String gameCode, String teamId, String lang);

        String getScoreboardShareUrl(String gameCode, String teamId, String lang);

        long getCurrentServerTimeMillis();

        Single<String> getApp(final String appId);

        Single<PListDict> getJoinedTeams(int gameCloudantId);

        Single<String> loginOrRegister(String name, String email);

        Single<Boolean> deleteGameUser(String emailOrPhone);

        String getChatPageUrl(String cloudantAppId, String userEmail, String gameToken);

        Single<String> createGameInstance(LfyCatalogItem guideOrGame, String lang, String deviceId);

        Single<? extends JoinGameResult> joinGame(int gameCloudantId, String userName, String userLang, String phone, String email, boolean allowAutoTeam, int searchTeamAmount, String code);

        Maybe<PListDict> getTeamsInfo(int gameCloudantId, String teamIds);

        Observable<HumanGuidePosition[]> observeHumanGuidePosition(int gameId);

        Single<Boolean> startGameInstance(int gameCloudantId);

        Single<Boolean> stopGameInstance(String gameToken, int gameCloudantId);

        Single<Boolean> useElixirInvisible(String gameToken, int elixirId);

        Single<Boolean> sendTreasureFound(long playedBy, boolean isCorrectTeam, int treasureId, String gameToken, String senderId, int askId, Coordinate location, String placeId, int userResultId, String pictureUrl);

        Single<Boolean> sendTeamFinished(long playedBy, String gameToken, int catalogId);

        Single<Boolean> sendTourFinished(String gameToken, String walkItemId);

        Single<Boolean> sendHumanGuidePosition(int playedBy, String partnerId, Location location, String gameToken, String priority);

        Maybe<PListDict> sendPositionUpdate(int playedBy, String partnerId, String partnerType, int floorId, Coordinate coordinate, long timestamp);

        Single<Boolean> sendChallengeResult(int playedBy, String partnerId, String partnerType, int floorId, Coordinate coordinate, String gameToken, boolean ignoreCheckin, File photo, File sound, int resultId, String challengeId, int scoreForTeam, int answeredTimeSec);

    }

    /**
     * Payment contract returned by getPaymentManager; reset clears its implementation along with
     * catalog and marker data.
     */
    public interface LfyPaymentManager {

        void setPaymentProvider(IPaymentProvider paymentProvider, String inAppsPublicKey);

        void setDebugMode(boolean debugMode);

        String getPriceDisplay(LfyCatalogItem item);

        boolean isGuideBought(LfyCatalogItem guide);

        String getStoreName();

        void pay(Activity activity, LfyCatalogItem guide, IPaymentResultDelegate paymentResultDelegate);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        String getReceiptForProduct(LfyCatalogItem guide);

        void setCouponId(String couponId);

    }
    /**
     * Base of all download events; uid identifies the download. Constructors are package-private,
     * so only this package creates events, while apps read the public final fields.
     */
    public abstract static class DownloadEvent {
        public final String uid;
        DownloadEvent(String uid) {
            this.uid = uid;
        }
    }


    /**
     * Carries the file size as an int.
     */
    public static class DownloadEventStart extends DownloadEvent {
        public final int fileSize;
        DownloadEventStart(String uid, int fileSize) {
            super(uid);
            this.fileSize = fileSize;
        }
    }

    public static class DownloadEventBaseInfo extends DownloadEvent {
        public final int fileSize;
        public final String filePath;
        DownloadEventBaseInfo(String uid, int fileSize, String filePath) {
            super(uid);
            this.fileSize = fileSize;
            this.filePath = filePath;
        }
    }

    /**
     * Carries progress as a float, with no range enforced here.
     */
    public static class DownloadEventProgress extends DownloadEvent {
        public final float progress;
        DownloadEventProgress(String uid, float progress) {
            super(uid);
            this.progress = progress;
        }
    }

    public static class DownloadEventFinish extends DownloadEvent {
        public final String filePath;
        DownloadEventFinish(String uid, String filePath) {
            super(uid);
            this.filePath = filePath;
        }
    }

    public static class DownloadEventPause extends DownloadEvent {
        DownloadEventPause(String uid) {
            super(uid);
        }
    }

    /**
     * Holds one of the listed codes or another int value, plus an optional cause; the two-argument
     * constructor leaves error null.
     */
    public static class DownloadEventError extends DownloadEvent {
        public final int errorCode;
        public final Throwable error;
        public static final int ERROR_CODE_UNKNOWN = -1;
        public static final int ERROR_CODE_UNZIP = -2;

        DownloadEventError(String uid, int errorCode) {
            this(uid, errorCode, null);
        }
        DownloadEventError(String uid, int errorCode, Throwable throwable) {
            super(uid);
            this.errorCode = errorCode;
            this.error = throwable;
        }
    }


    public static class DownloadEventRemoved extends DownloadEvent {
        DownloadEventRemoved(String uid) {
            super(uid);
        }
    }

    public static class DownloadEventUnzipping extends DownloadEvent {
        DownloadEventUnzipping(String uid) {
            super(uid);
        }
    }


    /**
     * Not guarded by checkAppKey, so the server can be chosen before init.
     */
    public void setServerPath(String serverPath) {
        this.mServerPath = serverPath;
    }

    /**
     * Replaces the cached client; passing null makes the next getOkHttpClient build a new one.
     */
    public void setHttpClient(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    /**
     * Requires init, unlike getUserId.
     */
    public void setUserId(String userId) {
        checkAppKey();
        this.mUserId = userId;
    }

    /**
     * Falls back to the device id while no user id is set; before init both are null, so this
     * returns null.
     */
    public String getUserId() {
        if(mUserId == null)
            return mDeviceId;

        return mUserId;
    }


    /**
     * Stored without validation and returned as given by getDefaultLocale.
     */
    public void setDefaultLocale(String localeCode) {
        mLocaleCode = localeCode;
    }

    public String getDefaultLocale() {
        return mLocaleCode;
    }

    /**
     * The display flags below have no app-key check and keep their values across reset.
     */
    public void setAutoPopupIndoorDetail(boolean autoPopupIndoorDetail) {
        mAutoPopupIndoorDetail = autoPopupIndoorDetail;
    }

    public boolean autoPopupIndoorDetail() {
        return mAutoPopupIndoorDetail;
    }

    public void setDefaultAutoPopupWaypoint(boolean autoPopupWaypoint) {
        mDefaultAutoPopupWaypoint = autoPopupWaypoint;
    }

    public boolean defaultAutoPopupWaypoint() {
        return mDefaultAutoPopupWaypoint;
    }

    public void setUseDefaultAnnouncement(boolean useDefaultAnnouncement) {
        mUseDefaultAnnouncement = useDefaultAnnouncement;
    }

    public boolean useDefaultAnnouncement() {
        return mUseDefaultAnnouncement;
    }

    public boolean useBeaconProximity() {
        return mUseBeaconProximity;
    }

    public void setUseBeaconProximity(boolean useBeaconProximity) {
        mUseBeaconProximity = useBeaconProximity;
    }

    /**
     * Each manager getter throws until init has set a non-empty key, so a non-null return is the
     * manager created there.
     */
    public LfyCatalogManager getCatalogManager() {
        checkAppKey();
        return mCatalogManager;
    }

    public LfyAnnouncementManager getAnnouncementManager() {
        checkAppKey();
        return mAnnouncementManager;
    }

    public LfyMarkerManager getMarkerManager() {
        checkAppKey();
        return mMarkerManager;
    }

    public LfyGameManager getGameManager() {
        checkAppKey();
        return mGameManager;
    }

    public LfyDownloadManager getDownloadManager() {
        checkAppKey();
        return mDownloadManager;
    }

    /**
     * Package-private and unguarded; returns null before init.
     */
    DownloadTaskManager getDownloadTaskManager() {
        return mDownloadTaskManager;
    }

    public LfyPaymentManager getPaymentManager() {
        checkAppKey();
        return mPaymentManager;
    }

    /**
     * StringUtils.isEmpty covers both null and the empty string.
     */
    private void checkAppKey() {
        if(StringUtils.isEmpty(mAppId)) {
            throw new MasterNotInitializedException("Please set app id first");
        }
    }

    /**
     * Replaces any earlier handler; null silences createOkHttpClientBuilder's error report.
     */
    public void setErrorHandler(LfyErrorHandler errorHandler) {
        this.mErrorHandler = errorHandler;
    }

    public LfyErrorHandler getErrorHandler() {
        return mErrorHandler;
    }
}
