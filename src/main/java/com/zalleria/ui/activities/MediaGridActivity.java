/*
 * Hosts a MediaGridFragment that shows the media of one contact. onCreate looks up the contact
 * from the intent's "CONTACT_ID" extra and titles the action bar with the contact's image count.
 * For a channel it applies the channel theme, then passes the id to the fragment as a long
 * argument and puts the fragment in the root container. triggerUpdate reloads the contact before
 * the base class update runs.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.fragments.MediaGridFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class MediaGridActivity extends BaseProximityActionBarActivity {

    public final static String CONTACT_CARD_EXTRA = "contactcard";
    public final static String CONTACT_ID_EXTRA = "contactID";

    private int mContactID;
    private ContactObj contact;
    private VCard mVCard;

    private MediaGridFragment mediaGridFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The default is -1 when the extra is absent.
        mContactID = intent.getIntExtra("CONTACT_ID", -1);
        contact = getContactsStateManager().getContactByID(mContactID);
        setContentView(R.layout.one_fragment);

        /* Configuring ActionBar for this Activity */
        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // The count is passed to gallery_count as a string, so the resource's placeholder must
            // take text.
            getSupportActionBar().setTitle(getString(R.string.gallery_count, String.valueOf(getChatViewStateManager().getImagesCount(contact))));
        }
        if (contact.isChannel()) {
            TeamsHelper.initChannelTheme(this, contact);
        }

        mediaGridFragment = new MediaGridFragment();

        /*Pass the contact ID to the fragment*/
        Bundle args = new Bundle();
        // Stored with putLong, so the fragment must read CONTACT_ID_EXTRA with getLong; a getInt
        // read would not return this value.
        args.putLong(CONTACT_ID_EXTRA, mContactID);
        mediaGridFragment.setArguments(args);

        /*Replace fragment*/
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in R.id.root before adding this one.
        fragmentTransaction.replace(R.id.root, mediaGridFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void triggerUpdate() {
        // The contact is reloaded only when a UI updater exists, and before super.triggerUpdate,
        // so the update sees fresh contact data.
        if (getUIUpdater() != null) {
            contact = getContactsStateManager().reload(contact);
        }
        super.triggerUpdate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean clickHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home: // handle ActionBar "back" button
                finish();
                clickHandled = true;
                break;
            default:
                // Items other than home are left to the base class, and its result is returned.
                clickHandled = super.onOptionsItemSelected(item);
                break;
        }

        return clickHandled;
    }

    @Override
    public String getScreenName() {
        return "Media Grid View";
    }
}
