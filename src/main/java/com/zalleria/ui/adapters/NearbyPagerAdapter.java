/*
 * Serves a two-page tab pager: page 0 is the nearby contact list and page 1 the nearby history
 * list. Each page is a ContactListFragment created once in the constructor with the nearby
 * behavior and a single section with id 1. Page titles come from a string array resource indexed
 * by position. The two update methods replace section 1 of the matching fragment and ask it to
 * redraw, and the history update also turns on the empty-state layout when the list is null or
 * empty.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.fragments.ContactListFragment;

import java.util.List;

public class NearbyPagerAdapter extends FragmentPagerAdapter {

    private final String[] TITLES;
    private ContactListFragment nearbyListFragment;
    private ContactListFragment nearbyHistoryListFragment;

    public NearbyPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        // getPageTitle indexes this array by position, so the resource needs at least two entries.
        TITLES = ctx.getResources().getStringArray(R.array.nearby_tabs);

        nearbyListFragment = new ContactListFragment();
        nearbyListFragment.setBehavior(ContactListFragment.BEHAVIOR_NEARBY);
        // Section id 1 is the id the update methods later pass to updateSectionWithContacts.
        SectionedContactRecyclerAdapter.ContactsSection nearbySection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, null);
        nearbyListFragment.addSection(nearbySection);

        nearbyHistoryListFragment = new ContactListFragment();
        nearbyHistoryListFragment.setBehavior(ContactListFragment.BEHAVIOR_NEARBY);
        // Only the history page gets a custom empty-state layout.
        nearbyHistoryListFragment.setEmptyStateLayoutID(R.layout.empty_nearby_history);
        SectionedContactRecyclerAdapter.ContactsSection nearbyHistorySection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, null);
        nearbyHistoryListFragment.addSection(nearbyHistorySection);
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem, which handles exactly indices 0 and 1.
        return 2;
    }

    @Override
    public Fragment getItem(int index) {



        // The same fragment instances are returned every time, so updates sent through this
        // adapter reach the pages on screen.
        switch (index) {
            case 0:
                return nearbyListFragment;
            case 1:
                return nearbyHistoryListFragment;
        }

        // Reached only for an index outside 0 to 1.
        return null;
    }

   public void updateNearbyList(List<ContactObj> nearby) {
       if(nearbyListFragment != null){
           // Replaces all contacts in section 1 with the given list, then triggers a redraw.
           nearbyListFragment.updateSectionWithContacts(1, nearby);
           nearbyListFragment.notifyDataSetChanged();
       }
    }

    public void updateNearbyHistoryList(List<ContactObj> nearby) {
        if(nearbyHistoryListFragment != null){
            nearbyHistoryListFragment.updateSectionWithContacts(1, nearby);
            nearbyHistoryListFragment.notifyDataSetChanged();
        }
        // A null or empty list switches the history page to its empty-state layout.
        if(nearby==null || nearby.size()==0){
            nearbyHistoryListFragment.showEmptyState(true);
        }
    }

}
