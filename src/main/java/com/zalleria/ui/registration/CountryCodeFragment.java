/*
 * Lets the user pick a country during registration, sharing PhoneEntryFragment's static adapter
 * and handing the chosen value back through that class. Typing in the filter box stores the text
 * and passes it to the shared adapter. Tapping a row reads the country name at that position,
 * passes it to PhoneEntryFragment and goes back. The list is wired to the adapter in the first
 * onStart, which also reapplies the stored filter and focuses the box. The back view and the
 * action bar home button both call the activity's onBackPressed.
 */
package com.zalleria.ui.registration;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityFragment;

public class CountryCodeFragment extends BaseProximityFragment {

    /**
     * Host activity, cast in onCreate and used by the click and menu handlers.
     */
    RegistrationActivity registrationActivity;

    private FrameLayout backView;
    /**
     * Null until the first onStart; the null check there makes the list setup run once per
     * fragment instance.
     */
    ListView countriesList;
    private EditText countryFilter;
    /**
     * Last text typed in the filter box; null until the text first changes.
     */
    private String filter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.registration_countrycodeselection, container, false);
        // Tapping the back view behaves like a system back press.
        backView = (FrameLayout) view.findViewById(R.id.code_back);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                registrationActivity.onBackPressed();
            }
        });

        initFilterEditText(view);

        return view;
    }

    private void setupActionBar() {
        if(registrationActivity.getSupportActionBar() != null){
            registrationActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            registrationActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            registrationActivity.getSupportActionBar().setTitle(R.string.select_your_country);
        }
        // Unlike the contacts step, this screen allows back and shows the up arrow, and the
        // continue action is hidden.
        registrationActivity.mMenu.findItem(R.id.action_continue).setVisible(false);
        registrationActivity.setBackAllowed(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        registrationActivity = (RegistrationActivity) getActivity();
        // The background view may be absent from the host layout, hence the null check before
        // clearing its image.
        ImageView registrationBackground = (ImageView) registrationActivity.findViewById(R.id.registration_background);
        if (registrationBackground != null) {
            registrationBackground.setImageDrawable(null);
        }
    }

    /**
     * callback when a country is selected
     */
    AdapterView.OnItemClickListener countrySelectedListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position is the row index in a list backed by PhoneEntryFragment.mAdapter, so the
            // adapter resolves it against its own current rows.
            String mCountryNumber = PhoneEntryFragment.mAdapter.getCountryNameFromPosition(position);

            PhoneEntryFragment.setCountryNameFromCountryCodeFragment(mCountryNumber);
            // The value is handed over before going back, so PhoneEntryFragment has it when it
            // shows again.
            registrationActivity.onBackPressed();
        }
    };

    public void initFilterEditText(View view) {
        countryFilter = (EditText) view.findViewById(R.id.country_filter);
        countryFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // unused method.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The text is stored even when the adapter is null, so onStart can apply it later.
                filter = charSequence.toString();
                if (PhoneEntryFragment.mAdapter != null) {
                    PhoneEntryFragment.mAdapter.setFilter(filter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // unused method.
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        setupActionBar();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledClick;

        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar returns to the previous step and reports the
            // click as handled.
            case android.R.id.home:
                registrationActivity.onBackPressed();
                handledClick = true;
                break;

            default:
                handledClick = super.onOptionsItemSelected(item);
                break;
        }

        return handledClick;
    }

    /**
     * Lint treats this method as needing API 14, which covers the fast-scroll calls below.
     */
    @TargetApi(14)
    @Override
    public void onStart() {
        super.onStart();

        if (countriesList == null) {
            countriesList = (ListView) getActivity().findViewById(R.id.countries_list);
            countriesList.setAdapter(PhoneEntryFragment.mAdapter);
            countriesList.setOnItemClickListener(countrySelectedListener);
            countriesList.setFastScrollEnabled(true);
            countriesList.setFastScrollAlwaysVisible(true);

            // The list starts with the filter kept from the box, or unfiltered if there is none.
            PhoneEntryFragment.mAdapter.setFilter(filter);

            // Focus goes to the filter box, so typing narrows the list at once.
            countryFilter.requestFocus();
        }

        // Runs on every start, including when the list was already set up.
        registrationActivity.updateCurrentFragment(this);
    }

    @Override
    public String getScreenName() {
        return "Reg: Phone Entry View";
    }
}
