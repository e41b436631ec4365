/*
 * Fills the account screen once in onCreate from MyInfo and own contact data, and wires the
 * log-out button to a confirmation dialog. Only the dialog's positive button reaches logOut.
 * logOut records the event, calls MyInfo.logout, asks the XMPP binder, when there is one, to
 * rebuild its connection, then opens registration in a cleared task and finishes this screen.
 */
package com.zalleria.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.xmpp.XMPPBinder;

/**
 * My account: name, username and phone number, and logging out, which drops the credentials and
 * starts registration afresh.
 */
public class AccountInfoActivity extends BaseProximityActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);

        ((TextView) findViewById(R.id.account_info_name)).setText(MyInfo.getMyNickName());
        ((TextView) findViewById(R.id.account_info_phone_number)).setText(MyInfo.getMyPhoneNumberFormatted(this));

        // The username lives in my own contact; the row is hidden until one is set.
        TextView usernameView = (TextView) findViewById(R.id.account_info_username);
        ContactObj myContact = MyInfo.getMyContact(this);
        // A missing own contact is handled like an empty username, so the row is hidden instead of
        // the lookup failing.
        String username = myContact != null ? myContact.getUsername() : null;
        if (TextUtils.isEmpty(username)) {
            usernameView.setVisibility(View.GONE);
        } else {
            usernameView.setText("@" + username);
        }

        // A tap only opens the confirmation dialog; nothing is logged out until its positive
        // button is pressed.
        findViewById(R.id.account_info_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogOut();
            }
        });

        removeToolbarElevation();
        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_category_account);
        }
    }

    private void confirmLogOut() {
        // Cancel has no listener, so it just dismisses the dialog and leaves the account
        // untouched.
        new AlertDialog.Builder(this)
                .setMessage(R.string.log_out_confirm)
                .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The connection is rebuilt without the old credentials, and registration replaces every
     * screen of the app.
     */
    private void logOut() {
        AnalyticsUtils.track("Logged Out");
        MyInfo.logout(this);

        // With no binder, the connection is left as it is and only the local logout and the switch
        // to registration happen.
        XMPPBinder binder = getXMPPBinder();
        if (binder != null) {
            binder.resetServiceAndRebuildConnection();
        }

        Intent intent = new Intent(this, RegistrationActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from registration
        // cannot return to screens of the logged-out account.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, so none reach default handling, but only home does
        // anything.
        return true;
    }

    @Override
    public String getScreenName() {
        return "Account Info View";
    }
}
