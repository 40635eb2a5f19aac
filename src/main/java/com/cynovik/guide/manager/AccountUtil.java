package com.cynovik.guide.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtil {

    /**
     * The device's first Google account, or null when none is visible to the app (the SDK then
     * uses the device id).
     */
    public static String getAccountId(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
