/*
 * Collects a name and a public or private choice for a new subgroup and hands both back to the
 * launching screen as a result Intent. onCreate sets up the toolbar, binds the views in init, and
 * tints the screen when the launching Intent carries a color string. Each edit to the name
 * invalidates the options menu, so onPrepareOptionsMenu re-runs refreshDoneMenuItem, which enables
 * the continue item only while the trimmed name is non-empty. Continue returns the trimmed name
 * and the switch state with RESULT_OK; home finishes without calling setResult, so the caller sees
 * the default canceled result.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.utils.AnalyticsUtils;

public class CreateChannelActivity extends BaseProximityActionBarActivity {

    /**
     * Launch extra key; its value goes straight to Color.parseColor, so it must be a color string
     * that method accepts or onCreate throws IllegalArgumentException.
     */
    public static final String THEME_COLOR = "theme_color";
    /**
     * Result extra keys that the caller reads back after RESULT_OK.
     */
    public static final String NAME_EXTRA = "channel_name";
    public static final String PUBLIC_EXTRA = "channel_public";

    private EditText nameEditText;
    private TextView publicValue;
    private TextView publicDescription;
    private Switch isPublicSwitch;

    private String themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_channel);

        removeToolbarElevation();

        // The support action bar can be null, depending on the theme; without this guard the title
        // setup would throw.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.create_a_subgroup));
        }

        // Binds nameEditText before the menu is prepared, because refreshDoneMenuItem reads it
        // with no null check.
        init();

        // Null when the extra is absent, in which case the theme from the layout and style stays
        // unchanged.
        themeColor = getIntent().getStringExtra(THEME_COLOR);
        if (themeColor!=null)
            TeamsHelper.initChannelTheme(this, Color.parseColor(themeColor));

        AnalyticsUtils.track("Viewed Create Subgroup");
        AnalyticsUtils.track("Viewed Create a Subgroup Screen");
    }

    /**
     * Looks up the four views and attaches listeners; these fields are only valid after
     * setContentView in onCreate has run.
     */
    private void init() {
        nameEditText = (EditText) findViewById(R.id.channel_name);
        publicValue = (TextView) findViewById(R.id.channel_public_value);
        isPublicSwitch = (Switch) findViewById(R.id.channel_public);
        publicDescription = (TextView) findViewById(R.id.channel_public_description);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Asks the framework to call onPrepareOptionsMenu again, so the continue item's
                // enabled state follows every keystroke.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        isPublicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only runs when the switch is toggled; until then the label and description show
                // whatever the layout sets.
                publicValue.setText(isChecked ? R.string.subgroup_public : R.string.subgroup_private);
                publicDescription.setText(isChecked?R.string.public_subgroup_description:R.string.private_subgroup_description);
            }
        });
    }

    private void refreshDoneMenuItem(MenuItem doneMenuItem) {
        // Whitespace-only input counts as empty: "   " trims to "" and disables the item.
        boolean enableContinueOption = !nameEditText.getText().toString().trim().isEmpty();

        doneMenuItem.setEnabled(enableContinueOption);
        // Dims the icon to about half opacity (127 of 255) when disabled; this assumes the okmenu
        // item has an icon, since getIcon is not null-checked.
        doneMenuItem.getIcon().setAlpha(enableContinueOption ? 255 : 127);
    }

    @Override
    public String getScreenName() {
        return "Create Subgroup View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_continue:
                hideKeyboard();

                // Trimmed to match the enable rule, so "  Team " is returned as "Team".
                String name = nameEditText.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra(NAME_EXTRA, name);
                intent.putExtra(PUBLIC_EXTRA, isPublicSwitch.isChecked());
                setResult(RESULT_OK, intent);

                finish();
                break;

            case android.R.id.home:
                hideKeyboard();
                finish();
                break;
            default:
                break;
        }

        // Returns true for every item, including unmatched ones, so the superclass never handles
        // them.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Looks up the item that onCreateOptionsMenu inflated from okmenu; refreshDoneMenuItem
        // does not check it for null.
        MenuItem doneMenuItem = menu.findItem(R.id.action_continue);
        refreshDoneMenuItem(doneMenuItem);
        return true;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; it does nothing when no view
     * has focus.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getCurrentFocus().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

}
