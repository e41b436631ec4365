/*
 * Shows the user's roster contacts in one section of a ContactListFragment, sorted by display
 * name, with an optional theme color from the intent. onCreate loads the contacts before setting
 * up the toolbar. initContacts builds the section, sorts it and places the fragment in the
 * contactlistparent container. onDestroy removes the USERS_TO_DISPLAY entry from StaticStorage.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class MyFriendsListActivity extends BaseProximityActionBarActivity {


	public final static String THEME_COLOR = "theme_color";
	private String themeColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		setContentView(R.layout.users_list);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as
		// one with no leading "#" that is not a known color name.
		themeColor =  intent.getStringExtra(THEME_COLOR);
		// Called with false, so the fragment always gets behavior 3 from this screen.
		initContacts(false);

		removeToolbarElevation();
		if (themeColor != null) {
			TeamsHelper.initChannelTheme(this, Color.parseColor(themeColor));
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.my_friends);
		}
	}

	private void initContacts(boolean openChatOnClick) {
		ContactListFragment usersFragment = new ContactListFragment();
		usersFragment.setBehavior(openChatOnClick ? 4 : 3);
		SectionedContactRecyclerAdapter.ContactsSection myFriendsSection = new SectionedContactRecyclerAdapter.ContactsSection(1, null, null);
		ArrayList<SimpleContactObj> usersToDisplay = new ArrayList<>();

		// Each ContactObj is added to a list typed as SimpleContactObj, the type the section's
		// setContacts takes.
		for (ContactObj contact: getContactsStateManager().getRosterContactsAndSetupIfNecessary()) {
			usersToDisplay.add(contact);
		}

		// Sorting happens before setContacts, so the section receives contacts already in
		// display-name order.
		Collections.sort(usersToDisplay, ContactsStateManager.contactDisplayNameComparator);
		myFriendsSection.setContacts(usersToDisplay);
		usersFragment.addSection(myFriendsSection);


		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.contactlistparent, usersFragment);
		fragmentTransaction.commit();
	}

	@Override
	public String getScreenName() {
		return "My Friends View";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: // handle ActionBar "back" button
				finish();
				break;
			default:
				// Nothing
				break;
		}

		// Returns true for every item, so unknown menu items are consumed here and never reach the
		// base class.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and drops the shared USERS_TO_DISPLAY object when this screen
		// is destroyed.
		StaticStorage.removeInMemoryObject(StaticStorage.USERS_TO_DISPLAY);
	}
}
