/*
 * Renders the privacy policy string resource as HTML in a single TextView with tappable links, and
 * the action bar's up arrow closes the screen.
 */
package com.zalleria.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

/**
 * Shows the privacy policy, kept as HTML text in the resources.
 */
public class PrivacyPolicyActivity extends BaseProximityActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);

        TextView policyText = (TextView) findViewById(R.id.privacy_policy_text);
        // Html.fromHtml turns the markup into styled text, keeping links as URL spans.
        policyText.setText(Html.fromHtml(getString(R.string.privacy_policy_text)));
        // Without LinkMovementMethod, the links would be drawn but would not respond to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());

        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.privacy_policy);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item counts as handled, though only home acts.
        return true;
    }

    @Override
    public String getScreenName() {
        return "Privacy Policy View";
    }
}
