/*
 * Shows the about screen: the app version, links to a contact form and the privacy policy, and a
 * hidden debug section. Seven taps on the logo toggle a manual debug mode kept in MyInfo, which
 * shows or hides a custom-server entry. A switch in that entry saves the typed domain and turns
 * connecting to it on or off. Toggling debug mode while the switch is on also refreshes the server
 * connection through MyInfo.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AndroidUtil;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class AboutActivity extends BaseProximityActionBarActivity {

    private View customServerEntryContainer;
    private EditText customServerEntry;
    private Switch customServerConnectSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // Seven taps on the logo toggle the manual debug mode
        findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener() {
            // Counts taps for the life of this listener. It resets to 0 after each toggle, so
            // every seventh tap toggles again.
            private int clickCount = 0;

            @Override
            public void onClick(View v) {
                clickCount++;

                if (clickCount >= 7) {
                    if (MyInfo.getManualDebugModeActive()) {
                        MyInfo.setManualDebugModeActive(false);
                        // customServerConnectSwitch is assigned later in onCreate. Clicks arrive
                        // on the main thread only after onCreate returns, so it is set by then.
                        if (customServerConnectSwitch.isChecked()) {
                            MyInfo.refreshServerConnection(AboutActivity.this);
                        }
                        customServerEntryContainer.setVisibility(View.GONE);
                        AndroidUtil.showErrorMessage(AboutActivity.this, "Debug mode deactivated");
                    } else {
                        MyInfo.setManualDebugModeActive(true);
                        if (customServerConnectSwitch.isChecked()) {
                            MyInfo.refreshServerConnection(AboutActivity.this);
                        }
                        customServerEntryContainer.setVisibility(View.VISIBLE);
                        AndroidUtil.showErrorMessage(AboutActivity.this, "Debug mode activated");
                    }
                    clickCount = 0;
                }
            }
        });

        TextView versionTV = (TextView) findViewById(R.id.about_activity_version);

        // getPackageInfo throws NameNotFoundException for an unknown package. In that case the
        // version line is hidden instead of showing a formatted blank.
        try {
            versionTV.setText(String.format(getString(R.string.app_version), getAppVersion()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionTV.setVisibility(View.GONE);
        }

        RelativeLayout contactUs = (RelativeLayout) findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, ContactZendeskActivity.class));
            }
        });

        RelativeLayout privacyPolicy = (RelativeLayout) findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, PrivacyPolicyActivity.class));
            }
        });

        customServerEntryContainer = findViewById(R.id.custom_server_entry_container);
        // Visibility follows the stored debug mode, so the section stays open when the screen is
        // reopened.
        customServerEntryContainer.setVisibility(MyInfo.getManualDebugModeActive() ? View.VISIBLE : View.GONE);
        customServerEntry = (EditText) findViewById(R.id.custom_server_entry);
        // A null or empty stored domain falls back to the fixed default domain in the field.
        customServerEntry.setText(!TextUtils.isEmpty(MyInfo.getCustomServerDomain()) ? MyInfo.getCustomServerDomain() : "debug-cluster.chat.example"); // set as default server domain
        customServerConnectSwitch = (Switch) findViewById(R.id.custom_server_connect_switch);
        // The saved state is set before the listener is attached, so restoring it does not store
        // the domain again.
        customServerConnectSwitch.setChecked(MyInfo.getConnectToCustomServerDomain());
        // Checking the switch stores the field's text at that moment; later edits are not saved
        // until the switch is turned off and on again. Unchecking keeps the stored domain and only
        // turns connecting off.
        customServerConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyInfo.setCustomServerDomain(customServerEntry.getText().toString());
                    MyInfo.setConnectToCustomServerDomain(AboutActivity.this, true);
                } else {
                    MyInfo.setConnectToCustomServerDomain(AboutActivity.this, false);
                }
            }
        });

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings_category_about));
        }
    }

    private String getAppVersion() throws PackageManager.NameNotFoundException {
        // Reads versionName from this app's own package. A flag of 0 asks for no extra package
        // details.
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    @Override
    public String getScreenName() {
        return "About Page";
    }
}
