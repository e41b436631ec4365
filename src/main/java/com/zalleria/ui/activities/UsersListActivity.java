/*
 * Shows a sorted contact list in a ContactListFragment. The contacts are either the roster members
 * of the group whose ID comes in the intent, or, when no group is found for that ID, a list left
 * in StaticStorage under USERS_TO_DISPLAY. onCreate builds the list through initContacts and
 * finishes at once if it is empty. Otherwise it titles the action bar with the member or result
 * count. onDestroy removes the stored list only when the activity is finishing.
 */
package com.zalleria.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.fragments.ContactListFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.utils.StaticStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class UsersListActivity extends BaseProximityActionBarActivity {

    /**
     * Intent extra key; when true the fragment is given behavior 4 instead of 3.
     */
    public static String OPEN_CHAT = "open_chat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_list);

        // A missing extra gives -1, which is still passed to getContactByID; a null result makes
        // initContacts fall back to the stored list.
        int contactID = getIntent().getIntExtra("CONTACT_ID", -1);
        ContactObj group = getContactsStateManager().getContactByID(contactID);
        boolean openChatOnClick = getIntent().getBooleanExtra(OPEN_CHAT, false);

        // initContacts commits the fragment before this count check, so an empty list still adds
        // the fragment just before finish() runs.
        int contactsCount = initContacts(group, openChatOnClick);
        if (contactsCount == 0) {
            finish();
        } else {
            removeToolbarElevation();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);

                if (group != null) {
                    TeamsHelper.initChannelTheme(this, group);
                    // Example: 1 member gives the single_member string, 5 members give
                    // members_count formatted with 5; the results strings below follow the same
                    // rule.
                    getSupportActionBar().setTitle(contactsCount == 1 ? getString(R.string.single_member) : getString(R.string.members_count, contactsCount));
                } else {
                    getSupportActionBar().setTitle(contactsCount == 1 ? getString(R.string.single_result) : getString(R.string.results_count, contactsCount));
                }
            }
        }
    }

    /**
     * Builds and commits the fragment and returns the number of contacts placed in its single
     * section, which onCreate uses both for the title and for finishing on zero.
     */
    private int initContacts(ContactObj group, boolean openChatOnClick) {
        ContactListFragment contactsFragment = new ContactListFragment();
        contactsFragment.setBehavior(openChatOnClick ? 4 : 3);

        SectionedContactRecyclerAdapter.ContactsSection contactsSection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, null);

        ArrayList<SimpleContactObj> usersToDisplay = new ArrayList<>();
        if (group != null) {
            Set<String> rosterJIDs = group.getGroupRosterShallowClone();
            for (ContactObj contact : getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs)) {
                usersToDisplay.add(contact);
            }
        } else {
            Object usersToDisplayObject = StaticStorage.getInMemoryObject(StaticStorage.USERS_TO_DISPLAY);
            if (usersToDisplayObject != null) {
                // Unchecked cast of the stored object; the stored list itself is then sorted in
                // place below, so the stored copy keeps the new order.
                usersToDisplay = (ArrayList<SimpleContactObj>) usersToDisplayObject;
            }
        }

        // Sorted before setContacts so the section shows contacts in display-name order.
        Collections.sort(usersToDisplay, ContactsStateManager.contactDisplayNameComparator);

        contactsSection.setContacts(usersToDisplay);
        contactsFragment.addSection(contactsSection);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contactlistparent, contactsFragment);
        fragmentTransaction.commit();

        return usersToDisplay.size();
    }

    @Override
    public String getScreenName() {
        return "Group Chat Members View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow finishes; true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The stored list is dropped once the screen is closed, so a later launch cannot reuse it
        // without storing a new one; a screen recreated after a configuration change keeps it.
        if (isFinishing()) {
            StaticStorage.removeInMemoryObject(StaticStorage.USERS_TO_DISPLAY);
        }
    }
}
