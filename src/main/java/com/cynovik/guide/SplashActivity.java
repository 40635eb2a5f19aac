/*
 * Shows a sequence of splash images from a resource array, two seconds each, and then opens the
 * main screen through an implicit action intent limited to one package. At the same time, if an
 * intro video is configured, a background thread copies it from assets to internal storage and
 * posts a message when it is done. Both events arrive on the main-thread handler and share
 * mSplashIndex and mVideoCopied, so navigation happens only after the last splash has passed and
 * the copy has ended, whichever comes later. Invitation codes and guide ids from the launch intent
 * and from Branch referral parameters are stored in static fields on GuideApp.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.util.Log;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The handler is created during construction on the main thread, so its messages are handled on
 * the main looper and never race on the fields below.
 */
@SuppressLint("HandlerLeak")
public class SplashActivity extends Activity {

    private static final int MESSAGE_SHOW_NEXT_SPLASH   = 0;
    private static final int MESSAGE_VIDEO_COPIED       = 1;

    /**
     * Each splash stays on screen for 2000 ms before the next one is shown.
     */
    private static final int SPLASH_DELAY_MILLIS = 2000;

    /**
     * Read by index as drawable resource ids; its length marks the end of the splash sequence.
     */
    private TypedArray mSplashes;
    private SimpleDraweeView mSplashView;
    /**
     * Starts at -1 so the first showNextSplash() increment lands on 0. With two splashes the index
     * goes 0, 1, 2, and reaching 2 (the array length) means every splash has been shown.
     */
    private int mSplashIndex = -1;

    /**
     * Set when the copy thread reports back, or at once when no intro video is configured.
     */
    private boolean mVideoCopied = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SHOW_NEXT_SPLASH:
                    showNextSplash();
                    break;

                case MESSAGE_VIDEO_COPIED:
                    mVideoCopied = true;

                    // The index equals the length only if the last showNextSplash() already ran
                    // while the copy was still busy and so did not navigate; navigation happens
                    // here instead. Otherwise the final showNextSplash() sees the flag.
                    if (mSplashIndex == mSplashes.length()) {
                        goToMain();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String code = getIntent() != null ? getIntent().getStringExtra("invitation_code") : null;
        Log.i("SplashActivity", "onCreate: " + code);
        // A blank extra is ignored, so it does not overwrite a code already stored.
        if (StringUtils.isNotBlank(code)) {
            GuideApp.sBranchInvitation = code;
        }

        // A launcher relaunch while the app is already running: just resume the existing task
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Leaves before any view is built or copy thread started, so the running task comes to
            // the front unchanged.
            finish();
            return;
        }

        mSplashes = getResources().obtainTypedArray(R.array.splashes);
        boolean crop = getResources().getBoolean(R.bool.splash_image_crop);

        mSplashView = new SimpleDraweeView(this);

        // 15 dp in pixels; at density 2.0 this is 30 px.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        GenericDraweeHierarchy hierarchy = mSplashView.getHierarchy();
        // Cropping fills the view; otherwise the whole image fits inside the view with the padding
        // below around it.
        hierarchy.setActualImageScaleType(crop ? ScalingUtils.ScaleType.CENTER_CROP : ScalingUtils.ScaleType.CENTER_INSIDE);

        if (!crop) {
            mSplashView.setPadding(padding, padding, padding, padding);
        }

