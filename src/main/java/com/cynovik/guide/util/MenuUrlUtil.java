/*
 * Static actions run by the catalog's menu items, each taking the calling Activity and starting
 * other screens or system apps from it. handleUrl sorts a menu URL three ways: network URLs go
 * back to the caller, the blog scheme opens BlogActivity, and any other URL is offered to whatever
 * app handles it. openScoreboard searches the catalog for the joined game. showDeleteContent and
 * loginOrOut act on the shared download manager and the Settings singleton. rateApp opens the
 * store listing and records the review as done. No state is kept between calls.
 */
package com.cynovik.guide.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.LoginActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;
import com.cynovik.museum.BlogActivity;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Team;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * The actions of the catalog's menu items.
 */
public class MenuUrlUtil {

    /**
     * Web addresses are left to the caller's web view; "blog:" opens the app's news (the default
     * announcement page) in BlogActivity; other schemes (mailto:, tel:, market:, ...) go to the app
     * that handles them.
     *
     * @return whether the URL was handled here
     */
    public static boolean handleUrl(Activity ctx, String url, String title) {
        // A null URL and any http or https URL both return false, so the caller has to load them
        // itself.
        if (url == null || URLUtil.isNetworkUrl(url)) {
            return false;
        }
        // Only the scheme is compared, so any "blog:..." URL opens the same screen, with the menu
        // title as its title.
        if ("blog".equals(Uri.parse(url).getScheme())) {
            ctx.startActivity(new Intent(ctx, BlogActivity.class).putExtra(BlogActivity.EXTRA_BLOG_TITLE, title));
            return true;
        }
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app for the scheme, the error is only reported to Crashlytics. The method
            // still returns true, so the caller does not fall back to loading the URL.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Opens the scoreboard of the game this device has joined, titled with the menu title.
     */
    public static void openScoreboard(Activity ctx, boolean useTimer, String title) {
        // The first catalog game with a non-zero team id is taken as the joined game. A teamId of
        // 0 is treated as having no team in that game.
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (items != null) {
            for (LfyCatalogItem item : items) {
                LfyCatalogItem.GameInfo game = item.getGameInfo();
                if (item.isGame() && game != null && game.teamId != 0) {
                    PListDict teamDict = new PListDict();
                    teamDict.put(Constants.PLIST_KEY_ID, new PListString(String.valueOf(game.teamId)));
                    if (game.teams != null) {
                        for (GameInstance.GameTeam team : game.teams) {
                            // The team name is looked up among the game's teams by id. If several
                            // match, the last one wins; without a match the Team carries only its
                            // id.
                            if (team.id == game.teamId && team.name != null) {
                                teamDict.put(Constants.PLIST_KEY_NAME, new PListString(team.name));
                            }
                        }
                    }
                    ctx.startActivity(ScoreboardActivity.getIntent(ctx, game.invitationCode, title,
                            LfyMaster.getInstance().getDefaultLocale(), useTimer, 0, new Team(teamDict)));
                    return;
                }
            }
        }
        Toast.makeText(ctx, R.string.scoreboard_no_game, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before deleting every downloaded guide.
     */
    public static void showDeleteContent(Activity ctx) {
        // The cache size is read once, when the dialog is built, so the message shows the size at
        // that moment.
        final LfyMaster.LfyDownloadManager downloadManager = LfyMaster.getInstance().getDownloadManager();
        new MaterialAlertDialogBuilder(ctx)
                .setMessage(ctx.getString(R.string.dialog_message_delete_content,
                        Formatter.formatShortFileSize(ctx, downloadManager.getAllCachedGuideSize())))
                .setPositiveButton(R.string.ok, (dialog, which) -> downloadManager.removeAllCachedGuides())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Logs the user out, or, when no one is logged in, opens the web login.
     */
    public static void loginOrOut(Activity ctx) {
        Settings settings = Settings.getInstance();
        // A blank user id (null, empty or whitespace) counts as logged out.
        if (StringUtils.isBlank(settings.getUserId())) {
            ctx.startActivity(new Intent(ctx, LoginActivity.class));
        } else {
            settings.clearAllGameSettings(ctx);
            Toast.makeText(ctx, R.string.logged_out, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store app's market: URI first; if no app handles it, the same listing opens as a
     * web page.
     */
    public static void rateApp(Activity ctx) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
        // The review is marked done as soon as the store is opened, whether or not the user rates.
        AppReviewUtil.setAppReviewDone(ctx);
    }
}
