package com.cynovik.guide.manager;

import android.content.Context;

import com.cynovik.guide.util.Log;

/**
 * Usage events. No analytics service is linked, so events go to the log.
 */
public class EventUtil {

    public static void logSearch(Context context, String query) {
        Log.i("EventUtil", "search: " + query);
    }
}
