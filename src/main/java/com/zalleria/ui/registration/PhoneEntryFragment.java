/*
 * Runs the registration screen where the user types a phone number and a country calling code.
 * Each edit to the number field is re-run through a libphonenumber AsYouTypeFormatter, and the
 * cursor is moved to the matching digit. The country code field picks the formatter's region and
 * the country name shown beside it. Both partial entries are written on a background handler
 * thread and restored in onStart, which also finds every view and attaches the watchers. The
 * continue button, the menu item and the keyboard's Done key all go through continuePressed, which
 * checks the number and either hands it to RegistrationActivity or shows an error dialog.
 */
package com.zalleria.ui.registration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.Phonenumber;
import com.segment.analytics.Properties;
import com.zalleria.R;
import com.zalleria.ui.adapters.CountryNameAdapter;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneEntryFragment extends BaseProximityFragment {
    /**
     * Preference keys for the unfinished entries. They are saved as the user types and read back
     * in onStart.
     */
    public final static String PARTIAL_PHONE_ENTRY = "partialPhoneEntry";
    public final static String PARTIAL_CC_ENTRY = "partialCCEntry";
    /**
     * Static, so the list of country names is built once from libphonenumber's supported regions
     * and shared by every instance of this fragment.
     */
    public static CountryNameAdapter mAdapter;
    /**
     * Passes a country name from the selection screen to this one. onStart reads it once and then
     * sets it back to null.
     */
    static String countryNameFromCountryCodeFragment;
    ProgressBar verificationProgress;
    EditText phoneEntry;
    EditText countryCodeEditText;
    TextView countryNameButton;
    View completePhoneButton;
    ScrollView scrollView;
    RegistrationActivity registrationActivity;
    /**
     * Per-instance flag, so the "Began Entering Phone Number" event is sent at most once for each
     * fragment.
     */
    private boolean phoneNumberEnteringAlreadyBegan;
    private Handler backgroundHandler;
    private int keyboardHeight;
    /**
     * Starts with the device locale's country. The country code watcher and onStart replace it
     * with a formatter for the chosen region.
     */
    private AsYouTypeFormatter aytf = AndroidUtil.phoneNumberUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
    /**
     * Cached button height in pixels. Zero means it has not been read from resources yet.
     */
    private int buttonHeight;
    /**
     * Reformats the number field on every edit. Calling setText inside afterTextChanged fires this
     * watcher again, so formattingNow makes the nested calls do nothing.
     */
    private TextWatcher phoneFormatter = new TextWatcher() {
        String formattedPhoneNumber;
        String afterUnformattedPhoneNumber;
        private boolean formattingNow = false;
        int beforeUnformattedLength = 0;
        int beforeUnformattedSelection;

        @Override
        public void beforeTextChanged(
                CharSequence s, int start, int count, int after) {
            // Records the state before the user's edit. Programmatic changes are skipped so they
            // do not overwrite it.
            if (!formattingNow) {

                // Starts at -1, so the final value is the zero-based index of the last digit left
                // of the cursor. For "555 123" with the cursor after "555", the result is 2.
                beforeUnformattedSelection = -1;

                beforeUnformattedLength = s.toString().replaceAll("[^\\d.]", "").length();
                // The EditText has not been edited yet at this point, so its selection end is
                // still the cursor position from before the edit.
                int oldformattedSelection = phoneEntry.getSelectionEnd();
                for (int i = 0; i < oldformattedSelection && i < s.length(); i++) {
                    if (Character.isDigit(s.charAt(i))) {
                        beforeUnformattedSelection++;
                    }
                }
            }
        }

        @Override
        public void onTextChanged(
                CharSequence s, int start, int before, int count) {
            // Runs even during reformatting, so the button stays in sync with an empty or
            // non-empty field.
            refreshCompletePhoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!formattingNow) {
                formattingNow = true;

                // The field reaching exactly one character counts as the start of typing.
                if (s.length() == 1) {
                    if (!phoneNumberEnteringAlreadyBegan) {
                        AnalyticsUtils.trackImmediately("Reg: Began Entering Phone Number");
                        phoneNumberEnteringAlreadyBegan = true;
                    }
                }

                if (s.length() > 0) {

                    int afterFormattedLength = s.toString().length();
                    int afterSelection = phoneEntry.getSelectionEnd();

                    //clear all the non numerical characters before we format the phone number
                    afterUnformattedPhoneNumber = s.toString().replaceAll("[^\\d.]", "");

                    // Each call to inputDigit returns the whole formatted string so far, so only
                    // the result for the last digit is kept. The formatter is cleared after each
                    // pass, so every edit formats again from scratch.
                    for (int i = 0; i < afterUnformattedPhoneNumber.length(); i++) {
                        formattedPhoneNumber = aytf.inputDigit(afterUnformattedPhoneNumber.charAt(i));
                    }

                    if (formattedPhoneNumber != null) {
                        formattedPhoneNumber = formattedPhoneNumber.trim();
                    }

                    phoneEntry.setText(formattedPhoneNumber);

                    // If the cursor was at the end of the text, it stays at the end of the
                    // formatted text.
                    if (afterFormattedLength == afterSelection) {
                        if (formattedPhoneNumber != null) {
                            phoneEntry.setSelection(formattedPhoneNumber.length());
                        }
                    } else {
                        // Moves the old digit index by the change in digit count. Example: the old
                        // index is 2 and a digit is typed after "555", so the count goes from 6 to
                        // 7 and the new index is 3.
                        int newUnformattedSelection = beforeUnformattedSelection;

                        // The cursor moves by the number of digits added or removed by the edit.
                        if (beforeUnformattedLength > afterUnformattedPhoneNumber.length()) {
                            newUnformattedSelection -= beforeUnformattedLength - afterUnformattedPhoneNumber.length();
                        } else if (beforeUnformattedLength < afterUnformattedPhoneNumber.length()) {
                            newUnformattedSelection += afterUnformattedPhoneNumber.length() - beforeUnformattedLength;
                        }

                        String seenSoFar = "";
                        int newFormattedSelection = 0;
                        // Walks the formatted text until it has passed digit
                        // newUnformattedSelection. For "555 9123" and index 3, the loop counts
                        // five characters, leaving the cursor just after the 9. An index of -1
                        // stops at once, which puts the cursor at 0.
                        for (int i = 0; i < formattedPhoneNumber.length(); i++) {

                            if (seenSoFar.length() - 1 == newUnformattedSelection) {
                                break;
                            }

                            if (Character.isDigit(formattedPhoneNumber.charAt(i))) {
                                seenSoFar += formattedPhoneNumber.charAt(i);
                            }
                            newFormattedSelection++;
                        }

                        phoneEntry.setSelection(newFormattedSelection);
                    }

                    // Clears the formatter's stored digits, so the next edit does not add to the
                    // previous input.
                    aytf.clear();

                    // the field is reset below, so the value to save is captured here
                    final String numberToSave = formattedPhoneNumber;
                    // The preference write happens off the main thread. getContext is checked
                    // because the fragment may have been detached before the runnable runs.
                    backgroundHandler.post(new Runnable() {
                        public void run() {
                            if(getContext() != null) {
                                PreferenceUtils.setStringPreference(getContext(), PARTIAL_PHONE_ENTRY, numberToSave);
                            }
                        }
                    });
                }
                // Cleared so the next pass does not reuse a result from a previous edit.
                formattedPhoneNumber = null;
                formattingNow = false;
            }
        }
    };
    /**
     * Turns the typed calling code into a region. That region chooses the formatter and the
     * country name shown, and the code is saved as a partial entry.
     */
    private TextWatcher ccChangeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                final String countryCode = s.toString();
                final int ccode = Integer.parseInt(countryCode);
                final String regionCode = AndroidUtil.phoneNumberUtil.getRegionCodeForCountryCode(ccode);
                final String countryName = mAdapter.getCountryNameForRegionCode(regionCode);

                // libphonenumber returns "ZZ" for an unknown calling code. In that case the
                // current formatter is kept.
                if (!regionCode.equals("ZZ")) {
                    aytf = AndroidUtil.phoneNumberUtil.getAsYouTypeFormatter(regionCode);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_item,
                        new String[]{countryName});
                countryNameButton.setText(adapter.getItem(0));

                backgroundHandler.post(new Runnable() {
                    public void run() {
                        if(getContext() != null) {
                            PreferenceUtils.setStringPreference(getContext(), PARTIAL_CC_ENTRY, countryCode);
                        }
                    }
                });

            } catch (NumberFormatException r) {
                //happens when the country code is empty
            }
        }
    };

    /**
     * Inflates the layout and keeps only the progress bar and the scroll view. The other views are
     * found from the activity in onStart.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.registration_phonenumberentry, container, false);
        verificationProgress = (ProgressBar) view.findViewById(R.id.verification_process);
        scrollView = (ScrollView) view.findViewById(R.id.phone_container);
        return view;
    }

    private void setupActionBar() {
        if (registrationActivity.getSupportActionBar() != null) {
            registrationActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            registrationActivity.getSupportActionBar().setTitle(R.string.your_number);
        }
        // Requires registrationActivity.mMenu to be set before the options menu is created.
        registrationActivity.mMenu.findItem(R.id.action_continue).setVisible(true);
    }

    private void continuePressed() {
        AnalyticsUtils.trackImmediately("Reg: Submitted Phone Number");
        // Clearing focus first stops the input fields from holding focus while the number is
        // checked.
        getActivity().findViewById(R.id.registrationfragmentcontainer).clearFocus();

        final String number = phoneEntry.getText().toString().trim();
        String regionCode = "";
        final String countryCode = countryCodeEditText.getText().toString().trim();
        AnalyticsUtils.trackImmediately("Submitted Phone Number", "phone", "(+" + countryCode + ")" + number);

        boolean isPossibleNumber = false;
        // A calling code that is empty or not a number, or a number that does not parse, raises an
        // exception here. isPossibleNumber then stays false, and regionCode stays "" unless the
        // lookup succeeded.
        try {
            regionCode = AndroidUtil.phoneNumberUtil.getRegionCodeForCountryCode(Integer.valueOf(countryCode));
            Phonenumber.PhoneNumber pn = AndroidUtil.phoneNumberUtil.parse(number, regionCode);
            isPossibleNumber = AndroidUtil.phoneNumberUtil.isPossibleNumber(pn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isPossibleNumber || regionCode.equals("KM")) { // Comoros numbers are accepted without validation
            // Turns the region back into its calling code. For a code shared by several regions,
            // the lookup above gives the main region, and that region maps back to the same code.
            int code = AndroidUtil.phoneNumberUtil.getCountryCodeForRegion(regionCode);
            registrationActivity.recordEntry(String.valueOf(code), phoneEntry.getText().toString());
            registrationActivity.showSMSConfirmDialog();
        } else {
            // The dialog needs a live activity. Leaving early also skips the focus request at the
            // end.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Properties props = new Properties();
            props.put("phone", phoneEntry.getText().toString());
            props.put("countryCode", countryCode);
            AnalyticsUtils.trackImmediately("Reg: Submitted Bad Number", props);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.invalid_phone_number))
                    .setMessage(getString(R.string.invalid_phone_number_info))
                    .setPositiveButton(R.string.ok_ill_fix_it, null)
                    .show();
        }
        phoneEntry.requestFocus();
    }

    /**
     * Hides the form and the continue button, shows the spinner and closes the keyboard.
     * hideVerificationProgress undoes all of this except the keyboard.
     */
    public void showVerificationProgress() {
        scrollView.setVisibility(View.GONE);
        completePhoneButton.setVisibility(View.GONE);
        verificationProgress.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    public void hideVerificationProgress() {
        scrollView.setVisibility(View.VISIBLE);
        completePhoneButton.setVisibility(View.VISIBLE);
        verificationProgress.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires the hosting activity to be a RegistrationActivity. The cast throws otherwise.
        registrationActivity = (RegistrationActivity) getActivity();
        AnalyticsUtils.trackImmediately("PhoneEntryFragment Showed");
    }

    @Override
    public void onStart() {
        super.onStart();

        phoneEntry = (EditText) getActivity().findViewById(R.id.registrationPhone);
        countryNameButton = (TextView) getActivity().findViewById(R.id.registrationPhoneCC);
        // Consumes every touch. Only lifting the finger opens the country selection, and the
        // keyboard is closed first.
        countryNameButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideKeyboard();
                    registrationActivity.transitionToCountryCodeSelection();
                }
                return true;
            }
        });
        TextView plusSymbolTextView = (TextView) getActivity().findViewById(R.id.registrationPhoneCCETNew);
        plusSymbolTextView.setClickable(true);
        plusSymbolTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryCodeEditText.requestFocus();
                countryCodeEditText.setSelection(countryCodeEditText.getText().length());
            }
        });

        countryCodeEditText = (EditText) getActivity().findViewById(R.id.registrationPhoneCCET);

        if (mAdapter == null) {
            List<String> regionsList = new ArrayList<>();
            regionsList.addAll(AndroidUtil.phoneNumberUtil.getSupportedRegions());
            mAdapter = new CountryNameAdapter(getActivity().getApplicationContext(), 0, regionsList);
        }

        phoneEntry.setFocusable(true);
        phoneEntry.requestFocus();
        phoneEntry.setOnEditorActionListener(new DoneOnEditorActionListener());
        String partialPhone = PreferenceUtils.getStringPreference(getActivity(), PARTIAL_PHONE_ENTRY);
        String partialCC = PreferenceUtils.getStringPreference(getActivity(), PARTIAL_CC_ENTRY);

        if (partialPhone != null && !partialPhone.equals("")) {
            //if there is an existing phone number
            phoneEntry.setText(partialPhone);
            phoneEntry.setSelection(phoneEntry.length());
        }

        if (partialCC != null && !partialCC.equals("")) {
            //if there is an existing cc number
            countryCodeEditText.setText(partialCC);
        } else if (countryCodeEditText.getText().toString().equals("")) {
            // With no saved or current code, the calling code detected from the device is used.
            // For example, a network ISO of "de" gives "49".
            String regionCode = "" + getRegionPhoneCode();
            countryCodeEditText.setText(regionCode);
        }

        completePhoneButton = getActivity().findViewById(R.id.complete_phone_button);
        AndroidUtil.initBluePressedButton(getContext(), completePhoneButton);

        completePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuePressed();
            }
        });

        // One background thread per fragment instance. It handles the preference writes one at a
        // time, in the order they were posted, until onDestroy quits its looper.
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("MyHandlerThread");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }

        registrationActivity.setBlurredBackground();
        hideKeyboard();

        // Removing the listener before adding it again keeps a repeated onStart from attaching the
        // same watcher twice.
        phoneEntry.removeTextChangedListener(phoneFormatter);
        phoneEntry.addTextChangedListener(phoneFormatter);
        countryCodeEditText.removeTextChangedListener(ccChangeWatcher);
        countryCodeEditText.addTextChangedListener(ccChangeWatcher);
        countryCodeEditText.setText(countryCodeEditText.getText());
        if(countryNameFromCountryCodeFragment != null) {
            countryCodeEditText.setText(String.valueOf(mAdapter.getCountryCodeForCountryName(countryNameFromCountryCodeFragment)));
            countryCodeEditText.setSelection(countryCodeEditText.getText().length());
            // Set after the setText above, whose watcher has already picked the main region for
            // the code. The name chosen by the user decides the region when several regions share
            // a code.
            aytf = AndroidUtil.phoneNumberUtil.getAsYouTypeFormatter(
                    mAdapter.getRegionCodeForCountryName(countryNameFromCountryCodeFragment));
            countryNameFromCountryCodeFragment = null;
        }
        registrationActivity.updateCurrentFragment(this);
        refreshCompletePhoneButton();

        showKeyboard();
    }


    /**
     * Tries the network country, then the SIM country, then the locale country. libphonenumber
     * returns 0 for an unknown region, which moves on to the next source. If all three give 0 or
     * an exception occurs, the result is 1.
     */
    private int getRegionPhoneCode() {
        int regionCode = 0;
        try
        {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            {
                String countryRegion = tm.getNetworkCountryIso();
                if ((countryRegion != null) && (countryRegion.length() > 0)) {
                    regionCode = AndroidUtil.phoneNumberUtil.getCountryCodeForRegion(countryRegion.toUpperCase());
                }
                if (regionCode == 0)
                {
                    countryRegion = tm.getSimCountryIso();
                    if ((countryRegion != null) && (countryRegion.length() > 0)) {
                        regionCode = AndroidUtil.phoneNumberUtil.getCountryCodeForRegion(countryRegion.toUpperCase());
                    }
                }
            }
            if (regionCode == 0) {
                regionCode = AndroidUtil.phoneNumberUtil.getCountryCodeForRegion(Locale.getDefault().getCountry().toUpperCase());
            }
        }
        catch (Exception e)
        {
            AnalyticsUtils.trackImmediately("GetRegionPhoneCode Exception", "exception", e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (regionCode == 0) {
            regionCode = 1;
        }

        return regionCode;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the spinner when the fragment stops. scrollView and the continue button keep
        // whatever visibility they had.
        if (verificationProgress != null) {
            verificationProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundHandler != null) {
            // Quitting the looper ends the handler thread created in onStart. Writes still queued
            // on it are dropped.
            backgroundHandler.getLooper().quit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        setupActionBar();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the continue item. Other items are left to the superclass.
        boolean retV = true;
        switch (item.getItemId()) {
            case R.id.action_continue: {
                continuePressed();

                break;
            }
            default:
                retV = super.onOptionsItemSelected(item);
                break;
        }

        return retV;
    }

    public void refreshCompletePhoneButton() {
        completePhoneButton.setVisibility(phoneEntry.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public String getScreenName() {
        return "Reg: Phone Entry View";
    }

    /**
     * Static, so it can be set while no PhoneEntryFragment instance exists. The next onStart
     * applies the value and clears it.
     */
    public static void setCountryNameFromCountryCodeFragment(String countryName) {
        countryNameFromCountryCodeFragment = countryName;
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Both fields are passed because either one may be holding the keyboard. They are set
            // in onStart, so this must not run before it.
            inputManager.hideSoftInputFromWindow(phoneEntry.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(countryCodeEditText.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            phoneEntry.requestFocus();
        }
    }

    /**
     * The bottom margin keeps the button just above the keyboard. isAdded guards getResources,
     * which needs an attached fragment. The button height is read once and cached. An unchanged
     * margin is left alone: new layout params lay the screen out again, which calls this again.
     */
    public void applyKeyboardHeight(int keyboardHeight) {

        // The cast requires the button's parent to be a FrameLayout. The keyboardHeight parameter
        // hides the field of the same name.
        if (isAdded() && ((FrameLayout.LayoutParams) completePhoneButton.getLayoutParams()).bottomMargin != keyboardHeight) {
            if (buttonHeight == 0) {
                buttonHeight = (int) getResources().getDimension(R.dimen.reg_bottom_button_height);
            }

            // The new params replace any set in the layout file. The button is full width, uses
            // the cached height and is fixed to the bottom centre.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layoutParams.bottomMargin = keyboardHeight;
            completePhoneButton.setLayoutParams(layoutParams);
        }

    }

    /**
     * Only the Done action submits the number. For any other action it returns false, so the
     * default handling still runs.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                continuePressed();
                handled = true;
            }
            return handled;
        }
    }

}
