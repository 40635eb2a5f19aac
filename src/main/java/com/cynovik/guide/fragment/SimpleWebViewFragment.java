/*
 * Builds a vertical layout in code: an optional large title, an optional horizontal progress bar,
 * and a WebView filling the rest, which loads the URL from the arguments. Link handling and load
 * errors go to the host activity only when it implements WebViewCallback. Otherwise the WebView
 * follows links itself and errors are ignored. The WebView is destroyed with the view, and
 * canGoBack and goBack let the host walk its history.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.util.Utils;

/**
 * A web page, optionally under a title and with a loading bar. A host activity implementing
 * WebViewCallback decides about links and hears about load errors.
 */
public class SimpleWebViewFragment extends Fragment {
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_URL = "arg_url";
    private static final String ARG_SHOW_PROGRESS = "arg_show_progress";

    /**
     * Null before onCreateView and after onDestroyView.
     */
    private WebView mWebView;

    public interface WebViewCallback {
        void onReceivedError(String url);

        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    /**
     * @param count pages in the caller's pager; the page itself does not use it
     */
    public static SimpleWebViewFragment newInstance(String url, boolean showProgress, int count) {
        // A null title means no title view is added.
        return newInstance(null, url, showProgress, count);
    }

    public static SimpleWebViewFragment newInstance(String title, String url, boolean showProgress, int count) {
        SimpleWebViewFragment frag = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        // count is not stored, so the page never sees it.
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_SHOW_PROGRESS, showProgress);
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String url = args.getString(ARG_URL);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        String title = args.getString(ARG_TITLE);
        if (title != null) {
            TextView titleView = new TextView(requireContext());
            TextViewCompat.setTextAppearance(titleView, android.R.style.TextAppearance_Large);
            int padding = Utils.getPixelFromDp(getResources(), 16);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setText(title);
            layout.addView(titleView);
        }

        mWebView = new WebView(requireContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Local pages (downloaded guides, blogs, markers) load their images and styles from files.
        mWebView.getSettings().setAllowFileAccess(URLUtil.isFileUrl(url));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Answering false lets the WebView load the link itself.
                return getActivity() instanceof WebViewCallback
                        && ((WebViewCallback) getActivity()).shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (getActivity() instanceof WebViewCallback) {
                    ((WebViewCallback) getActivity()).onReceivedError(failingUrl);
                }
            }
        });
        if (args.getBoolean(ARG_SHOW_PROGRESS)) {
            final ProgressBar progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
            layout.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    // The bar hides at 100 and shows again when the next page reports less.
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            });
        }
        // Zero height with weight 1 gives the WebView all space left under the title and bar.
        layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mWebView.loadUrl(url);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView.destroy();
        mWebView = null;
    }

    public boolean canGoBack() {
        // The null check makes this answer false once the view is destroyed.
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        // Expects a live view; callers use canGoBack first.
        mWebView.goBack();
    }
}
