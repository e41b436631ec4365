/*
 * Stand-in for com.zendesk.sdk.feedback.ui.ContactZendeskActivity of the Zendesk SDK (a help-desk
 * service, not served): the "contact us" screen that files a support request. The help desk can't be
 * reached here, so the plain screen says so.
 */
package com.zendesk.sdk.feedback.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

public class ContactZendeskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(screenTitle());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        message.setPadding(padding, padding, padding, padding);
        message.setText(unavailableMessage());
        setContentView(message);
    }

    protected String screenTitle() {
        return "Contact us";
    }

    protected String unavailableMessage() {
        return "Support requests can't be sent from here.";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
