/*
 * Builds the friends tab from the friends_tab layout and wires its add-friends, my-friends and
 * added-me entries. It embeds a GroupsAndFriendsFragment in suggest_users_container. If both
 * contacts permissions are granted, that fragment is given an invite section built from
 * address-book contacts. A UIUpdater runs initUI, which refreshes the friend-count text and the
 * added-me counter. initFragment must run before the child transaction, because it creates
 * groupsFragment.
 */
package com.zalleria.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.AddedMeListActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MyFriendsListActivity;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.ProximityPreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FriendsFragment extends BaseProximityFragment {
    public static final int SUGGESTED_USERS_COUNT = 50;
    public static final int INVITE_USERS_COUNT = 12;
    private View fragmentView;
    private LinearLayout addByUsername;
    private LinearLayout shareUsername;
    private View quickAddParent;
    /**
     * Added-me count after skipped jids are removed. It is kept between refreshes so the badge is
     * refreshed only when the count grows.
     */
    private int addedMeCount;
    private LinearLayout addedMe;
    private TextView addedMeCounter;
    private GroupsAndFriendsFragment groupsFragment;
    private RelativeLayout myFriends;
    private RelativeLayout addFriends;
    private TextView addFriendsDescription;
    private boolean quickAddFragmentVisible = true;
    private ContactListFragment nearbyQuickAddListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("NearbyGroupsFragment", "onCreateView");
        fragmentView = inflater.inflate(R.layout.friends_tab, container, false);

        addFriends = (RelativeLayout) fragmentView.findViewById(R.id.add_friends);
        myFriends = (RelativeLayout) fragmentView.findViewById(R.id.my_friends);
        addFriendsDescription = (TextView) fragmentView.findViewById(R.id.my_friends_description);
        addedMe = (LinearLayout) fragmentView.findViewById(R.id.added_me);
        addedMeCounter = (TextView) fragmentView.findViewById(R.id.added_me_counter);

        // Hands initUI to the base class as the routine that refreshes this tab.
        setUIUpdater(new UIUpdater(new Runnable() {
            @Override
            public void run() {
                initUI();
            }
        }));
        initClickListeners();
        initFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.suggest_users_container, groupsFragment);
        // commitAllowingStateLoss lets the child fragment be attached even if the state has
        // already been saved, at the cost of losing this change on restore.
        fragmentTransaction.commitAllowingStateLoss();
        return fragmentView;
    }

    private void initUI() {
        ((MainActivity) getActivity()).getContactsStateManager().setupContacts();
        int friendCount = ContactsStateManager.getRosterContacts().size();
        // The singular string is used for exactly one friend. Any other count, including 0, uses
        // the formatted plural string.
        if (friendCount == 1) {
            addFriendsDescription.setText(getString(R.string.my_friend_description));
        } else {
            addFriendsDescription.setText(getString(R.string.my_friends_description, friendCount));
        }
        List<ContactObj> addedMeContacts = (((MainActivity) getActivity()).getContactsStateManager()).loadAddedMeContacts();
        final Set<String> skippedJids = ProximityPreferenceUtils.getAddedMeSkippedJids(getContext());
        Iterator<ContactObj> iterator = addedMeContacts.iterator();
        // Removing through the iterator drops skipped jids during the loop without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            ContactObj addedMeContact = iterator.next();
            if (skippedJids.contains(addedMeContact.getJid())) {
                iterator.remove();
            }
        }
        // The badge is refreshed only when the count grew since the last run. On the first run
        // addedMeCount is 0, so any remaining contact triggers it.
        if (addedMeContacts.size() > addedMeCount) {
            ((MainActivity) getActivity()).refreshFriendsTabBadge();
        }
        addedMeCount = addedMeContacts.size();
        if (addedMeCount > 0) {
            addedMeCounter.setText(String.valueOf(addedMeCount));
            addedMeCounter.setVisibility(View.VISIBLE);
        } else {
            addedMeCounter.setVisibility(View.GONE);
        }
        addedMe.setVisibility(View.VISIBLE);
    }

    private void initClickListeners() {
        addFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-friends action starts only when the fragment is attached to a
                // MainActivity.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onActionStart(1);
                }
            }
        });
        myFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyFriendsListActivity.class);
                intent.putExtra("theme_color", "#b94cff");
                startActivity(intent);
            }
        });
        addedMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddedMeListActivity.class);
                intent.putExtra("theme_color", "#f569ff");
                startActivity(intent);
            }
        });
    }

    private void initFragment() {
        groupsFragment = new GroupsAndFriendsFragment();
        // The invite section is added only when both read and write contacts permissions are
        // granted.
        if (PermissionsHelper.hasPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {
            addInviteContacts();
        }
    }

    /**
     * Shuffles the address-book contacts. The first 12 become the shown invitees and the next up
     * to 50 become suggestions, which are shuffled again. Any beyond that are ignored. For
     * example, 70 contacts give 12 invitees, 50 suggestions, and 8 left out.
     */
    private void addInviteContacts() {
        SectionedContactRecyclerAdapter.SuggestedContactsSection inviteSection = new SectionedContactRecyclerAdapter.SuggestedContactsSection(SectionedContactRecyclerAdapter.SECTION_SUGGESTED_USERS,getResources().getString(R.string.people_to_invite), null);
        ArrayList<SimpleContactObj> usersToDisplay = new ArrayList<>();
        ArrayList<SimpleContactObj> suggestedUsersToDisplay = new ArrayList<>();
        int startIndex = 0;
        ArrayList<SimpleContactObj> nonZalleriaPhoneContacts = ContactsStateManager.getNonZalleriaPhoneContacts((MainActivity) getActivity(), null);
        Collections.shuffle(nonZalleriaPhoneContacts);

        for (SimpleContactObj contact : nonZalleriaPhoneContacts) {
            if (startIndex < INVITE_USERS_COUNT) {
                usersToDisplay.add(contact);
            } else if (startIndex < INVITE_USERS_COUNT + SUGGESTED_USERS_COUNT) {
                suggestedUsersToDisplay.add(contact);
            } else {
                break;
            }
            startIndex++;
        }
        Collections.shuffle(suggestedUsersToDisplay);
        inviteSection.setContacts(usersToDisplay);
        inviteSection.setSuggestedContacts(suggestedUsersToDisplay);
        groupsFragment.addSection(inviteSection);
    }

    @Override
    public String getScreenName() {
        return "Nearby Tab";
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the count from the latest initUI run, or 0 before it has run.
     */
    public int getAddedMeCount() {
        return addedMeCount;
    }
}
