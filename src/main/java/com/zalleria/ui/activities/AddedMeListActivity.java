/*
 * Lists the contacts who added the user, minus those the user skipped, in the chat list's
 * timestamp order. The list is built once into a single contact section of a ContactListFragment.
 * A UIUpdater given to the base activity later refills that same section with freshly loaded data.
 * An optional THEME_COLOR extra tints the screen.
 */
package com.zalleria.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.ContactListFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.utils.ProximityPreferenceUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddedMeListActivity extends BaseProximityActionBarActivity {

    private ContactListFragment contactsFragment;
    /**
     * Holds a color string for Color.parseColor; when the extra is absent, no theme is applied.
     */
    public static final String THEME_COLOR = "theme_color";
    private String themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.users_list);

        themeColor = getIntent().getStringExtra(THEME_COLOR);

        if (themeColor != null) {
            TeamsHelper.initChannelTheme(this, Color.parseColor(themeColor));
        }

        initContactsFragment();

        setUIUpdater(new UIUpdater(new Runnable() {
            @Override
            public void run() {
                if (contactsFragment != null) {
                    // Uses the same section id, 18, as the section built in initContactsFragment.
                    contactsFragment.updateSectionWithContacts(18, getAddedMeList());
                    contactsFragment.notifyDataSetChanged();
                }
            }
        }));

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.added_me));
        }
    }

    /**
     * Builds the fragment with one section holding the filtered list, swaps it into the
     * contactlistparent container, and returns how many contacts it holds.
     */
    private int initContactsFragment() {
        contactsFragment = new ContactListFragment();
        contactsFragment.setBehavior(ContactListFragment.BEHAVIOR_SHOW_USERS);
        SectionedContactRecyclerAdapter.ContactsSection contactsSection = new SectionedContactRecyclerAdapter.ContactsSection(
                18,
                null, null);

        List<ContactObj> usersToDisplay = getAddedMeList();
        contactsSection.setContactObjContacts(usersToDisplay);
        contactsFragment.addSection(contactsSection);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contactlistparent, contactsFragment);
        fragmentTransaction.commit();

        return usersToDisplay.size();
    }

    /**
     * Loads every added-me contact, drops any whose jid is in the skipped set, then sorts what
     * remains. Each call reloads, so a jid skipped meanwhile disappears on the next UI update.
     */
    private List<ContactObj> getAddedMeList() {
        List<ContactObj> usersToDisplay = getContactsStateManager().loadAddedMeContacts();
        Set<String> skippedAddedMeJids = ProximityPreferenceUtils.getAddedMeSkippedJids(this);

        Iterator<ContactObj> iterator = usersToDisplay.iterator();
        while (iterator.hasNext()) {
            ContactObj contact = iterator.next();
            if (skippedAddedMeJids.contains(contact.getJid())) {
                // Removing through the iterator lets the list change while it is walked. Calling
                // remove on the list itself inside this loop would throw
                // ConcurrentModificationException.
                iterator.remove();
            }
        }

        // Sorts in place with the chat list's comparator, so both screens show the same order.
        Collections.sort(usersToDisplay, ChatListFragment.chatListTimestampComparator);

        return usersToDisplay;
    }

    @Override
    public String getScreenName() {
        return "ADDED ME View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
