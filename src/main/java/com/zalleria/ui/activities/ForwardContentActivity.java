/*
 * Hosts a tabbed pager from which the user picks a contact to forward content to. On creation it
 * discards fragments restored by the fragment manager, builds a ForwardContentPagerAdapter fed
 * with any address-book data from the "addressbook" extra, and can open straight on the contacts
 * tab. When the add-friends permission is granted, it clears the stored address-book contacts and
 * registers an observer whose completion restarts this activity with the new data on the contacts
 * tab. isActivityFinishedAfterSelection reports whether any forwarded payload is present.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.R;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.adapters.ForwardContentPagerAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.SlidingTabLayout;
import com.zalleria.utils.PermissionsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a contact to forward content to.
 */
public class ForwardContentActivity extends BaseProximityActionBarActivity
	implements ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Intent extra keys naming what is being forwarded and how the screen should open.
   */
  public final static String OPEN_TO_CONTACTS_TAB = "contactstab";
  public final static String FORWARD_TEXT = "proximity.forwardtext";
  public final static String FORWARD_IMAGE = "proximity.forwardimage";
  public final static String FORWARD_IMAGES = "proximity.forwardimages";
  public final static String FORWARD_CUSTOM_CAMERA_DATA = "proximity.forwardcustomcamera";
  public final static String FORWARD_CUSTOM_CAMERA_DISAPPEARING_TIME = "proximity.forwardcustomcameratime";

  private ViewPager viewPager;
  private ForwardContentPagerAdapter mAdapter;
  private SlidingTabLayout tabs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FragmentManager fragmentManager = getSupportFragmentManager();
    List<Fragment> fragmentList = fragmentManager.getFragments();
    // Restored fragments are removed so the new adapter creates fresh ones, and
    // executePendingTransactions applies the removals before the pager is set up.
    if (fragmentList != null) {
      // remove fragments restored by the fragment manager
      for (Fragment fragment : fragmentList) {
	if (fragment != null) {
	  fragmentManager.beginTransaction().remove(fragment).commit();
	}
      }
      fragmentManager.executePendingTransactions();
    }

    getTheme().applyStyle(R.style.NoToolbarShadow, true);
    setContentView(R.layout.forwardcontentactivity);

    viewPager = (ViewPager) findViewById(R.id.pager);
    mAdapter = new ForwardContentPagerAdapter(this, fragmentManager);
    mAdapter.setAddressBookContactsPhoneNumbersAndNames(getIntent()
	.getStringExtra("addressbook"));
    // 4 dp converted to pixels, e.g. 8 px at a display density of 2.0.
    final int pageMargin = (int) TypedValue.applyDimension(
	TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
	.getDisplayMetrics());

    // keep up to two pages on each side in memory
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(mAdapter);
    viewPager.setPageMargin(pageMargin);

    tabs = (SlidingTabLayout) findViewById(R.id.tabs);
    tabs.setTabsType(2);
    tabs.setDistributeEvenly(true);
    tabs.setViewPager(viewPager);
    tabs.setBackgroundColor(getResources().getColor(R.color.viewpager_background_color));

    // open to contacts tab when requested to do so
    if (getIntent().getBooleanExtra(OPEN_TO_CONTACTS_TAB, false))
      viewPager.setCurrentItem(1);

    removeToolbarElevation();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getString(R.string.select_contact));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: // hit back arrow
	finish();
	    break;
    }

    // Returns true for every item, so all menu selections are consumed here.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.select_contact_menu, menu);
    MenuItem doneMenuItem = menu.findItem(R.id.action_continue);
    // The continue action from the shared menu is hidden on this screen.
    doneMenuItem.setVisible(false);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public String getScreenName() {
    return "Forward Content View";
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The permission counts as granted only when there is at least one result and every entry is
    // granted; an empty array counts as denied.
    boolean permitted = grantResults.length > 0;
    for (int grantResult : grantResults)
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
	permitted = false;
	    break;
      }
    switch (requestCode) {
      // Only the add-friends request code is handled; any other code does nothing.
      case PermissionsHelper.PERMISSION_REQUEST_ADD_FRIENDS: {
	if (permitted) {
	  // clear stored address book contacts and set up the observer
	  ContactsSyncAdapterService.clearAddressBookContacts(this);

	  UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback addressBookSyncCompletionCallback = new UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback() {
	    @Override
	    public void onCompletion(String nonZalleriaContactsNumbersAndNames) {
	      // restart this activity with the address book data
	      Intent intent = ForwardContentActivity.this
		    .getIntent();
	      intent.putExtra(
		  "addressbook",
		  nonZalleriaContactsNumbersAndNames);

	      // open on the contacts tab
	      intent.putExtra(
		  ForwardContentActivity.OPEN_TO_CONTACTS_TAB,
		  true);

	      // The current intent is reused with the added extras; finishing and restarting makes
	      // onCreate rebuild the adapter with the address-book data.
	      ForwardContentActivity.this.finish();
	      ForwardContentActivity.this.startActivity(intent);
	    }
	  };
	  MainActivity.setupAddressBookContactsObserver(this,
	      addressBookSyncCompletionCallback);
	} else {
	  // On denial the helper shows its permission dialog for the same request code and
	  // permissions.
	  PermissionsHelper.showPermissionDialog(this, requestCode,
	      permissions);
	}
      }
    }
  }

  /**
   * Returns true when any forwarded payload is non-empty: message IDs, text, a single image, an
   * image list or custom camera data. Because && binds tighter than ||, each pair reads as
   * "present and non-empty". Example: only forwardedText "hi" gives true, while all nulls, an
   * empty text "" and an empty list give false.
   */
  public static boolean isActivityFinishedAfterSelection(
      ArrayList<String> forwardedMessagesXMPPIDs,
      String forwardedText, String forwardedImage, ArrayList<Parcelable> forwardedImages,
      String forwardedCustomCameraData) {
    return forwardedMessagesXMPPIDs != null
        && forwardedMessagesXMPPIDs.size() > 0
        || forwardedText != null && forwardedText.length() > 0
        || forwardedImage != null && forwardedImage.length() > 0
        || forwardedImages != null && forwardedImages.size() > 0
	|| forwardedCustomCameraData != null && forwardedCustomCameraData.length() > 0;
  }

}
