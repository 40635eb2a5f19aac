/*
 * Application class that sets up process-wide state once at startup. onCreate records whether this
 * is the first launch and installs a global RxJava error handler. It then starts crash reporting,
 * beacons, referral links and the platform SDK, builds one shared OkHttp client for both the SDK
 * and the Fresco image pipeline, and starts the app's managers and a notification channel. The
 * static fields hold device, version and resource values that other code reads once onCreate has
 * run. attachBaseContext runs before onCreate and wraps the context with the saved locale, and
 * onConfigurationChanged applies that locale again.
 */
package com.cynovik.guide;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.facebook.common.logging.FLogDefaultLoggingDelegate;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.AccountUtil;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.LocaleManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.manager.PersistedRequestsManager;
import com.cynovik.guide.payment.PaymentInitializer;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.DeviceUtil;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import io.branch.referral.Branch;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"TryWithIdenticalCatches", "deprecation"})
public class GuideApp extends MultiDexApplication {

    public static final String COMMON_CHANNEL_ID = "COMMON";

    // Assigned at the start of onCreate. hasAppOpened and setAppOpened read preferences through
    // it, so they only work after that assignment.
    public static GuideApp sInstance;

    public static int sThumbImageWidth;
    public static boolean sIsTablet;

    public static int sNotificationIcon;
    public static boolean sIsDarkNavBar;

    public static LocaleManager localeManager;

    // Casts the application context, so this throws ClassCastException if the running application
    // is not a GuideApp.
    public static GuideApp getApp(@NonNull Context context) {
        return (GuideApp) context.getApplicationContext();
    }


    public static String sBranchInvitation = null;
    public static String sBranchOpenGuideId = null;
    // Stays true only on a launch where the has_app_opened preference has not yet been written.
    // onCreate sets that preference on the same launch, so every later launch sees false.
    public static boolean sOpenFirstTime = true;

    public static String sVersionName;
    public static String sDeviceId;
    public static String sDeviceType;
    public static String sDeviceOS;


    public static boolean isLauschtour() {
        return StringUtils.contains("examplegarden", "lauschtour") || StringUtils.equalsIgnoreCase("examplegarden", "quiztouren") || StringUtils.equalsIgnoreCase("examplegarden", "amr");
    }

