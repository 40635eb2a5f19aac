package com.cynovik.guide.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Keeps the app in the language it started with.
 */
public class LocaleManager {

    private final Locale mLocale;

    public LocaleManager(Context base) {
        mLocale = new Locale(getLanguage(base));
    }

    /**
     * Applies the app language to the context's resources and returns the context.
     */
    @SuppressWarnings("deprecation")
    public Context setLocale(Context context) {
        Locale.setDefault(mLocale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(mLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    /**
     * The language code of the context's configuration, e.g. "nl".
     */
    public static String getLanguage(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
    }
}
