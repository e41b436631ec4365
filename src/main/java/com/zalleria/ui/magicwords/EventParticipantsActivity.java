/*
 * Shows one event's name, date and location, and below them the participants grouped by answer,
 * all read from the starting intent's extras under the keys declared here. initData fills the text
 * fields and shows the location row only when coordinates are present. It then calls addGroup for
 * the going, interested and not-going lists in that order. addGroup appends to usersRoot a section
 * header and one row per identifier it can resolve to a contact.
 */
package com.zalleria.ui.magicwords;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.tasks.ContactImageDisplayTask;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;

import java.util.ArrayList;

public class EventParticipantsActivity extends BaseProximityActionBarActivity {

    /**
     * Extra keys the caller must use; the three jid keys carry string array lists of identifiers
     * looked up by getContactByJIDOrPublicToken.
     */
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_DATE = "event_date";
    public static final String EVENT_LOCATION = "event_place";
    public static final String EVENT_LOCATION_LATITUDE = "event_place_latitude";
    public static final String EVENT_LOCATION_LONGITUDE = "event_place_longitude";
    public static final String EVENT_YES_JIDS = "event_yes_jids";
    public static final String EVENT_INTERESTED_JIDS = "event_interested_jids";
    public static final String EVENT_NO_JIDS = "event_no_jids";
    private LinearLayout usersRoot;
    private TextView nameTextView;
    private TextView dateTextView;
    private TextView locationTextView;
    private LinearLayout locationViewContainer;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_participants);

        usersRoot = (LinearLayout) findViewById(R.id.root_users);
        nameTextView = (TextView) findViewById(R.id.event_name);
        dateTextView = (TextView) findViewById(R.id.event_date);
        locationViewContainer = (LinearLayout) findViewById(R.id.event_location_container);
        locationTextView = (TextView) findViewById(R.id.event_location);

        // Must be set before initData, which inflates the group rows with it.
        layoutInflater = LayoutInflater.from(this);
        initData();

        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Event");
        }
    }

    private void initData() {
        Intent intent = getIntent();
        nameTextView.setText(intent.getStringExtra(EVENT_NAME));
        dateTextView.setText(intent.getStringExtra(EVENT_DATE));
        locationTextView.setText(intent.getStringExtra(EVENT_LOCATION));
        // Missing coordinates default to 0, so an intent without them takes the hidden-location
        // branch below.
        final double latitude = intent.getDoubleExtra(EVENT_LOCATION_LATITUDE, 0);
        final double longitude = intent.getDoubleExtra(EVENT_LOCATION_LONGITUDE, 0);

        // A point at exactly 0, 0 is treated the same as no location.
        if (latitude == 0 && longitude == 0) {
            locationViewContainer.setVisibility(View.GONE);
        } else {
            locationViewContainer.setVisibility(View.VISIBLE);
            locationTextView.setClickable(true);
            // When coordinates exist but no place name was sent, a fixed pin-location text is
            // shown so the row still has something to tap.
            if (locationTextView.getText().length() == 0) {
                locationTextView.setText(R.string.event_pin_location);
            }
            locationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a maps directions URL with the coordinates as destination and opens
                    // it with ACTION_VIEW; latitude and longitude are final locals so the listener
                    // can capture them.
                    final String geoData = "https://maps.google.com/maps?daddr=" + latitude + "," + longitude;
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(geoData));
                    startActivity(intent);
                }
            });
        }

        ArrayList<String> jids = intent.getStringArrayListExtra(EVENT_YES_JIDS);
        // A null list means the extra was absent and the group is skipped; an empty list is
        // skipped inside addGroup.
        if (jids != null) {
            addGroup(getString(R.string.going), jids);
        }
        jids = intent.getStringArrayListExtra(EVENT_INTERESTED_JIDS);
        if (jids != null) {
            addGroup(getString(R.string.interested), jids);
        }
        jids = intent.getStringArrayListExtra(EVENT_NO_JIDS);
        if (jids != null) {
            addGroup(getString(R.string.not_going), jids);
        }
    }

    private void addGroup(String title, ArrayList<String> choiceIDs) {
        // The header is added for any non-empty list, even if none of its identifiers resolve to a
        // contact, in which case it shows with no rows under it.
        if (choiceIDs.size() > 0) {
            TextView sectionHeader = (TextView) layoutInflater.inflate(R.layout.contactsectionheader, null, false);
            sectionHeader.setText(title);
            usersRoot.addView(sectionHeader);

            View userView = null;
            View lastAddedView = null;
            for (String choiceID : choiceIDs) {
                userView = layoutInflater.inflate(R.layout.userlistrow_noinfo, null, false);
                TextView userNickTextView = (TextView) userView.findViewById(R.id.userlistrownick);
                ImageView userAvatar = (ImageView) userView.findViewById(R.id.userAvatar);
                ContactObj contact = getContactsStateManager().getContactByJIDOrPublicToken(choiceID);
                // Identifiers with no known contact get no row.
                if (contact != null) {
                    userNickTextView.setText(contact.getDisplayableName());
                    Bitmap bmap = null;
                    bmap = contact.getCachedSmallAvatar();
                    if (bmap != null) {
                        userAvatar.setImageBitmap(bmap);
                    } else {
                        // With no cached avatar, the placeholder is shown at once and
                        // ContactImageDisplayTask loads the real image on the thread pool into the
                        // same ImageView.
                        final ContactImageDisplayTask bdTask = new ContactImageDisplayTask(userAvatar);
                        bdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contact);
                        userAvatar.setImageBitmap(contact.getPlaceholderAvatar(this));
                    }
                    // Each row gets a fixed height of 76 dp, converted to pixels for this display.
                    usersRoot.addView(userView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.getPxFromDP(this, 76)));
                    // Tracks only rows actually added, so the divider hidden below belongs to the
                    // group's last shown row.
                    lastAddedView = userView;
                }
            }
            if (lastAddedView != null) {
                // Hiding this row's bottom divider makes each group end without a trailing
                // divider.
                View dividerView = lastAddedView.findViewById(R.id.bottom_divider);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Only home is handled; every item is reported as consumed.
                finish();
                break;
        }

        return true;
    }

    @Override
    public String getScreenName() {
        return "Event Participants View";
    }
}
