/*
 * Draws the floor the visitor is on, using data from the host IndoorGuideActivity. update reads
 * the guide, the location and the last way through the activity's getters, then rebuilds the floor
 * title, the route line and one row per region of that floor. The activity calls update after each
 * location, region or way change, and a tap on a row calls back into onRegionActivated, so the
 * fragment keeps no state besides its row container. Its static helpers own the progress
 * preferences file that the activity reads and writes.
 */
package com.cynovik.museum.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.view.AdminClickListener;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The floor the visitor is on: its regions with their state (a tap opens one), and the route found
 * last. The admin gesture on the floor title asks for the admin password.
 */
public class FloorPlanFrag extends Fragment {

    /**
     * Preferences file of the indoor progress (challenges done per region, the visitor's tag).
     */
    static final String PREFS_PROGRESS = "floor_plan_progress";

    /**
     * Seconds a region stays pending before it becomes active; ConfigActivity edits it.
     */
    public static int sMaxPendingActiveSeconds = 2;

    private ViewGroup mRegions;

    /**
     * Clears every key in the file, so the challenge progress and tags of all guides are removed
     * together.
     */
    public static void clearProgress(Context context) {
        getProgress(context).edit().clear().apply();
    }

    /**
     * One private preferences file serves every guide; the activity prefixes each key with the
     * guide id.
     */
    public static SharedPreferences getProgress(Context context) {
        return context.getSharedPreferences(PREFS_PROGRESS, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_plan, container, false);
        // Five quick taps on the floor title open the password dialog.
        view.findViewById(R.id.floor_title).setOnClickListener(new AdminClickListener() {
            @Override
            protected void onClickConfirmed(View v) {
                new PasswordDialog().show(getParentFragmentManager(), "password");
            }
        });
        mRegions = view.findViewById(R.id.floor_regions);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The activity may have called update before the view existed, when getView still returned
        // null, so the first real drawing happens here.
        update();
    }

    public void update() {
        View view = getView();
        if (view == null) {
            return;
        }
        final IndoorGuideActivity activity = (IndoorGuideActivity) requireActivity();
        IndoorGuide guide = activity.getGuide();
        IndoorRegion location = activity.getLocation();
        int floor = 0;
        // The floor shown is the first one whose regions contain the location; with no location,
        // floor 0 is shown. Example: a location on the second floor stops the loop at 1, and the
        // title shows 2.
        while (location != null && !guide.getFloor(floor).getRegions().contains(location)) {
            floor++;
        }
        ((TextView) view.findViewById(R.id.floor_title)).setText(getString(R.string.indoor_floor, floor + 1));
        TextView route = view.findViewById(R.id.floor_route);
        route.setText(activity.getWay() == null ? null : getString(R.string.indoor_route, route(guide, activity.getWay())));
        route.setVisibility(activity.getWay() == null ? View.GONE : View.VISIBLE);

        // Rows are rebuilt from scratch on every update.
        mRegions.removeAllViews();
        for (final IndoorRegion region : guide.getFloor(floor).getRegions()) {
            View row = getLayoutInflater().inflate(R.layout.item_floor_region, mRegions, false);
            ((TextView) row.findViewById(R.id.region_title)).setText(region.getTitle());
            String state = null;
            // State precedence is here, then locked, then done, so a locked region the visitor
            // stands in shows as here.
            if (region == location) {
                state = getString(R.string.indoor_here);
            } else if (activity.isGame() && region.isLocked() && !region.isCompleted()) {
                state = getString(R.string.indoor_state_locked);
            } else if (activity.isGame() && region.getChallengeCount() > 0 && region.isCompleted()) {
                state = getString(R.string.indoor_state_done);
            }
            ((TextView) row.findViewById(R.id.region_state)).setText(state);
            // The index is taken from the whole guide, not the floor, because the activity indexes
            // all regions. located is false so a tap never moves the location, and popup is true
            // so the page opens.
            row.setOnClickListener(v -> activity.onRegionActivated(guide.getRegions().indexOf(region), false, true));
            mRegions.addView(row);
        }
    }

    /**
     * The titles of the regions the way passes through, in order.
     */
    private static String route(IndoorGuide guide, WayNode[] way) {
        List<String> titles = new ArrayList<>();
        for (WayNode node : way) {
            for (IndoorRegion region : guide.getRegions()) {
                // A title is added once even when the way passes the same region several times;
                // different regions with equal titles also show once.
                if (region.getId().equals(node.regionId) && !titles.contains(region.getTitle())) {
                    titles.add(region.getTitle());
                }
            }
        }
        return TextUtils.join(" → ", titles);
    }
}
