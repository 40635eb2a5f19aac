/*
 * Kinds of catalog menu, with UNKNOWN for any unrecognised type.
 */
package com.cynovik.sdk.core.model;

import java.util.Locale;

public enum MenuItemType {
    REDEEM, BLOG, URL, SCOREBOARD, DELETE_CONTENT, LOGOUT, RATE_APP, UNKNOWN;

    /**
     * @param menuType a catalog "menu_type", e.g. "delete_content"
     */
    public static MenuItemType fromMenuType(String menuType) {
        try {
            // Uppercased in Locale.US, whatever the device language: "delete_content" gives
            // DELETE_CONTENT, and empty or unmatched text gives UNKNOWN.
            return valueOf(menuType.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
