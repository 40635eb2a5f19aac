package com.cynovik.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the daily catalog-update alarm that CatalogManager sets up.
 */
public class CatalogUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LfyMaster.getInstance().getCatalogManager().checkUpdate();
    }
}
