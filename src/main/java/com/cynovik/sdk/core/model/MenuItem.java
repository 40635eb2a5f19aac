package com.cynovik.sdk.core.model;

import org.json.JSONObject;

/**
 * A catalog menu: "menu_type", "title" {lang: text}, "blog_id" (blog menus), "url" (url menus).
 */
public class MenuItem {
    private final MenuItemType mMenuType;
    private final JSONObject mTitles;
    private final Integer mBlogId;
    private final String mUrl;

    public MenuItem(JSONObject json) {
        mMenuType = MenuItemType.fromMenuType(json.optString("menu_type"));
        JSONObject titles = json.optJSONObject("title");
        mTitles = titles != null ? titles : new JSONObject();
        mBlogId = json.has("blog_id") ? json.optInt("blog_id") : null;
        mUrl = json.optString("url", null);
    }

    public MenuItemType getMenuType() {
        return mMenuType;
    }

    public Integer getBlogId() {
        return mBlogId;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @return the title in the locale, else the first title, else null
     */
    public String getTitle(String locale) {
        if (mTitles.has(locale)) {
            return mTitles.optString(locale);
        }
        return mTitles.length() > 0 ? mTitles.optString(mTitles.keys().next()) : null;
    }
}
