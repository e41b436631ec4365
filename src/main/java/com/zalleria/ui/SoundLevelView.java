/*
 * Draws a recording indicator: a row of seven bars whose colors follow a microphone level, plus a
 * title, a mic icon and a cancel icon. Every constructor inflates the same layout into this view
 * and caches its children in init, so the other methods rely on init having run. Callers push
 * levels through setMicLevelValue and switch between the two cancel states with
 * showReleaseToCancel and hideReleaseToCancel.
 */
package com.zalleria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;

public class SoundLevelView extends LinearLayout {
    private View soundItem1, soundItem2, soundItem3, soundItem4, soundItem5, soundItem6, soundItem7;
    private ImageView micIcon;
    private TextView soundStateTitle;
    private LinearLayout soundLevelsContainer;
    private ImageView soundCloseIcon;
    /**
     * The last level taken as a jump. It starts at 0, so a first level above 10 is only recorded
     * and draws nothing.
     */
    private int previousMicLevel;

    public SoundLevelView(Context context) {
        super(context);
        init();
    }

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's children directly, so the lookups
        // below search this view's own subtree.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.soundlevel, this);
        soundItem1 = v.findViewById(R.id.sounditem1);
        soundItem2 = v.findViewById(R.id.sounditem2);
        soundItem3 = v.findViewById(R.id.sounditem3);
        soundItem4 = v.findViewById(R.id.sounditem4);
        soundItem5 = v.findViewById(R.id.sounditem5);
        soundItem6 = v.findViewById(R.id.sounditem6);
        soundItem7 = v.findViewById(R.id.sounditem7);

        soundStateTitle = (TextView)v.findViewById(R.id.sound_state_title);
        micIcon = (ImageView)v.findViewById(R.id.sound_mic_big);
        soundLevelsContainer = (LinearLayout) v.findViewById(R.id.sound_levels);
        soundCloseIcon = (ImageView) v.findViewById(R.id.sound_cancel_icon);

        // Every bar starts in the normal color before any level arrives.
        resetValue();

    }

    /**
     * Paints all seven bars in the normal color. setMicLevelValue calls this first so that bars
     * lit by an earlier, higher level go dark.
     */
    private void resetValue() {
        soundItem1.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem2.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem3.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem4.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem5.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem6.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));
        soundItem7.setBackgroundColor(getResources().getColor(
                R.color.sound_level_item_normal));

    }

    /**
     * A level more than 10 away from previousMicLevel is only stored, and the bars stay as they
     * were. A nearer level redraws the bars but does not update previousMicLevel. Thresholds are
     * strict: bar 1 lights above 10, bar 2 above 30, then one more bar for each 10 up to bar 7
     * above 80. For example, with a previous level of 45, a level of 48 lights bars 1 to 3. A
     * level of 60 becomes the new reference and causes no redraw.
     */
    public void setMicLevelValue(int level) {
        // Create a jitter handler while record audio.
        if(Math.abs(level - previousMicLevel) > 10) {
            previousMicLevel = level;
        }
        else {
            resetValue();
            if (level > 10) {
                soundItem1.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }
            if (level > 30) {
                soundItem2.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }
            if (level > 40) {
                soundItem3.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }
            if (level > 50) {
                soundItem4.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }
            if (level > 60) {
                soundItem5.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }

            if (level > 70) {
                soundItem6.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }

            if (level > 80) {
                soundItem7.setBackgroundColor(getResources().getColor(
                        R.color.sound_level_item_active));
            }
        }

    }

    /**
     * The mic icon and bars become INVISIBLE rather than GONE, so they keep their space and the
     * layout does not shift.
     */
    public void showReleaseToCancel()
    {
        soundStateTitle.setText(R.string.release_to_cancel);
        soundCloseIcon.setVisibility(VISIBLE);
        micIcon.setVisibility(INVISIBLE);
        soundLevelsContainer.setVisibility(INVISIBLE);
    }

    /**
     * The cancel icon becomes GONE rather than INVISIBLE, so it gives up its space in this state.
     */
    public void hideReleaseToCancel()
    {
        soundStateTitle.setText(R.string.slide_up_to_cancel);
        soundCloseIcon.setVisibility(GONE);
        micIcon.setVisibility(VISIBLE);
        soundLevelsContainer.setVisibility(VISIBLE);
    }
}
