/*
 * One process-wide instance over one private preferences file. initManager must run with a Context
 * before any getter or setter, because mPreferences stays null until then. Writes use apply, so
 * memory updates at once and the disk write happens in the background. Category ids are stored as
 * strings and turned back into Integers when read.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's settings, kept in preferences: the game account (user id, e-mail, nickname, human
 * guide flag) and the catalog's category filter.
 */
public class Settings {

    private static final String PREFS_NAME = "settings";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NICK_NAME = "nick_name";
    private static final String KEY_HUMAN_GUIDE = "human_guide";
    private static final String KEY_SELECTED_CATEGORIES = "selected_categories";

    private static final Settings sInstance = new Settings();

    private SharedPreferences mPreferences;

    public static Settings getInstance() {
        return sInstance;
    }

    private Settings() {
    }

    public void initManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Forgets the game account; the category filter stays.
     */
    public void clearAllGameSettings(Context context) {
        // Opens the file from the given context, so it works even before initManager; it is the
        // same file, so the edits show in mPreferences too.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_USER_ID)
                .remove(KEY_EMAIL)
                .remove(KEY_NICK_NAME)
                .remove(KEY_HUMAN_GUIDE)
                .apply();
    }

    public String getUserId() {
        return mPreferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        mPreferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getEmail() {
        return mPreferences.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        mPreferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getNickName() {
        return mPreferences.getString(KEY_NICK_NAME, null);
    }

    public void setNickName(String nickName) {
        mPreferences.edit().putString(KEY_NICK_NAME, nickName).apply();
    }

    public void setHumanGuide(boolean humanGuide) {
        mPreferences.edit().putBoolean(KEY_HUMAN_GUIDE, humanGuide).apply();
    }

    /**
     * Null until a selection was saved.
     */
    public Set<Integer> getSelectedCategories() {
        // The null default tells a filter never saved from an empty selection.
        Set<String> ids = mPreferences.getStringSet(KEY_SELECTED_CATEGORIES, null);
        if (ids == null) {
            return null;
        }
        Set<Integer> categories = new HashSet<>();
        for (String id : ids) {
            // Each string was written by setSelectedCategories as a decimal id, for example "12"
            // reads back as 12.
            categories.add(Integer.valueOf(id));
        }
        return categories;
    }

    public void setSelectedCategories(Set<Integer> categories) {
        // An empty input stores an empty set, which then reads back as empty, not null.
        Set<String> ids = new HashSet<>();
        for (Integer id : categories) {
            ids.add(String.valueOf(id));
        }
        mPreferences.edit().putStringSet(KEY_SELECTED_CATEGORIES, ids).apply();
    }
}
