package com.cynovik.guide.provider;

import androidx.core.content.FileProvider;

/**
 * Shares the app's files with other apps (authority "<package>.fileprovider").
 */
public class UploadPictureProvider extends FileProvider {
}
