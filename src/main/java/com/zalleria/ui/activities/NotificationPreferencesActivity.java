/*
 * Notification settings screen: a preferences fragment loaded from app_preferences with a
 * do-not-disturb switch above it. The switch is the inverse of the message-alerts preference, so
 * checked means alerts are off. Flipping it writes the inverted value, logs the change, asks the
 * fragment to update and recolours the switch.
 */
package com.zalleria.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zalleria.R;
import com.zalleria.ui.fragments.PrefsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ProximityPreferenceUtils;

public class NotificationPreferencesActivity extends BaseProximityActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications);
        final PrefsFragment preferencesFragment = new PrefsFragment();
        preferencesFragment.setBaseProximityActionBarActivity(this);
        preferencesFragment.setPreferencesResource(R.xml.app_preferences);

        getFragmentManager().beginTransaction().add(R.id.container, preferencesFragment).commit();

        final Switch doNotDisturbSwitch = (Switch) findViewById(R.id.do_not_disturb_switch);

        // The initial state is set before the listener is attached, so it does not write the
        // preference back or log a change.
        doNotDisturbSwitch.setChecked(!ProximityPreferenceUtils.areMessageAlertsEnabled(this));
        // Blue when checked and light grey otherwise; the listener applies the same rule on each
        // change.
        AndroidUtil.applyColorForView(doNotDisturbSwitch, doNotDisturbSwitch.isChecked() ? "#0593E6" : "#ECECEC");

        doNotDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the negation of isChecked; for example, turning the switch on saves
                // message alerts as disabled.
                ProximityPreferenceUtils.setMessageAlertsEnabled(NotificationPreferencesActivity.this, !isChecked);
                AnalyticsUtils.preferenceChanged(getString(R.string.constants_message_alerts_key));
                // Tells the fragment that the preference changed underneath it.
                preferencesFragment.updatePreferences();
                AndroidUtil.applyColorForView(doNotDisturbSwitch, isChecked ? "#0593E6" : "#ECECEC");
            }
        });

        removeToolbarElevation();

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings_category_notifications));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled; only Up finishes the screen.
        return true;
    }

    @Override
    public String getScreenName() {
        return "Notification Settings View";
    }
}
