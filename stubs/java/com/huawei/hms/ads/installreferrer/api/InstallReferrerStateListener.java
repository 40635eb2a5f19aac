// Stand-in for Huawei's install-referrer library (not served): only the listener type that the Branch
// library's Huawei store lookup names, so that Branch's classes load; the lookup then finds no Huawei store.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