    // Resets DeviceUtil's identity and reads the id again so sDeviceId matches it. It then tells
    // LfyMaster to refresh its copy and clears stored floor-plan progress and game settings.
    public static void reset(Context context) {

        DeviceUtil.getInstance().reset(context);

        sDeviceId = DeviceUtil.getInstance().id(context);

        LfyMaster.getInstance().refreshDeviceId(context);
        FloorPlanFrag.clearProgress(context);
        Settings.getInstance().clearAllGameSettings(context);


    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before hasAppOpened below, which reads preferences through sInstance.
        sInstance = this;

        if (hasAppOpened()) {
            sOpenFirstTime = false;
        } else {
            setAppOpened();
        }

        // RxJava sends errors that no subscriber can receive to this handler. IO failures and
        // interrupts wrapped in UndeliverableException are dropped. Everything else is rethrown so
        // it still surfaces as a crash.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void accept(Throwable e) throws Exception {
                if (e instanceof UndeliverableException && e.getCause() instanceof IOException) {
                    // fine, irrelevant network problem or API that throws on cancellation
                    return;
                }
                if (e instanceof UndeliverableException && e.getCause() instanceof InterruptedException) {
                    // fine, some blocking code was interrupted by a dispose call
                    return;
                }
                if (e instanceof Exception) {
                    throw (Exception) e;
                }

                // accept can only throw Exception, so non-Exception throwables such as Errors are
                // wrapped before rethrowing.
                throw new Exception(e);
            }
        });



        FLogDefaultLoggingDelegate.getInstance().setApplicationTag("ExampleGuide");
        // The default FirebaseApp must exist before FirebaseCrashlytics.getInstance is called on
        // the next line.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        BaseBeaconManager.init(this);



        Branch.getAutoInstance(this);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationInfo().packageName,
                    PackageManager.GET_CONFIGURATIONS);
            // URL-encoding turns a version such as "2.1 beta" into "2.1+beta". If the package
            // lookup fails, "1.0" is used instead.
            GuideApp.sVersionName = URLEncoder.encode(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            GuideApp.sVersionName = "1.0";
        }

        // If reading the stored id fails with a FileNotFoundException cause, the error is reported
        // and a random UUID is stored as the id. Any other runtime failure is rethrown and stops
        // startup.
        if (sDeviceId == null) {
            try {
                sDeviceId = DeviceUtil.getInstance().id(this);
            } catch (RuntimeException e) {
                if (e.getCause() instanceof FileNotFoundException) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    sDeviceId = UUID.randomUUID().toString();
                    DeviceUtil.getInstance().setId(sDeviceId);
                } else {
                    throw e;
                }
            }
        }

        sDeviceType = DeviceUtil.getInstance().type();
        sDeviceOS = URLEncoder.encode(Build.VERSION.RELEASE);

        sThumbImageWidth = getResources().getDimensionPixelSize(R.dimen.thumb_image_width);
        sIsTablet = getResources().getBoolean(R.bool.is_tablet);

        // getIdentifier returns 0 when no drawable with this name exists in that package.
        sNotificationIcon = getResources().getIdentifier("ic_notification_stat", "drawable", "com.cynovik.guide.hortusamsterdam");
        sIsDarkNavBar = getResources().getBoolean(R.bool.dark_nav_bar);

        ConfigActivity.loadData(this);

        Settings.getInstance().initManager(this);

        LfyMaster.getInstance().initWithAppKey(this, "YOUR_APP_KEY");
        LfyMaster.getInstance().getPaymentManager().setDebugMode(false);

        // The cms.server system property overrides the server path; otherwise the default address
        // is used.
        String path = System.getProperty("cms.server", "https://cms.guide.example");
        LfyMaster.getInstance().setServerPath(path);
        LfyMaster.getInstance().setUserId(AccountUtil.getAccountId(this));
        LfyMaster.getInstance().setAutoPopupIndoorDetail(BuildConfig.AUTO_SHOW_DETAIL);
        LfyMaster.getInstance().setDefaultAutoPopupWaypoint(BuildConfig.AUTO_POPUP_WAYPOINT_GALLERY);
        LfyMaster.getInstance().setUseDefaultAnnouncement(BuildConfig.USE_DEFAULT_ANNOUNCEMENT);
        LfyMaster.getInstance().setUseBeaconProximity(BuildConfig.USE_BEACON_PROXIMITY);
        LfyMaster.getInstance().setDefaultLocale(LocaleManager.getLanguage(this));
        // Errors that carry a throwable are logged with it and reported to Crashlytics.
        // Message-only errors are logged but not reported.
        LfyMaster.getInstance().setErrorHandler(new LfyMaster.LfyErrorHandler() {
            @Override
            public void onError(String message, Throwable throwable) {
                if (throwable != null) {
                    Log.e("LfyMaster", "error handle: " + message, throwable);
                } else {
                    Log.e("LfyMaster", "error handle: " + message);
                }

                if (throwable != null) {
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }
            }
        });

        // Starts from the SDK's builder. The logging interceptor at Level.NONE logs nothing. Being
        // a network interceptor, the user-agent rewrite applies to each actual network request,
        // including redirects.
        OkHttpClient.Builder builder = LfyMaster.getInstance().createOkHttpClientBuilder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .addNetworkInterceptor(new UserAgentInterceptor("exampleguide/fresco"))
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
        ;
        // This one client is used by the SDK and by Fresco, so they share connection pools and
        // timeouts.
        mOkHttpClient = builder.build();
        LfyMaster.getInstance().setHttpClient(mOkHttpClient);


        ImagePipelineConfig imagePipelineConfig = OkHttpImagePipelineConfigFactory
                .newBuilder(this, mOkHttpClient)
                .build();
        Fresco.initialize(this, imagePipelineConfig);


        // Called only to create the singleton at startup; the result is discarded.
        PersistedRequestsManager.getInstance();
        BlogManager.getInstance().initManager();
        CatalogManager.getInstance().initManager();
        MarkerManager.getInstance().initManager();
        PaymentInitializer.init();

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.notification_location_service);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(COMMON_CHANNEL_ID, name, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Assigned here, before onCreate, because onConfigurationChanged depends on it and the
        // base context must already carry the saved locale.
        localeManager = new LocaleManager(base);
        base = localeManager.setLocale(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system configuration change can replace the locale, so the saved one is applied again.
        localeManager.setLocale(this);
    }

    private static boolean hasAppOpened() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance).getBoolean("has_app_opened", false);
    }

    private static void setAppOpened() {
        PreferenceManager.getDefaultSharedPreferences(sInstance).edit().putBoolean("has_app_opened", true).apply();
    }

    // Null until onCreate builds it, so getOkHttpClient returns null before then.
    private OkHttpClient mOkHttpClient;

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }


    // Sets one fixed User-Agent on every request it sees.
    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;
        public UserAgentInterceptor(String userAgent) {

            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request originalRequest = chain.request();
            // Removing first leaves exactly one User-Agent header, because addHeader alone would
            // keep any existing value alongside the new one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);

        }
    }
}
