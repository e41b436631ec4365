/*
 * Supplies two fixed tabs for choosing where to forward content: recent chats and contacts, each a
 * ContactListFragment in forwarding mode. Both fragments are fully built in the constructor, and
 * getItem only hands them out, so the lists reflect state at construction time. Tab titles come
 * from a string-array resource indexed by position, which needs at least two entries.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.fragments.ContactListFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.utils.PermissionsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForwardContentPagerAdapter extends FragmentPagerAdapter {

    private final String[] TITLES;
    private ContactListFragment mRecentChatsFragment;
    private ContactListFragment mContactsFragment;
    private String addressBookContactsPhoneNumbersAndNames;

    public ForwardContentPagerAdapter(BaseProximityInterface parentActivity, FragmentManager fragmentManager) {
        super(fragmentManager);
        TITLES = ((Context) parentActivity).getResources().getStringArray(R.array.forward_content_tabs);

        mRecentChatsFragment = new ContactListFragment();
        mRecentChatsFragment.setBehavior(ContactListFragment.BEHAVIOR_FORWARDING);
        List<ContactObj> recentChats;
        // Uses the chat list fragment's sorted chats when that fragment exists; otherwise it asks
        // the activity's state manager.
        if (ContactsStateManager.getChatListFragment() != null) {
            recentChats = ContactsStateManager.getChatListFragment().getSortedChatsAndSetupIfNecessary();
        }
        else {
            recentChats = parentActivity.getContactsStateManager().getSortedChats();
        }
        SectionedContactRecyclerAdapter.ContactsSection chatsSection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, null);
        chatsSection.setContactObjContacts(recentChats);
        mRecentChatsFragment.addSection(chatsSection);

        mContactsFragment = new ContactListFragment();
        mContactsFragment.setBehavior(ContactListFragment.BEHAVIOR_FORWARDING);
        ArrayList<SimpleContactObj> contactsList = parentActivity.getContactsStateManager().getRosterSimpleContactsAndSetupIfNecessary();
        // Reads the field while the constructor is still running, before the setter can be called
        // on this instance.
        List<SimpleContactObj> nonZalleriaPhoneContacts = ContactsStateManager.getNonZalleriaPhoneContacts(parentActivity, addressBookContactsPhoneNumbersAndNames);
        // Appends phone contacts to the roster list, and the sort below then orders both kinds
        // together by display name.
        for (SimpleContactObj phoneContact : nonZalleriaPhoneContacts) {
            contactsList.add(phoneContact);
        }
        Collections.sort(contactsList, ContactsStateManager.contactDisplayNameComparator);
        SectionedContactRecyclerAdapter.ContactsSection contactsSection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, contactsList);
        mContactsFragment.addSection(contactsSection);

        // Without both contact permissions, a permission-prompt section is added after the
        // contacts section.
        if (!PermissionsHelper.hasPermissions((Context)parentActivity,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"})) {
            SectionedContactRecyclerAdapter.SpecialSection sectionAddressBookPermissionPrompt = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_ADDRESS_BOOK_PERMISSION_PROMPT);
            mContactsFragment.addSection(sectionAddressBookPermissionPrompt);
        }
    }

    /**
     * Only stores the value; the lists built in the constructor are not rebuilt.
     */
    public void setAddressBookContactsPhoneNumbersAndNames(String addressBookContactsPhoneNumbersAndNames) {
        this.addressBookContactsPhoneNumbersAndNames = addressBookContactsPhoneNumbersAndNames;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int index) {

        final Fragment fragment;
        switch (index) {
            case 0:
                fragment = mRecentChatsFragment;
                break;
            case 1:
                fragment = mContactsFragment;
                break;
            // Unreachable while getCount returns 2, since the pager asks only for positions 0 and
            // 1.
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
