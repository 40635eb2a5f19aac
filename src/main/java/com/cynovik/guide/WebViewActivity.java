/*
 * Opens a URL from the intent in a web view fragment, titled from the intent. With external links
 * on, network links tapped in the page open in another app instead of loading here.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

/**
 * A menu page: a web site, or a downloaded blog page whose links open in the browser.
 */
public class WebViewActivity extends BaseNavUpActivity implements SimpleWebViewFragment.WebViewCallback {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_SHOW_PROGRESS = "extra_show_progress";
    private static final String EXTRA_EXTERNAL_LINKS = "extra_external_links";

    public static Intent createWithTitleAndUrl(Context ctx, String title, String url, boolean showProgress,
                                               boolean externalLinks) {
        return new Intent(ctx, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_SHOW_PROGRESS, showProgress)
                .putExtra(EXTRA_EXTERNAL_LINKS, externalLinks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    SimpleWebViewFragment.newInstance(getIntent().getStringExtra(EXTRA_URL),
                            getIntent().getBooleanExtra(EXTRA_SHOW_PROGRESS, false), 0)).commit();
        }
    }

    @Override
    public void onReceivedError(String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only http and https links go out, e.g. a file: link of a downloaded page still loads in
        // place; returning false lets the web view load the URL itself.
        if (getIntent().getBooleanExtra(EXTRA_EXTERNAL_LINKS, false) && URLUtil.isNetworkUrl(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    @Override
    protected void navUpInternal() {
        // Up just closes, back to whatever screen opened this one.
        finish();
    }
}
