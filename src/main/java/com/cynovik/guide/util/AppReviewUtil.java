/*
 * Decides when to show a dialog that asks the user to rate the app, storing its state in the
 * default shared preferences. Given station ids, it keeps per tour the set of finished stations
 * under a key of prefix plus tour id, and shows the dialog once no listed station remains;
 * setTourFinished shows it straight away. The host must forward onPause and onResume: while
 * paused, which is the initial state, a show request is held and replayed on resume. The rate
 * button opens the store page and marks the review done; dismissing the dialog clears the tour's
 * stored stations.
 */
package com.cynovik.guide.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppReviewUtil {

    private FragmentActivity mContext;
    private SharedPreferences mPreferences;
    private String mTourId;
    private Set<String> mUsedIds;
    private Set<String> mRemainingIds;
    /**
     * Starts true so a request made before the first onResume is deferred rather than shown on an
     * inactive screen.
     */
    private volatile boolean mPaused = true;
    private volatile boolean mShouldShowDialog = false;

    private static final String PREF_APP_REVIEW_DONE = "app_review_done";
    /**
     * The tour id is appended, so each tour keeps its own set of finished stations.
     */
    private static final String PREF_APP_REVIEW_USE_IDS = "app_review_use_ids_";

    public AppReviewUtil(FragmentActivity context, String tourId) {
        this(context, tourId, null);
    }

    public AppReviewUtil(FragmentActivity context, String tourId, String[] stationIds) {
        // With the flag off every field stays unset, and setStationFinished and setTourFinished
        // return before touching them.
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mTourId = tourId;
        // Without station ids mRemainingIds stays null, so only setTourFinished can bring up the
        // dialog.
        if (stationIds != null) {
            // Copy: the set returned by SharedPreferences must not be modified
            mUsedIds = new HashSet<>(mPreferences.getStringSet(PREF_APP_REVIEW_USE_IDS + tourId, new HashSet<>()));
            mRemainingIds = new HashSet<>(Arrays.asList(stationIds));
            // Example: stations {a, b, c} with {a} stored gives remaining {b, c}; stored ids not
            // in the list stay in mUsedIds.
            for (String stationId : mUsedIds) {
                mRemainingIds.remove(stationId);
            }
        }
    }

    public void setStationFinished(String stationId) {
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }
        if (mRemainingIds != null) {
            mRemainingIds.remove(stationId);
            mUsedIds.add(stationId);
            // Written after each finish so progress across stations outlasts the activity.
            mPreferences.edit().putStringSet(PREF_APP_REVIEW_USE_IDS + mTourId, mUsedIds).apply();
            // Once empty, finishing any station again leaves the size at 0 and asks for the dialog
            // again.
            if (mRemainingIds.size() == 0) {
                showAppReviewDialog();
            }
        }
    }

    public void setTourFinished() {
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }
        showAppReviewDialog();
    }

    public static boolean isAppReviewDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_APP_REVIEW_DONE, false);
    }

    public void showAppReviewDialog() {
        if (!isAppReviewDone(mContext)) {
            // Deferred requests collapse into one flag, so several while paused still show a
            // single dialog.
            if (mPaused) {
                mShouldShowDialog = true;
            } else {
                AppReviewDialog.newInstance(mTourId).show(mContext.getSupportFragmentManager(), "app_review_dialog");
            }
        }
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        if (mShouldShowDialog) {
            // mPaused is already false here, so this call shows the dialog instead of setting the
            // flag again.
            showAppReviewDialog();
            mShouldShowDialog = false;
        }
    }

    public static void setAppReviewDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_APP_REVIEW_DONE, true).apply();
    }

    public static void removeAppReviewStationsForTour(Context context, String tourId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_APP_REVIEW_USE_IDS + tourId).apply();
    }

    public static class AppReviewDialog extends DialogFragment {

        private static final String ARG_TOUR_ID = "arg_tour_id";

        public static AppReviewDialog newInstance(String tourId) {
            AppReviewDialog dialog = new AppReviewDialog();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_TOUR_ID, tourId);
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.dialog_title_app_review);
            builder.setMessage(R.string.dialog_message_app_review);
            builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.guide"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Runs after the try, so the review counts as done even when no store app
                    // could open the link.
                    AppReviewUtil.setAppReviewDone(getActivity());
                }
            });
            // A null listener only dismisses; the review stays undone, so later requests can show
            // the dialog again.
            builder.setNegativeButton(R.string.later, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Called after either button or a cancel, so the tour's station count starts over
            // whatever the answer.
            AppReviewUtil.removeAppReviewStationsForTour(requireContext(), getArguments().getString(ARG_TOUR_ID));
        }
    }
}
