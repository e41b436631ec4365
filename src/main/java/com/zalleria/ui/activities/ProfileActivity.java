/*
 * Shows a contact's profile screen by resolving a ContactObj, its parsed vCard and its JID or
 * public token, then handing all three to a ProfileFragment placed in profile_root. The contact
 * comes either from a stored contact ID in the intent, or from vCard XML plus a JID or public
 * token, in which case an unknown contact is built in memory. The options menu blocks, unblocks or
 * removes the contact by sending XMPP actions; block flags are written to preferences only after
 * an error-free reply. Each onStart reloads the contact and asks for its subscription status, and
 * an optional disappearing timer closes the screen once the app leaves the foreground.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.fragments.ProfileFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class ProfileActivity extends BaseProximityActionBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Intent extra keys; ReactionsUserListActivity passes the ID under the literal "CONTACT_ID",
	 * so this value must not change.
	 */
	public static final String CONTACT_ID_EXTRA = "CONTACT_ID";
	public static final String CONTACT_CARD_EXTRA = "contactcard";
	public static final String CONTACT_JID_EXTRA = "contactJID";
	public static final String OPEN_EDIT_PROFILE = "openEditProfile";
	public static final String STARTING_DISAPPEARING_TIMER = "starting_timer";
	private ProfileFragment profileFragment;
	/**
	 * The contact being shown; it is replaced on reload in onStart and triggerUpdate, and by the
	 * user's own contact when the profile is their own.
	 */
	ContactObj contact;
	MenuItem blockUserMenuItem, unblockUserMenuItem, removeFromContactsMenuItem;
	private int mContactID;
	private VCard mVCard;
	/**
	 * Holds the public token for public contacts and the JID otherwise; it is passed to the
	 * fragment unchanged.
	 */
	private String mJIDorPublicToken;
	/**
	 * Zero means no timer; a positive value both starts auto-hide and makes onStop close this
	 * screen when the app goes to the background.
	 */
	private int disappearingTimerValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity statically with the contacts state manager.
		ContactsStateManager.setProfileActivity(this);
		Intent myIntent = getIntent();
		// -1 means no ID was passed, so the vCard and JID extras are used instead.
		mContactID = myIntent.getIntExtra(CONTACT_ID_EXTRA, -1);
		if (mContactID != -1) {
			contact = getContactsStateManager().getContactByID(mContactID);
			mVCard = contact.getParsedVCard();
			mJIDorPublicToken = contact.isPublic() ? contact.getPublictoken() : contact.getJid();
		} else {
			try {
				// If parsing fails, mVCard stays null, so a non-phone contact gets a vCard lookup
				// and the screen closes below.
				mVCard = VCardProvider.createVCardFromXML(myIntent.getStringExtra(CONTACT_CARD_EXTRA));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mJIDorPublicToken = myIntent.getStringExtra(CONTACT_JID_EXTRA);
			contact = getContactsStateManager().getContactByJIDOrPublicToken(mJIDorPublicToken);
			// An unknown contact is built in memory only; nothing here saves it.
			if (contact == null) {
				contact = new ContactObj();
				contact.setVcard(mVCard, true);
				if (ProximityXMPPService.isPublicToken(mJIDorPublicToken)) {
					contact.setPublictoken(mJIDorPublicToken);
				} else {
					contact.stripResourceAndSetJID(mJIDorPublicToken);
				}

			}
		}
		// Without a vCard, a non-phone contact only gets a lookup request and the screen closes
		// instead of opening.
		if (mVCard == null && !contact.isPhoneUser()) {
			addXMPPAction(new XMPPActions.LookUpVCardAction(contact.getJid(), contact.getPublictoken(), null));
			finish();
		} else if (MyInfo.getMyJID() == null) {
			finish();
		} else {
			// For the user's own profile, the vCard is uploaded and the own contact and vCard
			// replace the resolved ones before the fragment is built.
			if (MyInfo.getMyJID().equals(contact.getJid())) {
				MyInfo.uploadMyVcard(this);
				contact = MyInfo.getMyContact(this);
				mVCard = contact.getParsedVCard();
			}
			setContentView(R.layout.profile);
			disappearingTimerValue = myIntent.getIntExtra(STARTING_DISAPPEARING_TIMER, 0);
			if (disappearingTimerValue > 0) {
				// The timer gets one more than the extra's value, e.g. an extra of 5 starts it
				// with 6.
				startTimerBeforeAutohide(disappearingTimerValue + 1);
			}
			removeToolbarElevation();
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(getDisplayableName());
			}
			// Must run before the transaction, since replace uses the profileFragment it creates.
			initFragment();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.replace(R.id.profile_root, profileFragment);
			fragmentTransaction.commit();
		}
	}

	private void initFragment(){
		profileFragment = new ProfileFragment();

		profileFragment.setContact(contact);
		profileFragment.setVCard(mVCard);
		profileFragment.setJIDOrPublicToken(mJIDorPublicToken);
		profileFragment.setParentActivity(this);
		// When OPEN_EDIT_PROFILE is true, the fragment is told to act as if its edit button were
		// pressed.
		profileFragment.setClickOnEditProfileButton(getIntent().getBooleanExtra(OPEN_EDIT_PROFILE, false));
	}

	@NonNull
	private String getDisplayableName() {
		// The title falls back to "Profile" when no contact is set and becomes "Me" when the
		// contact's JID matches the user's own.
		String displayableName = "Profile";
		if (contact != null) {
			if (contact.getJid() != null && contact.getJid().equals(MyInfo.getMyJID())) {
				displayableName = "Me";
			} else {
				displayableName = contact.getDisplayableName();
			}
		}
		return displayableName;
	}


	@Override
	public void triggerUpdate() {
		// The contact is reloaded only when a UI updater exists; the fragment is then refreshed
		// with whatever contact is current.
		if (getUIUpdater() != null) {
			contact = getContactsStateManager().reload(contact);
		}
		super.triggerUpdate();
		if (profileFragment != null) {
			profileFragment.triggerUpdate();
		}
	}

	public ContactObj getContact() {
		return contact;
	}

	@Override
	public void onServiceConnected(XMPPBinder binder) {
		ContactsStateManager.setXMPPBinder(binder);
		ChatViewStateManager.setXMPPBinder(binder);
		// A fresh vCard is requested only for other people's profiles, never for the user's own.
		if (MyInfo.getMyJID() != null && !MyInfo.getMyJID().equals(contact.getJid())) {
			getContactsStateManager().updateVCard(contact);//get an updated version of the contact
		}
	}

	@Override
	public String getScreenName() {
		return "Profile View";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		// For null, public or own contacts the whole settings entry is hidden and the three item
		// fields stay unset; they are read only after profile_settings is tapped.
		if (isBlockDisabled(contact)) {
			menu.findItem(R.id.profile_settings).setVisible(false);
		}
		else {
			blockUserMenuItem = menu.findItem(R.id.action_block_user);
			unblockUserMenuItem = menu.findItem(R.id.action_unblock_user);
			removeFromContactsMenuItem = menu.findItem(R.id.action_remove_from_contacts);
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isBlockDisabled(ContactObj contact) {
		// The null check comes first so the later calls are skipped for a null contact.
		return contact == null || contact.isPublic() || contact.getJid().equals(MyInfo.getMyJID());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // Navigate us back to the parent Activity
                break;
			case R.id.profile_settings:
				// Sub-item visibility is worked out each time settings is opened, from the stored
				// block flag; removal is offered only while the contact is in the roster.
				if (PreferenceUtils.getUserIsBlocked(this, contact.getJid())) {
					blockUserMenuItem.setVisible(false);
					unblockUserMenuItem.setVisible(true);
				}
				else {
					blockUserMenuItem.setVisible(true);
					unblockUserMenuItem.setVisible(false);
				}
				removeFromContactsMenuItem.setVisible(contact.isInRoster());
				break;
			case R.id.action_block_user:
				blockUser();
				break;
			case R.id.action_unblock_user:
				unblockUser();
				break;
			case R.id.action_remove_from_contacts:
				removeFromContacts();
				break;
		}
		// Every item, including unhandled ones, is reported as consumed.
		return true;
	}

	private void blockUser() {
		// The whole blocked list is sent, with the JID added only if it is not already there, so
		// repeated blocks don't duplicate it.
		ArrayList<String> blockedUserJIDs = PreferenceUtils.getBlockedUserJIDs(this);
		if (!blockedUserJIDs.contains(contact.getJid())) {
			blockedUserJIDs.add(contact.getJid());
		}
		addXMPPAction(new XMPPActions.SetBlockedUsersAction(blockedUserJIDs, new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				// Either a packet error or an IQ of type error leaves the local flag untouched; on
				// success the flag is set and the server connection refreshed.
				if (packet.getError() != null || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
					return;
				}

				PreferenceUtils.setUserIsBlocked(ProfileActivity.this, contact.getJid(), true);
				MyInfo.refreshServerConnection(ProfileActivity.this);
			}
		}));
	}

	private void unblockUser() {
		ArrayList<String> blockedUserJIDs = PreferenceUtils.getBlockedUserJIDs(this);
		// Removing a JID that is not listed leaves the list as it was, and the list is still sent.
		blockedUserJIDs.remove(contact.getJid());
		addXMPPAction(new XMPPActions.SetBlockedUsersAction(blockedUserJIDs, new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				if (packet.getError() != null || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
					return;
				}

				PreferenceUtils.setUserIsBlocked(ProfileActivity.this, contact.getJid(), false);
			}
		}));
	}

	private void removeFromContacts() {
		// Status codes are written directly: a subscription status of 4 becomes 3 and any other
		// becomes 0. The contact is then saved, dropped from the roster cache and removed from the
		// server roster, and other screens are flagged for update before this one refreshes.
		contact.setContactOrMembershipStatus(6);
		if (contact.getSubscriptionStatus() == 4) {
			contact.setSubscriptionStatusDirectly(3);
		} else {
			contact.setSubscriptionStatusDirectly(0);
		}
		getContactsStateManager().save(contact);
		ContactsStateManager.removeCachedRosterContact(contact);
		addXMPPAction(new XMPPActions.RemoveJidFromRosterAction(contact.getJid()));
		ContactsStateManager.setPendingFragmentsUpdate();
		triggerUpdate();
	}

	@Override
	protected void onStart() {
		// Reloads the contact so the subscription request below uses the stored JID.
		contact = getContactsStateManager().reload(contact);
		super.onStart();
		// The current chat fragment's screenshot watcher is registered only if not already
		// registered, and its flag is set so later starts skip it.
		if (getChatViewStateManager().getCurrentFragment() != null && getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null
				&& !getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().isRegistered()) {
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
			getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(true);
		}
		// Subscription status is requested again on every start.
		addXMPPAction(new XMPPActions.GetSubscriptionStatusAction(getContactsStateManager(),contact.getJid()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (profileFragment != null) {
			profileFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The watcher is unregistered only when the whole app leaves the foreground, so moving to
		// another screen in the app keeps it active.
		if (!MyInfo.isInForeground()) {
			if (getChatViewStateManager().getCurrentFragment() != null && getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null) {
				getContentResolver().unregisterContentObserver(getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
				getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(false);
			}
		}
		if (disappearingTimerValue > 0 && !MyInfo.isInForeground()) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		// Only the add-profile-photo request is forwarded to the fragment; other request codes are
		// ignored.
		case PermissionsHelper.PERMISSION_REQUEST_ADD_PROFILE_PHOTO:
			profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
}