        boolean isBackgroundReady = false;
        TypedValue backgroundColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.bg_splash, backgroundColor, true);
        // A zero value means no splash background. A non-color value is treated as a drawable
        // resource and placed full-size under the splash in a FrameLayout; a color is set directly
        // on the splash view.
        if (backgroundColor.data != 0) {
            if (!(backgroundColor.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && backgroundColor.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                try {
                    FrameLayout frameLayout = new FrameLayout(this);

                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), backgroundColor.resourceId, getTheme());
                    AppCompatImageView backgroundImageView = new AppCompatImageView(this);
                    backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    backgroundImageView.setImageDrawable(drawable);

                    frameLayout.addView(backgroundImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    frameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    setContentView(frameLayout);
                    isBackgroundReady = true;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                mSplashView.setBackgroundColor(backgroundColor.data);
            }
        }
        // Covers no background, a plain color, and a drawable that failed to load.
        if (!isBackgroundReady) {
            setContentView(mSplashView);
        }

        CatalogManager.getInstance().clearGameInvitations();

        if (BuildConfig.INTRO_VIDEO != null) {
            // Copy the intro video from assets to internal storage unless an up-to-date copy exists
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File dst = new File(SplashActivity.this.getFilesDir(), BuildConfig.INTRO_VIDEO);
                    try (AssetFileDescriptor assetFileDescriptor = getAssets().openFd(BuildConfig.INTRO_VIDEO)) {
                        // A missing file reports length 0 and so is copied; an existing file of
                        // the declared asset length is reused.
                        if (assetFileDescriptor.getDeclaredLength() != dst.length()) {
                            Log.d(SplashActivity.class.getName(), "declared: " + assetFileDescriptor.getDeclaredLength() + "  dst: " + dst.length());
                            InputStream in = getAssets().open(BuildConfig.INTRO_VIDEO);
                            FileUtils.copyInputStreamToFile(in, dst);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Sent from finally, so a failed copy still ends the wait and navigation
                        // is not blocked.
                        mHandler.sendEmptyMessage(SplashActivity.MESSAGE_VIDEO_COPIED);
                    }
                }
            }, "CopyVideo").start();
        } else {
            mVideoCopied = true;
        }

        // Shows the first splash and starts the timed chain.
        showNextSplash();
    }

    /**
     * The first key found wins, in the order open_guide_id, id, invitation_code, voucher_code,
     * code; guide ids and invitation codes go to separate static fields.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = (referringParams, error) -> {
        if (error == null) {
            Log.i("BRANCH SDK", referringParams.toString());
            if (referringParams.has("open_guide_id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("open_guide_id");
            } else if (referringParams.has("id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("id");
            } else if (referringParams.has("invitation_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("invitation_code");
            } else if (referringParams.has("voucher_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("voucher_code");
            } else if (referringParams.has("code")) {
                GuideApp.sBranchInvitation = referringParams.optString("code");
            }
        } else {
            Log.i("BRANCH SDK", error.getMessage());
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Uri deepLink = getIntent() != null ? getIntent().getData() : null;
        // Runs on each start, passing the intent's data URI as the deep link.
        Branch.getInstance().initSession(branchReferralInitListener, deepLink, this);
        Log.i("SplashActivity", "onStart: " + (getIntent() != null ? getIntent().getExtras() : null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets later getIntent() calls see the new link.
        setIntent(intent);
        Branch.getInstance().reInitSession(this, branchReferralInitListener);
    }

    /**
     * Left empty so back cannot skip the splash sequence.
     */
    @Override
    public void onBackPressed() {
    }

    private void showNextSplash() {
        // Advances first, then either ends the sequence or shows the image at the new index.
        mSplashIndex++;

        if (mSplashIndex == mSplashes.length()) {
            if (mVideoCopied) {
                goToMain();
            }
        } else {
            int splashResId = mSplashes.getResourceId(mSplashIndex, 0);
            mSplashView.setImageURI("res://com.cynovik.guide.hortusamsterdam/" + splashResId);
            // Schedules the next step; the chain stops once the index reaches the array length.
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NEXT_SPLASH, SPLASH_DELAY_MILLIS);
        }
    }

    private void goToMain() {
        Intent intent = new Intent("com.cynovik.intent.action.MAIN");
        intent.setPackage("com.cynovik.guide.hortusamsterdam");
        // Clears the task the target starts in, since this method never calls finish() on the
        // splash itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
