/*
 * Shows a grid of the fixed team colors and returns the one the user picks. initUI builds rows of
 * five circle cells and records each cell in colorsContainers under its hex string. chooseColor
 * moves a check mark to the cell of a given color and updates currentColor. A tap on a circle, or
 * the home button, ends the screen with RESULT_OK and currentColor under COLOR_RESULT.
 * getRandomTeamColor gives other code a random entry from the same palette.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;

import java.util.HashMap;
import java.util.Random;

public class ColorChooserActivity extends BaseProximityActionBarActivity {

    public static final String INITIAL_COLOR = "INITIAL_COLOR";
    public static final String COLOR_RESULT = "COLOR_RESULT";
    /**
     * There are 40 entries, so at five per row the grid forms eight full rows.
     */
    public static final String[] TEAM_COLORS = {"#833706", "#CE6902", "#F8900C", "#FCAF10", "#FDCE42",
            "#A70A0A", "#F00E0B", "#FF573D", "#FF7E5E", "#FAA089",
            "#9E014E", "#D90759", "#F4396A", "#FF659A", "#FF90B2",
            "#3200B9", "#550FE9", "#703DFF", "#785FFF", "#A392FF",
            "#004297", "#0868C8", "#0A82EC", "#52ADF8", "#78BBF8",
            "#0A5564", "#0D6F83", "#0495B3", "#14B0D1", "#3CCEED",
            "#1A854F", "#1CA963", "#34CB7F", "#56D394", "#8AE6B8",
            "#128D71", "#18AE8C", "#19CFA6", "#6BE0C5", "#99EFDC"
    };

    /**
     * Used as the number of cells in each horizontal row.
     */
    public static final int COLORS_COUNT_IN_COLUMN = 5;
    private int commonWidthHeight;
    private LinearLayout root;
    /**
     * Keys are the exact palette strings, so lookups are case sensitive. A color passed in
     * different letter case finds no cell and gets no mark.
     */
    private HashMap<String, FrameLayout> colorsContainers = new HashMap<>();
    private String currentColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_chooser);

        // This can be null or a color outside the palette. It is still kept and returned if the
        // user leaves through home without tapping a circle.
        currentColor = getIntent().getStringExtra(INITIAL_COLOR);

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.super_group_color_title);

            if (currentColor != null) {
                TeamsHelper.initChannelTheme(this, Color.parseColor(currentColor));
            }
        }

        initUI();
        chooseColor(currentColor);
    }

    private void initUI() {
        root = (LinearLayout) findViewById(R.id.root);

        int padding = (int) getResources().getDimension(R.dimen.color_circle_padding);

        // Splits the screen width into five square cells, each with a right margin of padding, and
        // leaves one padding at the left. With a width of 1080 px and a padding of 20 px: (1080 −
        // 20) / 5 − 20 = 192, and 5 × (192 + 20) + 20 = 1080. Integer division drops any
        // remainder.
        commonWidthHeight = (ViewUtils.getScreenWidth(this) - padding) / COLORS_COUNT_IN_COLUMN - padding;

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout colorContainer = null;

        for (int i = 0; i < TEAM_COLORS.length; i++) {
            // A null container means the previous row was filled and attached, so a new horizontal
            // row starts here.
            if (colorContainer == null) {
                colorContainer = new LinearLayout(this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                params.weight = 1;
                colorContainer.setLayoutParams(params);
                colorContainer.setOrientation(LinearLayout.HORIZONTAL);
            }

            FrameLayout colorWithMark = new FrameLayout(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(commonWidthHeight, commonWidthHeight);
            layoutParams.topMargin = padding;
            layoutParams.rightMargin = padding;
            colorWithMark.setLayoutParams(layoutParams);

            ImageView imageView = (ImageView) inflater.inflate(R.layout.color_circle, null);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageParams);
            // The click handler reads the color back from the tapped view's tag.
            imageView.setTag(TEAM_COLORS[i]);

            imageView.setColorFilter(Color.parseColor(TEAM_COLORS[i]));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking and finishing happen in one tap. The result is read from
                    // currentColor, which chooseColor has just set.
                    chooseColor((String) view.getTag());
                    finishWithNewColor(currentColor);
                }
            });

            colorWithMark.addView(imageView);
            colorContainer.addView(colorWithMark);
            // The map keeps the outer FrameLayout, not the circle, because the check mark is added
            // as that frame's second child.
            colorsContainers.put(TEAM_COLORS[i], colorWithMark);

            // Only full rows are attached to root, and the 40 entries fill every row.
            if (colorContainer.getChildCount() == COLORS_COUNT_IN_COLUMN) {
                root.addView(colorContainer);
                colorContainer = null;
            }
        }
    }

    /**
     * Only palette colors change the selection. Index 0 of each cell is the circle; the mark at
     * index 1 is removed from every cell and added to the chosen one.
     */
    private void chooseColor(String color) {
        FrameLayout colorContainer = colorsContainers.get(color);

        // A color that is not in the palette leaves both the marks and currentColor unchanged.
        if(colorContainer != null) {
            for (FrameLayout container : colorsContainers.values()) {
                if (container.getChildCount() > 1)
                    container.removeViewAt(1);
            }

            ImageView mark = new ImageView(this);
            mark.setImageResource(R.drawable.ic_done);
            colorContainer.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            currentColor = color;
        }
    }

    public static String getRandomTeamColor() {
        // Seeding with the current time means calls made within the same millisecond return the
        // same color.
        Random random = new Random(System.currentTimeMillis());
        int pos = random.nextInt(TEAM_COLORS.length);

        return TEAM_COLORS[pos];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithNewColor(currentColor);
                break;
        }

        return true;
    }

    /**
     * Always finishes with RESULT_OK, even when newColor is null, for example when home is pressed
     * with no initial color and no pick.
     */
    public void finishWithNewColor(String newColor) {
        Intent data = new Intent();
        data.putExtra(COLOR_RESULT, newColor);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public String getScreenName() {
        return "Color Chooser View";
    }
}
