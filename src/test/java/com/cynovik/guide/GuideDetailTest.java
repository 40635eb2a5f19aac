/*
 * Opens the walk's detail page and checks its texts and image, follows the directions button into
 * an outside maps intent, and downloads the free guide until its button reads Start. It then
 * confirms the paid guide stays unbought, starts the pager at index 1 and checks the guide id the
 * pager returns before and after a swipe.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.GuideDetailActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The guide's page, directions, price or free (Buy answered not bought), download with progress, and the pager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class GuideDetailTest {

    @Test
    public void detailShowsGuideDownloadsAndPages() {
        Settings.getInstance().setUserId("detail-user");
        AppDriver app = AppDriver.launch();
        // Waits until the catalog has loaded and the list shows the walk before clicking it.
        app.idleUntil(() -> app.find("Garden Highlights Walk") != null);

        app.click("Garden Highlights Walk");
        assertTrue(app.current() instanceof GuideDetailActivity);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("guide_title: Garden Highlights Walk"));
        assertTrue(texts.contains("guide_description: A short audio walk past the highlights of the garden."));
        assertTrue(texts.contains("guide_price: Free"));
        assertTrue(((SimpleDraweeView) app.find("guide_image")).hasController());

        app.click("btn_action_directions");
        // The newest outside intent is the one the directions button sent; its destination holds
        // latitude and longitude with six decimals each.
        Intent maps = app.outside().get(app.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("52.366700,4.907900", maps.getData().getQueryParameter("destination"));
        assertEquals("navigate", maps.getData().getQueryParameter("dir_action"));

        assertTrue(app.texts().contains("btn_action: Download"));
        app.click("btn_action");
        // The button turns from Download to Start once the download ends, with the progress bar at
        // 100.
        app.idleUntil(() -> app.texts().contains("btn_action: Start"));
        assertEquals(100, ((ProgressBar) app.current().findViewById(R.id.download_progress)).getProgress());
        app.back();

        app.click("Medicinal Herbs Tour");
        assertTrue(app.texts().contains("guide_price: €2.99"));
        app.click("btn_action");
        // Buy is answered as not bought: a toast appears and the button stays Buy.
        assertEquals(app.current().getString(R.string.guide_not_bought), ShadowToast.getTextOfLatestToast());
        assertTrue(app.texts().contains("btn_action: Buy"));
        app.back();

        List<LfyCatalogItem> guides = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // Index 1 picks the second item of getCatalogItems, so the pager's first result carries
        // that item's id.
        app.current().startActivityForResult(new Intent(app.current(), GuidePager.class).putExtra(GuidePager.EXTRA_GUIDE_INDEX, 1), 1);
        app.idle(500);
        GuidePager pager = (GuidePager) app.current();
        assertEquals(guides.get(1).getId(), shadowOf(pager).getResultIntent().getStringExtra("com.cynovik.guide.id"));
        // A swipe moves to the next page, so the result read after back closes the pager carries
        // item 2's id.
        app.swipe();
        app.back();
        assertEquals(guides.get(2).getId(), shadowOf(pager).getResultIntent().getStringExtra("com.cynovik.guide.id"));
    }
}
