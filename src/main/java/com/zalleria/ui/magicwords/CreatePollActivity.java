/*
 * Builds a poll from a question field, a multi-select switch and a growing list of choice fields,
 * and returns it to the calling activity as intent extras. Each text change in the question or a
 * choice runs reinitChoices, which keeps one empty choice field at the end and recomputes
 * onlyEmptyPollChoices. It then invalidates the options menu so onPrepareOptionsMenu can enable or
 * dim the done item. Only the done item writes a result, but every menu selection hides the
 * keyboard and finishes.
 */
package com.zalleria.ui.magicwords;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

import java.util.ArrayList;

public class CreatePollActivity extends BaseProximityActionBarActivity {

    /**
     * Caps the number of choice fields at the 26 letters getCharForNumber can produce, so the
     * hints run from A to Z.
     */
    public static final int MAX_CHOICES_COUNT = 26;
    private Switch multiSelectSwitch;
    private EditText questionEditText;
    private LinearLayout pollContainer;
    /**
     * Editors in the order their rows were added; reinitChoices picks hint letters by this order
     * and the done item builds the answer list in it.
     */
    private ArrayList<EditText> pollChoices = new ArrayList<>();
    /**
     * True when every choice is blank after trimming; written by reinitChoices and read by
     * refreshDoneMenuItem.
     */
    private boolean onlyEmptyPollChoices = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.XBackIcon, true);
        setContentView(R.layout.poll);

        pollContainer = (LinearLayout) findViewById(R.id.polls_container);
        questionEditText = (EditText) findViewById(R.id.poll_question);
        multiSelectSwitch = (Switch) findViewById(R.id.poll_multi_select);

        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.poll_create));
        }
        initQuestionUI();
        initDefaultChoice();
    }

    private void initQuestionUI() {
        questionEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reinitChoices();
                // Makes the system call onPrepareOptionsMenu again so the done item reflects the
                // new text.
                invalidateOptionsMenu();
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initDefaultChoice() {
        addChoice();
        // Gives the first field its hint and sets the empty flag; that field is empty, so no
        // second field is added.
        reinitChoices();
    }

    private void addChoice() {
        final LinearLayout pollChoice = (LinearLayout) getLayoutInflater().inflate(R.layout.poll_choice, null, false);
        EditText pollChoiceEditText = (EditText) pollChoice.findViewById(R.id.poll_choice_value);
        pollChoiceEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reinitChoices();
                invalidateOptionsMenu();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        pollContainer.addView(pollChoice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.line_height)));
        pollChoices.add(pollChoiceEditText);
    }

    /**
     * Keeps exactly one trailing blank field to type into, until MAX_CHOICES_COUNT fields exist;
     * at that point it adds no field but still refreshes hints and the empty flag.
     */
    private void reinitChoices() {
        // Set when no new field is needed: the cap is reached or some field has zero length.
        // Length is checked without trimming, so a field holding only spaces counts as filled here
        // but as blank in the loop below.
        boolean finded = false;
        if (pollChoices.size() >= MAX_CHOICES_COUNT) {
            finded = true;
        }

        for (EditText choiceEditText : pollChoices) {
            if (choiceEditText.length() == 0) {
                finded = true;
                break;
            }
        }

        // Example: with one field holding "x", no empty field is found and the size 1 is under 26,
        // so a second field is added; the loop below then clears the empty flag for "x" and gives
        // the new field the hint for B.
        if (!finded) {
            addChoice();
        }

        int i = 0;
        onlyEmptyPollChoices = true;
        for (EditText choiceEditText : pollChoices) {
            if (choiceEditText.getText().toString().trim().length() == 0) {
                // Only blank fields get a hint; i + 1 turns index 0 into 1, which getCharForNumber
                // maps to A.
                choiceEditText.setHint(getString(R.string.choice_letter, getCharForNumber(i + 1)));
            } else {
                onlyEmptyPollChoices = false;
            }
            i++;
        }
    }

    private void refreshDoneMenuItem(MenuItem doneMenuItem) {
        // Done is allowed only when the question and at least one choice are non-blank after
        // trimming.
        boolean fragmentEditOkButtonEnabled = !onlyEmptyPollChoices && questionEditText.getText().toString().trim().length() > 0;
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(fragmentEditOkButtonEnabled);
            doneMenuItem.getIcon().setAlpha(fragmentEditOkButtonEnabled ? 255 : 127);
        }
    }

    private String getCharForNumber(int i) {
        // Maps 1 to A through 26 to Z by offset from 'A'; other values give null.
        return i > 0 && i < 27 ? String.valueOf((char) (i + 'A' - 1)) : null;
    }


    @Override
    public String getScreenName() {
        return "Poll View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_continue:

                String question = questionEditText.getText().toString().trim();
                int multi = multiSelectSwitch.isChecked() ? 1 : 0;
                ArrayList<String> answers = new ArrayList<>();
                for (EditText pollChoice : pollChoices) {
                    String str = pollChoice.getText().toString().trim();
                    // Blank choices, including the trailing empty field, are dropped, so answers
                    // keeps only typed choices in field order.
                    if (str.length() > 0) {
                        answers.add(str);
                    }
                }

                Intent data = new Intent();
                data.putExtra("question", question);
                // A fixed 12 * 60 * 60, which is 43200; nothing on this screen changes it.
                data.putExtra("duration", 12 * 60 * 60);
                data.putExtra("answers", answers);
                data.putExtra("multi", multi);
                setResult(RESULT_OK, data);
                break;
        }
        // Reached for every menu item, including home; when no result was set, the caller gets the
        // default canceled result.
        hideKeyboard();
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.okmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem doneMenuItem = menu.findItem(R.id.action_continue);
        refreshDoneMenuItem(doneMenuItem);

        return true;
    }

    private void hideKeyboard() {
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getCurrentFocus().getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
}
