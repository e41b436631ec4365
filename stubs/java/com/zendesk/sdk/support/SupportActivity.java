/*
 * Stand-in for com.zendesk.sdk.support.SupportActivity of the Zendesk SDK (a help-desk service, not
 * served): the help centre screen. The help desk can't be reached here, so the plain screen of the
 * contact stand-in says so.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class SupportActivity extends ContactZendeskActivity {

    /**
     * Opens the help centre.
     */
    public static class Builder {

        public Builder() {
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected String screenTitle() {
        return "Help";
    }

    @Override
    protected String unavailableMessage() {
        return "The help centre is not available.";
    }
}
