/**
 * Stands in for the BuildConfig class the Android Gradle plugin generates; this build has no Gradle.
 */
package com.cynovik.guide;

public final class BuildConfig {
  // Field from default config.
  public static final boolean AUTO_POPUP_WAYPOINT_GALLERY = true;
  // Field from default config.
  public static final boolean AUTO_SHOW_DETAIL = false;
  // Field from default config.
  public static final boolean CLOSE_TREASURE_AFTER_CHALLENGE = false;
  // Field from default config.
  public static final boolean HIDE_GOOGLE_MAP_IN_CUSTOM_MAP = false;
  // Field from default config.
  public static final boolean IMMERSIVE_MODE = false;
  // Field from default config.
  public static final String INTRO_VIDEO = null;
  // Field from default config.
  public static final boolean SHOW_APP_REVIEW = true;
  // Field from default config.
  public static final boolean SHOW_FACEBOOK_SHARE = true;
  // Field from default config.
  public static final boolean USE_BEACON_PROXIMITY = false;
  // Field from default config.
  public static final boolean USE_DEFAULT_ANNOUNCEMENT = true;
}
