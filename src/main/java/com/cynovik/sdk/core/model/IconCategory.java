package com.cynovik.sdk.core.model;

/**
 * A category shown with a title and an icon (LfyCatalogItem.Category). No code calls through it.
 */
public interface IconCategory<T> {
}
