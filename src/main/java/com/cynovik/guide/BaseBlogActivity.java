package com.cynovik.guide;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.cynovik.sdk.core.LfyMaster;

/**
 * Shows the default announcement page (blog 0), as the announcement manager downloaded it.
 */
public abstract class BaseBlogActivity extends BaseNavUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(0)).toString());
    }
}
