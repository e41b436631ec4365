package com.zalleria.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ProximityPreferenceUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen built from a preferences XML. A change of one of its rows is reported to
 * analytics, and a change of any preference the server keeps is uploaded. The alert settings are disabled while message alerts
 * are off.
 */
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private BaseProximityActionBarActivity activity;
    private int preferencesResource;

    /**
     * The activity sends the uploads through its XMPP binder.
     */
    public void setBaseProximityActionBarActivity(BaseProximityActionBarActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be set before the fragment is added.
     */
    public void setPreferencesResource(int preferencesResource) {
        this.preferencesResource = preferencesResource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preferencesResource != 0) {
            addPreferencesFromResource(preferencesResource);
        }
        updatePreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Enables the alert settings only while message alerts are on. The alert sound follows its
     * switch through its dependency.
     */
    public void updatePreferences() {
        if (getActivity() == null || getPreferenceScreen() == null) {
            return;
        }
        boolean alertsEnabled = ProximityPreferenceUtils.areMessageAlertsEnabled(getActivity());
        int[] alertKeys = {
                R.string.constants_alert_sound_enabled_key,
                R.string.constants_alert_vibration_enabled_key,
                R.string.constants_alert_notification_led_color,
                R.string.constants_alert_in_chat_key
        };
        for (int key : alertKeys) {
            Preference preference = findPreference(getString(key));
            if (preference != null) {
                preference.setEnabled(alertsEnabled);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || getActivity() == null) {
            return;
        }
        // The activity reports the switches it owns itself.
        if (findPreference(key) != null) {
            AnalyticsUtils.preferenceChanged(key);
        }

        List<String> serverKeys = Arrays.asList(getResources().getStringArray(R.array.proximity_app_preferences_keys));
        if (activity != null && serverKeys.contains(key)) {
            activity.addXMPPAction(new XMPPActions.UploadPreferencesAction(PreferenceUtils.generatePreferencesJson(activity)));
        }
    }
}
