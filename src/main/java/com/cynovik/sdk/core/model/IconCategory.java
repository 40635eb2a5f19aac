package com.cynovik.sdk.core.model;

import android.net.Uri;

/**
 * A category shown with a title and an icon: catalog categories and map-marker categories.
 */
public interface IconCategory<T> {

    int getId();

    String getTitle();

    Uri getIconUri();

    T getParent();
}
