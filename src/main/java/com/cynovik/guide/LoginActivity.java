/*
 * Login screen backed by a web view. If Settings already holds a user id, it moves on at once.
 * Otherwise it loads the game login URL and checks each navigation for a login result. When a
 * result URL is recognised, the user id, email and human-guide flag are stored in Settings before
 * moving on. Moving on either restarts the app in a fresh task or returns to the parent, depending
 * on whether the activity was started with the MAIN action.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LoginResult;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseNavUpActivity implements SimpleWebViewFragment.WebViewCallback {

    private String loginUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StringUtils.isNotBlank(Settings.getInstance().getUserId())) {
            goToMain();
        } else {

            // Kept in a field so onReceivedError and reload can recognise and reload this exact
            // page.
            loginUrl = LfyMaster.getInstance().getGameManager().getGameLoginUrl(
                    "",
                    "",
                    LfyMaster.getInstance().getDefaultLocale()
            );

            SimpleWebViewFragment frag = SimpleWebViewFragment.newInstance(loginUrl, false, 0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, "login").commit();

        }
    }

    private void reload() {
        SimpleWebViewFragment frag = SimpleWebViewFragment.newInstance(loginUrl, false, 0);
        // replace, not add, so exactly one fragment stays under the "login" tag that onBackPressed
        // looks up.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag, "login").commit();
    }

    @Override
    public void onReceivedError(String url) {
        Log.w("LoginActivity", "onReceivedError: " + url);
        // Only a failure on the login page itself (compared ignoring case) triggers a reload;
        // errors on other pages are just logged.
        if (StringUtils.equalsIgnoreCase(loginUrl, url)) {
            reload();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A non-null result means this URL carries the login outcome. Returning true stops the web
        // view from loading it.
        LoginResult loginResult = LfyMaster.getInstance().getGameManager().parseGameLoginResultUrl(url);
        if (loginResult != null) {

            // Blank id or email values leave the stored ones unchanged, but the human-guide flag
            // is always written.
            if (StringUtils.isNotBlank(loginResult.getUserId())) {
                Settings.getInstance().setUserId(loginResult.getUserId());
            }

            if (StringUtils.isNotBlank(loginResult.getEmail())) {
                Settings.getInstance().setEmail(loginResult.getEmail());
            }

            Settings.getInstance().setHumanGuide(loginResult.getHumanGuide());

            goToMain();

            return true;
        }

        return false;
    }

    private void goToMain() {
        // Started with the MAIN action, login finishes by launching the after-login screen.
        // NEW_TASK with CLEAR_TASK drops this task, so back does not return to login.
        if (StringUtils.equals(getIntent().getAction(), "com.cynovik.intent.action.MAIN")) {
            Intent intent = new Intent("com.cynovik.intent.action.AFTER_LOGIN");
            intent.setPackage("com.cynovik.guide.hortusamsterdam");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            goBack();
        }
    }

    @Override
    protected void navUpInternal() {
        if (StringUtils.equals(getIntent().getAction(), "com.cynovik.intent.action.MAIN")) {
            // As the entry point there is no parent to go up to, so the task is sent to the
            // background instead.
            moveTaskToBack(true);
        } else {
            goBack();
        }
    }


    @Override
    public void onBackPressed() {
        SimpleWebViewFragment frag = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentByTag("login");
        // Back steps through the web view's history before leaving the activity.
        if (frag != null && frag.canGoBack()) {
            frag.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void goBack() {
        navUpToParent();
    }
}
