/*
 * Creates a super group in two steps: first it collects a name, an optional description and a
 * color, then it opens ContactSelectionActivity to pick members and returns everything to its
 * caller. The color field starts as a random team color and is replaced when ColorChooserActivity
 * returns one; updateTeamColor applies it to the swatch and to the screen theme. Name edits
 * invalidate the menu, so continue is enabled only while the trimmed name is non-empty.
 * onActivityResult dispatches on request code: a contacts result builds the final Intent and
 * finishes, and a color result updates the color. Non-empty name and description are sent to
 * analytics on continue or home.
 */
package com.zalleria.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;

public class CreateTeamActivity extends BaseProximityActionBarActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int MULTIPLE_CONTACTS_SELECTED_RESULT = 1;
    public static final int TEAM_COLOR_RESULT = 2;

    private EditText nameEditText;
    private EditText descriptionEditText;
    private ImageView colorView;
    private LinearLayout colorContainer;

    /**
     * Result extra keys: name, color string, description (null when left empty) and the selected
     * contact ids.
     */
    public static final String CONTACT_IDS_EXTRA = "team_ids";
    public static final String NAME_EXTRA = "team_name";
    public static final String COLOR_EXTRA = "team_color";
    public static final String DESCRIPTION_EXTRA = "team_description";

    private String lastNameValue;
    private String lastDescriptionValue;

    /**
     * Assigned when the instance is constructed, before onCreate runs; updateTeamColor parses it
     * with Color.parseColor, so it must be a valid color string.
     */
    private String color = ColorChooserActivity.getRandomTeamColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_team);

        removeToolbarElevation();

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.create_a_super_group));
        }

        init();

        AnalyticsUtils.track("Viewed Create a Super Group Screen");
    }

    private void init() {
        nameEditText = (EditText) findViewById(R.id.team_name);
        descriptionEditText = (EditText) findViewById(R.id.team_description);
        colorView = (ImageView) findViewById(R.id.team_color);
        // Must come after colorView is bound, because updateTeamColor calls setColorFilter on it.
        updateTeamColor(color);

        // Keeps the swatch from taking taps itself; color picking is driven by colorContainer's
        // listener.
        colorView.setClickable(false);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        colorContainer = (LinearLayout) findViewById(R.id.team_color_container);
        colorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateTeamActivity.this, ColorChooserActivity.class);
                // Passes the current color, so the chooser opens on it; the reply comes back under
                // TEAM_COLOR_RESULT.
                intent.putExtra("INITIAL_COLOR", color);
                startActivityForResult(intent, TEAM_COLOR_RESULT);
            }
        });
    }

    /**
     * Parses the color string once and uses the int both to tint the swatch and to theme the
     * screen.
     */
    private void updateTeamColor(String color) {
        int colorInt = Color.parseColor(color);
        colorView.setColorFilter(colorInt);
        TeamsHelper.initChannelTheme(this, colorInt);
    }

    /**
     * Same rule as the other create screens: enabled only for a non-empty trimmed name, with the
     * icon dimmed to 127 alpha when disabled.
     */
    private void refreshDoneMenuItem(MenuItem doneMenuItem) {
        boolean enableContinueOption = !nameEditText.getText().toString().trim().isEmpty();

        doneMenuItem.setEnabled(enableContinueOption);
        doneMenuItem.getIcon().setAlpha(enableContinueOption ? 255 : 127);
    }

    @Override
    public String getScreenName() {
        return "Create Super Group View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_continue:
                // Logs analytics before leaving, whether the user continues or goes back.
                trackNameAndDescriptionInAnalytics();
                intent = new Intent(this, ContactSelectionActivity.class);
                intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_CREATE_TEAM);
                intent.putExtra("theme_color", color);
                intent.putExtra("skip_button", true);
                // This activity stays open; it finishes only after the contact picker returns
                // RESULT_OK with data.
                startActivityForResult(intent, MULTIPLE_CONTACTS_SELECTED_RESULT);
                hideKeyboard();
                break;

            case android.R.id.home:
                trackNameAndDescriptionInAnalytics();
                hideKeyboard();
                finish();
                break;

            default:

                break;
        }

        // Returns true for every item, so the superclass never sees unmatched ones.
        return true;
    }

    /**
     * Sends the raw, untrimmed text, and only for fields with at least one character.
     */
    private void trackNameAndDescriptionInAnalytics() {
        if (nameEditText.length() > 0)
            AnalyticsUtils.track("Enter Super Group Name", "teamName", nameEditText.getText().toString());
        if (descriptionEditText.length() > 0)
            AnalyticsUtils.track("Enter Super Group Description", "teamDescription", descriptionEditText.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or data-less reply is ignored, so backing out of the contact picker leaves
        // this form as it was.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case MULTIPLE_CONTACTS_SELECTED_RESULT:
                    String name = nameEditText.getText().toString().trim();
                    // Null only for an empty field; a whitespace-only description such as "  " has
                    // length 2 and is returned as "".
                    String description = null;
                    if (descriptionEditText.length() != 0)
                        description = descriptionEditText.getText().toString().trim();
                    // May be null if the picker omitted "ids"; it is passed through to the caller
                    // unchanged.
                    ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");

                    Intent intent = new Intent();
                    intent.putExtra(NAME_EXTRA, name);
                    intent.putExtra(COLOR_EXTRA, color);
                    intent.putExtra(DESCRIPTION_EXTRA, description);
                    intent.putIntegerArrayListExtra(CONTACT_IDS_EXTRA, ids);
                    setResult(RESULT_OK, intent);

                    finish();
                    break;

                case TEAM_COLOR_RESULT:
                    // A reply without COLOR_RESULT keeps the previous color and logs no analytics.
                    String newColor = data.getStringExtra("COLOR_RESULT");
                    if (newColor != null) {
                        color = newColor;
                        updateTeamColor(color);

                        AnalyticsUtils.track("Set Super Group Color", "teamColor", color);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem doneMenuItem = menu.findItem(R.id.action_continue);

        refreshDoneMenuItem(doneMenuItem);

        return true;
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getCurrentFocus().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

}
