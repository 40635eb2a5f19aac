/*
 * Turns Android's connectivity broadcasts into an RxJava stream of connected or not-connected
 * values. Each subscription registers its own receiver on the application context and unregisters
 * it when disposed.
 */
package com.cynovik.sdk.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;

/**
 * Emits whether the device is connected, once on subscription and on every connectivity change.
 */
public class NetworkConnectivityObserver {

    public Observable<Boolean> observeNetworkConnectivity(Context context) {
        final Context app = context.getApplicationContext();
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Nothing is registered until subscription, because create runs this block once per
        // subscriber.
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(isConnected(manager));
                }
            };
            emitter.setCancellable(() -> app.unregisterReceiver(receiver));
            // The current state is emitted after registering, so a change that arrives between the
            // two steps is still reported.
            app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            emitter.onNext(isConnected(manager));
        });
    }

    private static boolean isConnected(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as no connection.
        return info != null && info.isConnected();
    }
}
