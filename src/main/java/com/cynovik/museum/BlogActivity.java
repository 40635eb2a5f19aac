/*
 * Titles the screen from an optional intent extra, either a string resource id or plain text, and
 * navigates up to the parent.
 */
package com.cynovik.museum;

import android.os.Bundle;

import com.cynovik.guide.BaseBlogActivity;

public class BlogActivity extends BaseBlogActivity {

    public static final String EXTRA_BLOG_TITLE = "BlogActivity_extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_BLOG_TITLE)) {
            int title = getIntent().getIntExtra(EXTRA_BLOG_TITLE, 0);
            // A text extra reads as int 0 here, so it falls through to the string branch.
            if (title != 0) {
                setTitle(title);
            } else {
                setTitle(getIntent().getStringExtra(EXTRA_BLOG_TITLE));
            }
        }
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }
}
