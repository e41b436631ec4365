/*
 * Supplies a view pager with fragments stored in the order addFragment receives them, paired by
 * position with tab icon ids and empty titles. getCount is fixed at the two titles, so two
 * fragments must be added before the pager asks for items.
 */
package com.zalleria.ui.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.zalleria.R;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String[] TITLES = {"",""};
    private int[] drawablesIds = {R.drawable.tab_chat_drawable, R.drawable.tab_contacts_drawable};
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    Activity activity;

    public MainPagerAdapter(FragmentManager fm, Activity _activity) {
        super(fm);
        activity = _activity;
    }

    /**
     * Matches the exact runtime class of each fragment, so a subclass does not match; returns the
     * first match or -1.
     */
    public int getFragmentPosition(Class _class){
        for(int i = 0; i < fragments.size(); ++i){
            if(fragments.get(i).getClass().equals(_class)){
                return i;
            }
        }
        return -1;
    }

    public void addFragment(Fragment f){
        fragments.add(f);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are empty strings; tabs are told apart by the icons from getDrawableId.
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("ViewPager","Get Position " + position + " " + fragments.get(position).toString());
        return fragments.get(position);
    }

    public int getDrawableId(int position) {
        return drawablesIds[position];
    }

    @Override
    public int getCount(){
        // The count comes from TITLES, not from the fragments list.
        return TITLES.length;

    }

}
