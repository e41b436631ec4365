/*
 * Shows the settings home screen as a fixed list of eight rows, each built once by the inner
 * adapter, and sends a tap on a row to the matching screen by its list position. The position
 * constants must stay in step with the order in which the adapter adds rows, because the click
 * handler switches on the raw position. The off-the-radar row has its own switch, whose listener
 * updates that state and can turn Bluetooth off. The activity also handles the runtime permission
 * result for adding friends: it clears and resyncs address book contacts, then opens contact
 * selection for invites.
 */
package com.zalleria.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.PermissionsHelper;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsHomeActivity extends BaseProximityActionBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Row positions in the list. Each value equals the index at which SettingsHomeAdapter adds
     * that row, so reordering the rows means renumbering these constants.
     */
    public static final int ACCOUNT_ITEM = 0;
    public static final int NOTIFICATIONS_ITEM = 1;
    public static final int PRIVACY_ITEM = 2;
    public static final int RADAR_MODE_ITEM = 3;
    public static final int CONTACT_US_ITEM = 4;
    public static final int HELP_FAQ_ITEM = 5;
    public static final int ABOUT_ITEM = 6;
    public static final int INVITE_ITEM = 7;
    private ListView mListView;

    @Override
    public String getScreenName()
    {
        return "Settings View";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_home);

        mListView = (ListView) findViewById(R.id.settings_home_list);
        // The adapter inflates and fills every row view in its constructor, so the list is
        // complete as soon as the adapter is set.
        final SettingsHomeAdapter mAdapter = new SettingsHomeAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Switches on the list position rather than the id, since getItemId returns 0 for
                // every row. RADAR_MODE_ITEM has no case, so tapping that row does nothing here;
                // its state changes only through the switch inside the row.
                switch (position)
                {
                    case ACCOUNT_ITEM:
                    {
                        startActivity(new Intent(SettingsHomeActivity.this, AccountInfoActivity.class));
                        break;
                    }
                    case NOTIFICATIONS_ITEM:
                    {
                        startActivity(new Intent(SettingsHomeActivity.this, NotificationPreferencesActivity.class));
                        break;
                    }
                    case CONTACT_US_ITEM:
                    {
                        AnalyticsUtils.track("Contact Us Pressed");
                        startActivity(new Intent(SettingsHomeActivity.this, ContactZendeskActivity.class));
                        break;
                    }
                    case HELP_FAQ_ITEM:
                    {
                        AnalyticsUtils.track("Help and FAQ Pressed");

                        // open the Zendesk support screen
                        new SupportActivity.Builder().show(SettingsHomeActivity.this);
                        break;
                    }
                    case PRIVACY_ITEM:
                    {
                        startActivity(new Intent(SettingsHomeActivity.this, PrivacyPreferencesActivity.class));
                        break;
                    }
                    case ABOUT_ITEM:
                    {
                        startActivity(new Intent(SettingsHomeActivity.this, AboutActivity.class));
                        break;
                    }
                    case INVITE_ITEM:
                    {
                        IntentHelper.sendInvite(SettingsHomeActivity.this);
                        break;
                    }

                }
            }
        });

        removeToolbarElevation();
        // The support action bar may be absent, hence the null check before enabling the up arrow
        // and setting the title.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            // The up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
            {
                finish();
                break;
            }


        }

        // Returns true for every item, so the event counts as handled even for ids other than
        // home.
        return true;

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Starts as granted and drops to false at the first result that is not PERMISSION_GRANTED.
        // For results {GRANTED, DENIED}, the loop stops at index 1 with false.
        boolean permissionsGranted = true;

        if(grantResults.length > 0)
        {
            for(int i : grantResults)
            {
                if(i != PackageManager.PERMISSION_GRANTED)
                {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        else
        {
            // An empty results array, which Android delivers when the request is interrupted,
            // counts as a denial.
            permissionsGranted = false;
        }

        // Only the add-friends request code is acted on; results for any other code are ignored.
        switch(requestCode)
        {
            case PermissionsHelper.PERMISSION_REQUEST_ADD_FRIENDS:
            {
                if(permissionsGranted)
                {
                    // empty address book and repopulate
                    ContactsSyncAdapterService.clearAddressBookContacts(this);
                    // Runs when the address book update finishes. It opens contact selection with
                    // the string of non-Zalleria numbers and names.
                    UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback addressBookSyncCompletionCallback = new UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback()
                    {

                        @Override
                        public void onCompletion(String nonZalleriaContactsNumbersAndNames)
                        {
                            Intent slideActivity = new Intent(SettingsHomeActivity.this, ContactSelectionActivity.class);
                            slideActivity.putExtra("addressbook", nonZalleriaContactsNumbersAndNames);
                            slideActivity.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_PHONE_CONTACTS);
                            startActivity(slideActivity);
                        }
                    };

                    // The callback is handed to MainActivity's observer setup, so contact
                    // selection opens from onCompletion after the sync and not directly here.
                    MainActivity.setupAddressBookContactsObserver(SettingsHomeActivity.this, addressBookSyncCompletionCallback);
                }
                else
                {
                    // On denial, the dialog is shown with the same request code and permission
                    // names that came back.
                    PermissionsHelper.showPermissionDialog(SettingsHomeActivity.this, requestCode, permissions);
                }
                break;
            }
        }
    }

    /**
     * ListAdapter over eight prebuilt row views, all inflated from the setting_category layout
     * with a distinct icon and text. The list never changes after construction, and the order of
     * the add calls defines the positions used by the click handler.
     */
    class SettingsHomeAdapter implements ListAdapter
    {
        /**
         * Click listener for the off-the-radar switch, created before that row is built so it can
         * be attached there.
         */
        View.OnClickListener offTheRadarListener ;
        private List<View> views = new ArrayList<>();


        public SettingsHomeAdapter()
        {
            offTheRadarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch has already flipped when onClick runs, so isChecked is the new
                    // state. Checked means visible, hence the negation: unchecking passes true to
                    // updateOffTheRadar.
                    Switch button = (Switch) v;
                    updateOffTheRadar(!button.isChecked());

                    // Going off the radar also disables Bluetooth, but only when a Bluetooth
                    // adapter is returned.
                    if (!button.isChecked() && getBluetoothAdapter() != null)
                    {
                        getBluetoothAdapter().disable();
                    }

                    // Logs 1 when the switch ends up on and 0 when it ends up off.
                    AnalyticsUtils.track("Toggled Off the Radar Switch", "on", button.isChecked() ? 1 : 0);
                }
            };

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Account
            View account = inflater.inflate(R.layout.setting_category, null, false);

            ImageView accountIcon = (ImageView) account.findViewById(R.id.setting_category_icon);
            accountIcon.setImageResource(R.drawable.ic_account_circle_black_36dp);

            TextView accountText = (TextView) account.findViewById(R.id.setting_category_text);
            accountText.setText(R.string.settings_category_account);

            views.add(account);


            // Notifications
            View notifications = inflater.inflate(R.layout.setting_category, null, false);

            ImageView notificationsIcon = (ImageView) notifications.findViewById(R.id.setting_category_icon);
            notificationsIcon.setImageResource(R.drawable.ic_notifications_black_36dp);

            TextView notificationsText = (TextView) notifications.findViewById(R.id.setting_category_text);
            notificationsText.setText(R.string.settings_category_notifications);

            views.add(notifications);


            // Privacy
            View privacy = inflater.inflate(R.layout.setting_category, null, false);

            ImageView privacyIcon = (ImageView) privacy.findViewById(R.id.setting_category_icon);
            privacyIcon.setImageResource(R.drawable.ic_lock_black_36dp);

            TextView privacyText = (TextView) privacy.findViewById(R.id.setting_category_text);
            privacyText.setText(R.string.settings_category_privacy);

            views.add(privacy);


            // off the radar
            View offtheradar = inflater.inflate(R.layout.setting_category, null, false);

            ImageView offtheradarIcon = (ImageView) offtheradar.findViewById(R.id.setting_category_icon);
            offtheradarIcon.setImageResource(R.drawable.ic_track_changes_black_36dp);

            TextView offtheradarText = (TextView) offtheradar.findViewById(R.id.setting_category_text);
            offtheradarText.setText(R.string.settings_category_offtheradar);

            Switch offtheradarButton = (Switch) offtheradar.findViewById(R.id.setting_category_switch);
            // The switch shows the inverse of the stored off-the-radar flag, matching the negation
            // in the listener.
            offtheradarButton.setChecked(!MyInfo.isOffTheRadar());
            offtheradarButton.setOnClickListener(offTheRadarListener);
            // This is the only row that makes the switch visible.
            offtheradarButton.setVisibility(View.VISIBLE);

            views.add(offtheradar);

            // Contact us item
            View contactus = inflater.inflate(R.layout.setting_category, null, false);

            ImageView contactusIcon = (ImageView) contactus.findViewById(R.id.setting_category_icon);
            contactusIcon.setImageResource(R.drawable.ic_email_black_36dp);

            TextView contactusText = (TextView) contactus.findViewById(R.id.setting_category_text);
            contactusText.setText(R.string.settings_category_contactus);

            views.add(contactus);

            // Help and FAQ
            View helpfaq = inflater.inflate(R.layout.setting_category, null, false);

            ImageView helpfaqIcon = (ImageView) helpfaq.findViewById(R.id.setting_category_icon);
            helpfaqIcon.setImageResource(R.drawable.ic_help_black_36dp);

            TextView helpfaqText = (TextView) helpfaq.findViewById(R.id.setting_category_text);
            helpfaqText.setText(R.string.settings_category_helpandfaq);

            views.add(helpfaq);

            // About
            View about = inflater.inflate(R.layout.setting_category, null, false);

            ImageView aboutIcon = (ImageView) about.findViewById(R.id.setting_category_icon);
            aboutIcon.setImageResource(R.drawable.ic_info_black_36dp);

            TextView aboutText = (TextView) about.findViewById(R.id.setting_category_text);
            aboutText.setText(R.string.settings_category_about);

            views.add(about);

            // Invite from address book
            View invite = inflater.inflate(R.layout.setting_category, null, false);

            ImageView inviteIcon = (ImageView) invite.findViewById(R.id.setting_category_icon);
            inviteIcon.setImageResource(R.drawable.ic_share_black_36dp);

            TextView inviteText = (TextView) invite.findViewById(R.id.setting_category_text);
            inviteText.setText(R.string.invite_from_address_book);

            // This is the eighth add, index 7, which matches INVITE_ITEM.
            views.add(invite);

        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
        {

        }

        @Override
        public int getCount()
        {
            // Always 8, the number of rows added in the constructor.
            return views.size();
        }

        @Override
        public Object getItem(int i)
        {
            return views.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            // Returns the prebuilt view for the position and ignores convertView, so rows are
            // never recycled. Each row keeps its own state, such as the switch position.
            return views.get(i);
        }

        @Override
        public int getItemViewType(int i)
        {
            // A single view type, because every row comes from the same layout.
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int i)
        {
            return true;
        }
    }
}
