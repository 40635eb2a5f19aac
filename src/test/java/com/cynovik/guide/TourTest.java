package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.game.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A tour started from the guide detail, its pages, its audio bar and the app review. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /** From the app's start: the list, the tour's detail, its download, then Start. Audio lasts 4 s. */
    static AppDriver openTour() {
        Settings.getInstance().setUserId("tour-user");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        AppDriver app = AppDriver.launch();
        app.click("Garden Highlights Walk");
        app.click("btn_action");
        for (int i = 0; i < 100 && !app.current().getString(R.string.start).contentEquals(((TextView) app.find("btn_action")).getText()); i++) {
            app.idle(100);
        }
        app.click("btn_action");
        assertTrue(app.current() instanceof TourGuideActivity);
        return app;
    }

    @Test
    public void pagesThroughTheTourPlaysItsAudioAndAsksForAReview() {
        AppDriver app = openTour();
        TourGuideActivity tour = (TourGuideActivity) app.current();
        assertTrue(app.texts().contains("Rose Garden"));
        assertTrue(app.texts().contains("1/2"));

        // The bar drives the player: play, pause, and a drag to the middle seeks to 2 s.
        app.click("btn_play_pause");
        assertTrue(tour.isPlaying());
        app.click("btn_play_pause");
        assertFalse(tour.isPlaying());
        SeekBar bar = (SeekBar) app.find("audio_progress");
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        app.idle(100);
        assertEquals(2000, tour.getCurrentPosition());

        // The only station with audio is finished when its audio ends: then the review is asked.
        assertNull(app.find(tour.getString(R.string.dialog_title_app_review)));
        app.click("btn_play_pause");
        app.idle(2500);
        assertNotNull(app.find(tour.getString(R.string.dialog_title_app_review)));
        app.click(tour.getString(R.string.later));

        // The last page is a local web page without audio; reaching it finishes the tour.
        app.swipe();
        assertEquals(1, ((ViewPager) tour.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, tour.findViewById(R.id.player_bar).getVisibility());
        assertNotNull(app.find(tour.getString(R.string.dialog_title_app_review)));
    }
}
