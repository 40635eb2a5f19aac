package com.cynovik.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * An activity with an Up button. Up runs navUpInternal(), unless the activity was opened on top of
 * another screen with "extra_disable_nav_up", where it only closes itself.
 */
public abstract class BaseNavUpActivity extends AppCompatActivity {

    public static final String EXTRA_DISABLE_NAV_UP = "extra_disable_nav_up";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activities that install their own toolbar after this have no action bar yet.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads only the intent, so it may run before onCreate.
     */
    protected void navUp() {
        if (getIntent().getBooleanExtra(EXTRA_DISABLE_NAV_UP, false)) {
            finish();
        } else {
            navUpInternal();
        }
    }

    protected abstract void navUpInternal();

    /**
     * Goes to the parent activity declared in the manifest; without one it just closes.
     */
    protected void navUpToParent() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            finish();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
    }
}
