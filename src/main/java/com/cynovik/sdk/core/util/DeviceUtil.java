/*
 * Gives the app one stable device id: id() loads it lazily from private preferences or makes a
 * random UUID and stores it, setId replaces it, and reset deletes it. State sits in the single
 * shared instance, and id, setId and reset synchronize on it.
 */
package com.cynovik.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device id: a random UUID made on first use and kept in the app's preferences.
 */
public class DeviceUtil {
    private static final DeviceUtil sInstance = new DeviceUtil();
    private static final String PREFS = "lfy_device";
    private static final String KEY_ID = "device_id";

    private SharedPreferences mPreferences;
    private String mId;

    public static DeviceUtil getInstance() {
        return sInstance;
    }

    private DeviceUtil() {
    }

    public synchronized String id(Context context) {
        if (mId == null) {
            // The application context is used so the cached preferences do not hold on to an
            // activity.
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            mId = mPreferences.getString(KEY_ID, null);
            if (mId == null) {
                // mPreferences is already set at this point, so setId stores the new id as well as
                // caching it.
                setId(UUID.randomUUID().toString());
            }
        }
        return mId;
    }

    public String type() {
        return "android";
    }

    /**
     * Forgets the id, so the next id() call makes a new one.
     */
    public synchronized void reset(Context context) {
        mId = null;
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ID).commit();
    }

    public synchronized void setId(String id) {
        mId = id;
        // Before the first id() call no preferences are loaded, so until then the id is kept only
        // in memory.
        if (mPreferences != null) {
            mPreferences.edit().putString(KEY_ID, id).apply();
        }
    }
}
