/*
 * Shows a team's scoreboard for a game. onCreate reads the game and team values that the static
 * getIntent packed into the launch intent, loads the scoreboard URL from the game manager into a
 * web view fragment, and fills in the team name, score and timer. onResume calls updateTimerText
 * once, and while a timed team is still playing it calls it again every second on the main thread
 * until onPause disposes the subscription. A share menu item, shown only when the build flag
 * allows, sends a separate share URL as plain text.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ScoreboardActivity extends BaseNavUpActivity {
  /**
   * Extra keys shared by getIntent and the reads in onCreate and updateTimerText; start and finish
   * times are read as milliseconds, duration and time penalty as seconds.
   */
  private static final String EXTRA_GAME_CODE = "extra_game_code";
  private static final String EXTRA_GAME_NAME = "extra_game_name";
  private static final String EXTRA_GAME_LOCALE = "extra_game_locale";
  private static final String EXTRA_GAME_USE_TIMER = "extra_game_use_timer";
  private static final String EXTRA_GAME_FINISHED_TIME = "extra_game_finished_time";
  private static final String EXTRA_TEAM_ID = "extra_team_id";
  private static final String EXTRA_TEAM_SCORE = "extra_team_score";
  private static final String EXTRA_TEAM_NAME = "extra_team_name";
  private static final String EXTRA_TEAM_START_TIME = "extra_team_start_time";
  private static final String EXTRA_TEAM_DURATION = "extra_team_duration";
  private static final String EXTRA_TEAM_TIME_PENALTY = "extra_team_time_penalty";

  /**
   * Kept so onDestroy can remove the same fragment that onCreate added.
   */
  private SimpleWebViewFragment mFragment;
  private TextView mTimerText;
  /**
   * Non-null only while the once-a-second update runs; reset in onPause so a later onResume never
   * stacks a second subscription.
   */
  private Disposable mTimer;

  /**
   * Static and reused by getDurationText, emptied before each use; every call shown comes from the
   * main thread, so no two threads use it at once.
   */
  private static StringBuilder sBuilder = new StringBuilder();

  /**
   * Static overload, separate from the no-argument getIntent() the activity reads its extras from;
   * team must be non-null, since each of its fields is copied into the extras here.
   */
  public static Intent getIntent(Context context, String code, String name, String currentLocale, boolean useTimer, long gameFinishedTime, Team team) {
    Intent out = new Intent(context, ScoreboardActivity.class);
    out.putExtra(EXTRA_GAME_CODE, code);
    out.putExtra(EXTRA_GAME_NAME, name);
    out.putExtra(EXTRA_GAME_LOCALE, currentLocale);
    out.putExtra(EXTRA_GAME_USE_TIMER, useTimer);
    out.putExtra(EXTRA_GAME_FINISHED_TIME, gameFinishedTime);
    out.putExtra(EXTRA_TEAM_ID, team.getId());
    out.putExtra(EXTRA_TEAM_NAME, team.getName());
    out.putExtra(EXTRA_TEAM_SCORE, team.getScore());
    out.putExtra(EXTRA_TEAM_START_TIME, team.getStartTime());
    out.putExtra(EXTRA_TEAM_DURATION, team.getDuration());
    out.putExtra(EXTRA_TEAM_TIME_PENALTY, team.getTimePenalty());
    return out;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);
    String teamId = getIntent().getStringExtra(EXTRA_TEAM_ID);
    String name = getIntent().getStringExtra(EXTRA_GAME_NAME);
    setContentView(R.layout.activity_scoreboard);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    String currentLocale = getIntent().getStringExtra(EXTRA_GAME_LOCALE);
    // Two URLs for the same game, team and locale: the first is loaded in the web view and the
    // second is what the share action sends, final so the listener can capture it.
    String url = LfyMaster.getInstance().getGameManager().getScoreboardUrl(gameCode, teamId, currentLocale);
    final String shareUrl = LfyMaster.getInstance().getGameManager().getScoreboardShareUrl(gameCode, teamId, currentLocale);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
          final Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
          startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
          return true;
        }
        return false;
      }
    });

    setTitle(name);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mFragment = SimpleWebViewFragment.newInstance(url, false, 0);
    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
    ((TextView) findViewById(R.id.team_name)).setText(getIntent().getStringExtra(EXTRA_TEAM_NAME));
    ((TextView) findViewById(R.id.team_score)).setText(String.valueOf(getIntent().getIntExtra(EXTRA_TEAM_SCORE, 0)));
    mTimerText = findViewById(R.id.team_timer);
    // Games without a timer hide both the value and its label; updateTimerText then returns false
    // at once, so no ticking starts.
    if (!useTimer()) {
      mTimerText.setVisibility(View.GONE);
      findViewById(R.id.team_timer_title).setVisibility(View.GONE);
    }

    if (GuideApp.sIsDarkNavBar) {
      ((TextView) findViewById(R.id.team_name_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_score_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_timer_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_name)).setTextColor(Color.WHITE);
      ((TextView) findViewById(R.id.team_score)).setTextColor(Color.WHITE);
      mTimerText.setTextColor(Color.WHITE);
    }

    if (StringUtils.containsAny("sampleflavor", "partnerone", "partnertwo")) {
      findViewById(R.id.unused_wrapper).setVisibility(View.GONE);
    }
  }

  private boolean useTimer() {
    return getIntent().getBooleanExtra(EXTRA_GAME_USE_TIMER, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fills the text once right away so it is correct before the first tick; the interval starts
    // only when the team is still on the clock.
    if(updateTimerText()){
      mTimer = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
          .subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
              // The return value is ignored here, so once started the ticking goes on until
              // onPause.
              updateTimerText();
            }
          });
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if(mTimer != null){
      // Disposing stops the interval so no tick updates the views while paused.
      mTimer.dispose();
      mTimer = null;
    }
  }

  /**
   * @return true if need to schedule update this text
   */
  private boolean updateTimerText() {
    if (!useTimer()) {
      return false;
    }
    // A non-zero duration means the team has finished, so duration plus penalty is shown fixed,
    // e.g. 600 + 30 gives 630 s, shown as "10:30".
    int duration = getIntent().getIntExtra(EXTRA_TEAM_DURATION, 0);
    if (duration != 0) {
      int timePenalty = getIntent().getIntExtra(EXTRA_TEAM_TIME_PENALTY, 0);
      mTimerText.setText(getDurationText(duration + timePenalty));
      return false;
    }
    long startTime = getIntent().getLongExtra(EXTRA_TEAM_START_TIME, 0);
    if (startTime != 0) {
      // With a start time and a finished game, the elapsed time is frozen at finish minus start,
      // in seconds.
      long gameFinishedTime = getIntent().getLongExtra(EXTRA_GAME_FINISHED_TIME, 0);
      if (gameFinishedTime != 0) {
        mTimerText.setText(getDurationText((int) ((gameFinishedTime - startTime) / 1000)));
        return false;
      }
      // Still running: elapsed time uses the server clock, e.g. start 1,000,000 ms and now
      // 1,065,000 ms give 65 s, shown as "01:05", and true asks for per-second updates.
      long currentTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
      long diff = currentTime - startTime;
      mTimerText.setText(getDurationText((int) (diff / 1000)));
      return true;
    } else {
      // The team never started, so a fixed zero time shows and no updates are scheduled.
      mTimerText.setText("00:00");
      return false;
    }
  }

  private String getDurationText(int duration) {
    sBuilder.setLength(0);
    // Hours appear only from 3600 s up: 3725 gives "01:" with 125 left, then "02:" and "05", so
    // "01:02:05", while 125 gives just "02:05".
    if (duration >= 3600) {
      sBuilder.append(String.format(Locale.US, "%02d:", (duration / 3600)));
      duration = duration % 3600;
    }
    sBuilder.append(String.format(Locale.US, "%02d:", (duration / 60)));
    duration = duration % 60;
    sBuilder.append(String.format(Locale.US, "%02d", duration));
    return sBuilder.toString();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mFragment != null) {
      try{
        // commitAllowingStateLoss because state may already be saved by now, and a plain commit
        // would then throw; any other failure is only printed.
        getSupportFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void navUpInternal() {
    navUpToParent();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.scoreboard_menu, menu);
    // The share item is hidden unless the build flag is set; returning true keeps the menu shown.
    if (!BuildConfig.SHOW_FACEBOOK_SHARE) {
      menu.findItem(R.id.action_share).setVisible(false);
    }
    return true;
  }
}
