/*
 * Plays a looping slideshow of explainer images in a ViewPager that the user cannot swipe,
 * advancing it from a Timer and closing on the got-it button. A TimerTask on the timer's
 * background thread posts each page change to the UI thread, and a scroller set by reflection
 * fixes the length of each scroll animation. The exits through finish and onDestroy cancel the
 * timer. finish also records that the explainer was seen and returns the incoming contact id as
 * the result.
 */
package com.zalleria.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.FixedSpeedScroller;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TeamsExplainerActivity extends BaseProximityActionBarActivity {

  public static final String CONTACT_ID = "CONTACT_ID";
  public static final String IS_TEAM_EXPLAINER_VIEWED = "isTeamExplainerViewed";
  /**
   * Milliseconds between page changes, and the delay before the first change.
   */
  private static final int SCREEN_NORMAL_CHANGE_TIME = 2500;
  private static final int SCREEN_INITIAL_CHANGE_TIME = 800;
  /**
   * Duration in milliseconds of each page-scroll animation.
   */
  private static final int SWIPE_ANIM_DELAY = 300;
  private Timer timer;
  /**
   * Three images repeated three times, giving nine pages.
   */
  private int[] screens = {
      R.drawable.te_screen_1,
      R.drawable.te_screen_2,
      R.drawable.te_screen_3,
      R.drawable.te_screen_1,
      R.drawable.te_screen_2,
      R.drawable.te_screen_3,
      R.drawable.te_screen_1,
      R.drawable.te_screen_2,
      R.drawable.te_screen_3
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.teams_explainer_activity);

    showTeamsExplainer();
    AnalyticsUtils.track("Viewed Super Group Explainer View");
  }

  private void showTeamsExplainer() {
    final ViewPager screenViewPager = (ViewPager) findViewById(R.id.te_pager);
    CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(this);
    screenViewPager.setAdapter(pagerAdapter);
    // Posted so it runs after layout, when the first page's image already has a measured width.
    screenViewPager.post(new Runnable() {
      @Override
      public void run() {
        fixInnerScreensSize(screenViewPager);
      }
    });

    disableTouchSwipes(screenViewPager);
    setCustomSwitchSpeed(screenViewPager, SWIPE_ANIM_DELAY);

    timer = new Timer();
    final TimerTask timerTask = new TimerTask() {
      // Tick counter kept across runs; only the runnable posted to the UI thread reads and changes
      // it.
      int currentIndex = 0;

      @Override
      public void run() {
        screenViewPager.post(new Runnable() {
          @Override
          public void run() {
            // Pre-increments, then wraps by the page count of nine. Ticks give pages 1 to 8, then
            // 9 % 9 = 0, where setCurrentItem jumps back to the first page without animating.
            int index = (++currentIndex % screenViewPager.getAdapter().getCount());
            screenViewPager.setCurrentItem(index, index != 0);
          }
        });
      }
    };
    // Fixed-rate schedule: the first change comes 800 ms from now, then one every 2500 ms.
    timer.scheduleAtFixedRate(timerTask, new Date(System.currentTimeMillis() + SCREEN_INITIAL_CHANGE_TIME), SCREEN_NORMAL_CHANGE_TIME);
    TextView gotItButton = (TextView) findViewById(R.id.te_got_it_button);
    gotItButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (timer != null) {
          timer.cancel();
          timer = null;
        }

        finish();
      }
    });
  }

  private void fixInnerScreensSize(ViewPager screenViewPager) {
    // Needs page 0 to be present as child 0; the width of its image view becomes the pager's
    // width.
    View innerScreen = screenViewPager.getChildAt(0).findViewById(R.id.imageView);
    int width = innerScreen.getWidth();
    // New FrameLayout parameters replace the pager's own, keeping full height and centering it
    // horizontally at the bottom.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    screenViewPager.setLayoutParams(layoutParams);
  }

  private void disableTouchSwipes(ViewPager screenViewPager) {
    screenViewPager.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consuming every touch stops manual swiping, so the timer is the only thing that changes
        // pages.
        return true;
      }
    });
  }

  private void setCustomSwitchSpeed(ViewPager screenViewPager, int time) {
    try {
      Field mScroller;
      // Replaces ViewPager's private mScroller field by reflection so page changes use the fixed
      // duration. If the field is missing or cannot be set, the exception is swallowed and the
      // default scroll speed stays.
      mScroller = ViewPager.class.getDeclaredField("mScroller");
      mScroller.setAccessible(true);
      FixedSpeedScroller scroller =
          new FixedSpeedScroller(screenViewPager.getContext(), new DecelerateInterpolator());
      scroller.setFixedDuration(time);
      mScroller.set(screenViewPager, scroller);
    } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}

  }

  @Override
  public void finish() {
    // stop the slideshow when leaving by any route, not only the button
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    markTeamExplainerPreferenceAsViewed();
    Intent returnData = new Intent();
    // Passes back the CONTACT_ID extra this screen was started with, or 0 if it was absent.
    returnData.putExtra(CONTACT_ID, getIntent().getIntExtra(CONTACT_ID, 0));
    setResult(RESULT_OK, returnData);
    super.finish();
  }

  public void markTeamExplainerPreferenceAsViewed() {
    PreferenceUtils.setBooleanPreference(getApplicationContext(), IS_TEAM_EXPLAINER_VIEWED, true);
  }

  @Override
  protected void onDestroy() {
    // Covers destruction without finish being called. The null check makes a repeat cancel
    // harmless.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    super.onDestroy();
  }

  @Override
  public String getScreenName() {
    return "Super Group Explainer View";
  }

  private class CustomPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    public CustomPagerAdapter(Context context) {
      this.context = context;
      layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return screens.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page is its own key, so the object is the view returned by instantiateItem. The cast
      // requires the root of pager_item to be a LinearLayout.
      return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Inflated without attaching, then added to the container explicitly, as PagerAdapter
      // expects from instantiateItem.
      View itemView = layoutInflater.inflate(R.layout.pager_item, container, false);

      ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
      imageView.setImageResource(screens[position]);

      container.addView(itemView);

      return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((LinearLayout) object);
    }


  }
}
