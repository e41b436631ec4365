/*
 * Shows the blocked people in one section of a ContactListFragment that is built in onCreate and
 * refilled in onResume. Both calls use loadBlockedUsers, which resolves the blocked JIDs stored in
 * preferences through the contacts state manager and sorts them by display name. The empty-state
 * layout appears whenever the fresh list is empty.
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
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Privacy settings: the people I blocked. A tap opens the profile, where they are unblocked; the
 * list is read again each time the screen comes back.
 */
public class PrivacyPreferencesActivity extends BaseProximityActionBarActivity {

    /**
     * Reuses the adapter's friends section id; here it is only the key that lets onResume find
     * this one section again.
     */
    private static final int BLOCKED_USERS_SECTION = SectionedContactRecyclerAdapter.SECTION_FRIENDS;

    private ContactListFragment blockedUsersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_list);

        blockedUsersFragment = new ContactListFragment();
        blockedUsersFragment.setBehavior(ContactListFragment.BEHAVIOR_SHOW_USERS);
        blockedUsersFragment.addSection(new SectionedContactRecyclerAdapter.ContactsSection(BLOCKED_USERS_SECTION,
                getString(R.string.blocked_users), loadBlockedUsers()));
        // This layout replaces the list whenever showEmptyState(true) is called, that is, when
        // nobody is blocked.
        blockedUsersFragment.setEmptyStateLayoutID(R.layout.blocked_users_empty);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contactlistparent, blockedUsersFragment);
        fragmentTransaction.commit();

        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_category_privacy);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<SimpleContactObj> blockedUsers = loadBlockedUsers();
        blockedUsersFragment.updateSectionWithSimpleContacts(BLOCKED_USERS_SECTION, blockedUsers);
        // The empty state follows the fresh list; for example, unblocking the last person turns it
        // on at the next resume.
        blockedUsersFragment.showEmptyState(blockedUsers.isEmpty());
        // getView is null until the fragment has created its view, so the notify is made only when
        // there is a view to refresh.
        if (blockedUsersFragment.getView() != null) {
            blockedUsersFragment.notifyDataSetChanged();
        }
    }

    /**
     * Blocked people known here, by name.
     */
    private ArrayList<SimpleContactObj> loadBlockedUsers() {
        ArrayList<SimpleContactObj> blockedUsers = new ArrayList<>();
        // Each ContactObj returned for the stored JIDs is added as a SimpleContactObj, the element
        // type the section takes.
        for (ContactObj contact : getContactsStateManager().getContactsByJIDOrPublicToken(PreferenceUtils.getBlockedUserJIDs(this))) {
            blockedUsers.add(contact);
        }
        // Sorting by display name keeps the order independent of the order in which the blocked
        // JIDs were stored.
        Collections.sort(blockedUsers, ContactsStateManager.contactDisplayNameComparator);
        return blockedUsers;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item counts as handled; only home acts, by finishing.
        return true;
    }

    @Override
    public String getScreenName() {
        return "Privacy Settings View";
    }
}
