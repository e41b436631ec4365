/*
 * Lets the user set a codename and a PIN for a nearby group and returns both to the caller.
 * onCreate prefills the codename from the CUSTOM_CODENAME extra, or from the user's first name,
 * and fills the PIN with a random zero-padded four-digit number. One TextWatcher shared by both
 * fields invalidates the menu on every edit, so refreshContinueMenuItem enables continue only when
 * the trimmed codename is non-empty and the trimmed PIN is exactly four characters long. Continue
 * puts both field texts under CODENAME and PIN with RESULT_OK; home finishes without calling
 * setResult.
 */
package com.zalleria.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AnalyticsUtils;

import java.util.Arrays;
import java.util.Random;

public class CreateNearbyGroupActivity extends BaseProximityActionBarActivity {
    /**
     * Result extra keys for the chosen codename and PIN.
     */
    public static final String CODENAME = "codename";
    public static final String PIN = "pin";
    /**
     * Optional launch extras: a preset codename and a toolbar title that replaces the default
     * share_group string.
     */
    public static final String CUSTOM_CODENAME = "custom_codename";
    public static final String CUSTOM_TITLE = "custom_title";

    private EditText codenameEditText;
    private EditText pinEditText;
    private String customTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window resize when the soft keyboard opens, instead of letting the keyboard
        // cover part of the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.publishgroup);

        codenameEditText = (EditText) findViewById(R.id.codename);

        String codename = getIntent().getStringExtra(CUSTOM_CODENAME);
        // Fallback when no preset is passed: a first name of "X" gives "X's Group".
        if (codename==null)
            codename = MyInfo.getFirstName()+"'s Group";
        codenameEditText.setText(codename);
        // Puts the cursor at the end of the prefilled text, so typing appends to it.
        codenameEditText.setSelection(codenameEditText.length());

        pinEditText = (EditText) findViewById(R.id.pin);
        // Starts with a valid four-digit PIN, so continue is enabled as soon as the codename is
        // non-empty.
        pinEditText.setText(generateRandomPIN());

        TextWatcher textWatcher = new TextWatcher() {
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
        };
        // The same watcher instance serves both fields, because each one only needs to trigger a
        // menu refresh.
        codenameEditText.addTextChangedListener(textWatcher);
        pinEditText.addTextChangedListener(textWatcher);

        removeToolbarElevation();

        customTitle = getIntent().getStringExtra(CUSTOM_TITLE);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(customTitle!=null?customTitle:getResources().getString(R.string.share_group));
        }

        AnalyticsUtils.track("Viewed Nearby Group Setup View Screen");
    }

    @Override
    public String getScreenName() {
        return "Publish Nearby Group";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem doneMenuItem = menu.findItem(R.id.action_continue);

        refreshContinueMenuItem(doneMenuItem);

        return true;
    }

    private void refreshContinueMenuItem(MenuItem doneMenuItem) {
        // Leaves the item unchanged if the menu item or either field is not available yet.
        if (doneMenuItem==null || codenameEditText==null || pinEditText==null)
            return;

        String codename = codenameEditText.getText().toString().trim();
        String pin = pinEditText.getText().toString().trim();

        // Examples: a PIN of "12 " trims to "12", length 2, and is disabled; "0042" is enabled.
        // The check counts characters, not digits.
        if (codename.length()==0 || pin.length()!=4) {
            doneMenuItem.getIcon().setAlpha(127);
            doneMenuItem.setEnabled(false);
        }
        else {
            doneMenuItem.getIcon().setAlpha(255);
            doneMenuItem.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_continue:
                String codename = codenameEditText.getText().toString();
                String pin = pinEditText.getText().toString();
                Intent intent = new Intent();
                intent.putExtra(CODENAME, codename);
                intent.putExtra(PIN, pin);

                setResult(RESULT_OK, intent);

                // The keyboard is hidden before finish() runs, while isFinishing() is still false;
                // hideKeyboard skips its work once the activity is finishing.
                hideKeyboard();
                finish();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                // Items this screen does not handle go to the superclass, whose result is
                // returned.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * nextInt(10000) gives 0 to 9999, and Integer.toString drops leading zeros, so short values
     * are left-padded. For example, 42 gives "42", which becomes a 2-char zero array plus "42", so
     * "0042". The result is always four characters long.
     */
    private String generateRandomPIN() {
        Random random = new Random();
        int pinNumber = random.nextInt(10000);
        String pinText = Integer.toString(pinNumber);

        if (pinText.length()<4) {
            char[] zero = new char[4-pinText.length()];
            Arrays.fill(zero, '0');
            pinText = new String(zero)+pinText;
        }

        return pinText;
    }

    /**
     * Hides the soft keyboard only while the input method is active, the activity is not
     * finishing, and some view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isActive() && !isFinishing()) {
            View view = getCurrentFocus();
            if (view!=null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
