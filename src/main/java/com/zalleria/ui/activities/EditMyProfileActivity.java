/*
 * Lets the signed-in user edit their given name, family name, username and avatar, then writes
 * them into their own vCard. onCreate loads the user's own contact and fills the form from it and
 * from MyInfo. Tapping the avatar starts a gallery pick; onActivityResult copies the picked image
 * to a cache file, corrects its rotation, crops it square and decodes it into newAvatar. The
 * continue action requires a given name and then runs tryToSetUsername. If no username change was
 * attempted, saveVCardInfo and finish run at once; otherwise they wait for the server's reply in
 * the callback.
 */
package com.zalleria.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageGuaranteedUploadHelper;
import com.zalleria.utils.ImageUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Displays my profile information for me to edit.
 * 
 * The information to collect:
 * <ul>
 * <li>given name</li>
 * <li>family name</li>
 * <li>username</li>
 * <li>avatar</li>
 * </ul>
 */
public class EditMyProfileActivity extends BaseProximityActionBarActivity {
    /**
     * Request code passed to startActivityForResult for the gallery pick, and checked again in
     * onActivityResult to tell it apart from Crop.REQUEST_CROP.
     */
    public static final int SET_PROFILE_AVATAR = 14456;

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private ImageView mAvatar;
    private TextView mAvatarText;
    private EditText mUsernameEditText;
    /**
     * Username read from the vCard when the form was filled. tryToSetUsername compares the entered
     * text against it, it is replaced only after the server accepts a new name, and saveVCardInfo
     * writes it back.
     */
    private String mUserName;
    private ContactObj myContact;
    private ImageGuaranteedUploadHelper imageGuaranteedUploadHelper;

    // newAvatar will be written to the contact vCard if it's set
    private Bitmap newAvatar;
    /**
     * Cache file that receives the picked image and is cropped in place. It is set in
     * onActivityResult and deleted once the crop result has been decoded.
     */
    private File tmpCropFile = null;

    /**
     * Matches a string made only of Unicode letters; it is applied to the first character of a
     * username.
     */
    private static final String UNICODE_LETTER_PATTERN_STRING = "^[\\p{L}]+$";
    /**
     * Matches a whole username made of Unicode letters, digits, underscores and periods, e.g.
     * "anna.k_2" passes and "anna-k" fails on the hyphen.
     */
    private static final String UNICODE_LETTER_OR_NUMBER_OR_UNDERLINE_OR_PERIOD_PATTERN_STRING = "^[\\p{L}\\p{N}_.]+$";

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.editprofile);

	myContact = MyInfo.getMyContact(this);
	// Without the user's own contact there is nothing to edit, so the activity closes before any
	// view field is assigned.
	if (myContact == null) {
	    Log.e(TAG,
		    "Something has gone horribly  wrong!  We don't have a contact for ourselves?");
	    finish();
	} else {
	    mEditFirstName = (EditText) this
		    .findViewById(R.id.myProfileEditMyFirstName);
	    mEditLastName = (EditText) this
		    .findViewById(R.id.myProfileEditMyLastName);
	    mEditLastName.setOnEditorActionListener(doneKeyListener);
	    mAvatar = (ImageView) this.findViewById(R.id.myProfileMyAvatar);
	    mAvatar.setOnClickListener(avatarClickListener);
	    mAvatarText = (TextView) this
	    	.findViewById(R.id.myProfileMyAvatarText);
	    mUsernameEditText = (EditText) this
		    .findViewById(R.id.myProfileUsernameEditText);

	    // Must come after the views are looked up, since populateData writes into them.
	    populateData();

	    imageGuaranteedUploadHelper = new ImageGuaranteedUploadHelper(this);

	    removeToolbarElevation();
	    if (getSupportActionBar() != null) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(
			getResources().getString(R.string.edit_profile_title));
	    }
	}
    }

    /**
     * Listener that hides the soft keyboard when the done button on the
     * keyboard has been clicked.
     */
    TextView.OnEditorActionListener doneKeyListener = new TextView.OnEditorActionListener() {
	@Override
	public boolean onEditorAction(TextView textView, int actionId,
		KeyEvent event) {
	    // Returning false for any other action leaves it to the editor's default handling.
	    boolean handled = false;
	    if (actionId == EditorInfo.IME_ACTION_DONE) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditLastName.getWindowToken(), 0);
		handled = true;
	    }
	    return handled;
	}
    };

    /**
     * Listener that launches a new activity for the user to pick an avatar
     * image.
     */
    View.OnClickListener avatarClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    Intent i = new Intent(Intent.ACTION_PICK,
		    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    startActivityForResult(i, SET_PROFILE_AVATAR);
	}
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home: // hit back arrow
	    finish();
	    break;
	case R.id.action_continue:
	    final String enteredFirstName = mEditFirstName.getText().toString()
		    .trim();
	    if (enteredFirstName.length() == 0) {
		Toast.makeText(
			this,
			R.string.registrationProfileNameIsRequired,
			Toast.LENGTH_SHORT).show();
	    } else {
		// Lowercased and trimmed before comparison, so "Anna.K " is checked and stored as
		// "anna.k".
		final String enteredUsername = mUsernameEditText.getText()
			.toString().toLowerCase().trim();
		// A true result means a change was attempted, including one rejected locally for length or
		// characters, so saving waits for the callback. On a local rejection no request is sent,
		// so nothing is saved and the screen stays open.
		boolean newUsernameWasSet = tryToSetUsername(this, mUserName,
			enteredUsername, new IQPacketCallback() {
			    @Override
			    public void onReceive(Packet packet) {
				// An IQ of type error means the server refused the name; the dialog is posted to
				// the UI thread and skipped if the activity is already closing. Only a packet that
				// is not an IQ reaches the branch that stores the name, saves and finishes.
				if (packet instanceof IQ) {
				    final IQ packetIQ = (IQ) packet;
				    if (packetIQ.getType().equals(IQ.Type.error)) {
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						if (!isFinishing()) {
						    Properties props = new Properties();
						    props.put(
							    "reason",
							    "Name Unavailable");
						    AnalyticsUtils
							    .track("Failed to Set Custom Username",
								    props);
						    new AlertDialog.Builder(
							    EditMyProfileActivity.this)
							    .setIcon(
								    android.R.drawable.ic_dialog_alert)
							    .setMessage(
								    getString(
									    R.string.username_not_available_server,
									    enteredUsername))
							    .setPositiveButton(
								    R.string.ok,
								    null)
							    .show();
						}
					    }
					});
				    }
				} else {
				    AnalyticsUtils.track("Set Custom Username");
				    mUserName = enteredUsername;
				    saveVCardInfo();
				    finish();
				}
			    }
			});
		// No change was attempted, e.g. the name is unchanged or both old and new are empty, so
		// the profile is saved straight away.
		if (!newUsernameWasSet) {
		    saveVCardInfo();
		    finish();
		}
	    }
	    break;
	}

	return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    /**
     * Checks whether the entered username differs from the stored one; if it does, validates it
     * and queues a server request whose reply goes to resultCallback. Returns true whenever a
     * change was attempted, even when validation failed and nothing was sent, and false when the
     * names match or both are empty. Example: old "anna.k" and new "ab" returns true and shows the
     * length error; old null and new "" returns false. newUsername must not be null.
     */
    public static boolean tryToSetUsername(
	    BaseProximityActionBarActivity activity, String oldUsername,
	    String newUsername, IQPacketCallback resultCallback) {
	boolean triedToSetNewUsername = false;
	if ((TextUtils.isEmpty(oldUsername) && !TextUtils
		.isEmpty(newUsername))
		|| (!TextUtils.isEmpty(oldUsername) && !newUsername
			.equals(oldUsername))) {
	    triedToSetNewUsername = true;
	    if (newUsername.length() < 5) {
		// Usernames shorter than five characters are rejected and the
		// user is told the minimum length.
		AndroidUtil.showErrorMessage(activity, activity.getString(
			R.string.username_not_available_length, newUsername));
	    } else if (!newUsername.substring(0, 1).matches(
		    UNICODE_LETTER_PATTERN_STRING)
		    || !newUsername
			    .matches(UNICODE_LETTER_OR_NUMBER_OR_UNDERLINE_OR_PERIOD_PATTERN_STRING)) {
		// Rejects a name whose first character is not a letter, e.g. "2anna", or that contains any
		// disallowed character anywhere, e.g. "anna k".
		AndroidUtil
			.showErrorMessage(
				activity,
				activity.getString(
					R.string.username_not_available_character_issue,
					newUsername));
	    } else {
		// Only names that pass both checks are sent, and the outcome arrives later through
		// resultCallback.
		activity.addXMPPAction(new XMPPActions.AttemptToSetUsernameAction(
			newUsername, resultCallback));
	    }
	}
	return triedToSetNewUsername;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.okmenu, menu);
	enableContinueMenuItem(menu);

	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enables the continue menu option.
     */
    private void enableContinueMenuItem(Menu menu) {
	MenuItem doneMenuItem = menu.findItem(R.id.action_continue);
	// Full opacity, matching the enabled state.
	doneMenuItem.getIcon().setAlpha(255);
	doneMenuItem.setEnabled(true);
    }

    /**
     * Populate the form with data.
     */
    private void populateData() {
	mEditFirstName.setText(MyInfo.getFirstName());
	mEditLastName.setText(MyInfo.getLastName());
	// Places the cursor at the end of the given name.
	mEditFirstName.setSelection(mEditFirstName.length());

	// With no full avatar a placeholder is shown and the prompt text stays visible.
	Bitmap avatar = myContact.getFullAvatar();
	if (avatar != null) {
	    mAvatar.setImageBitmap(avatar);
	    mAvatarText.setVisibility(View.GONE);
	} else {
	    mAvatar.setImageBitmap(myContact.getPlaceholderAvatar(this));
	    mAvatarText.setVisibility(View.VISIBLE);
	}

	// This is null when the vCard has no USERNAME field. The edit box is then left empty, and
	// tryToSetUsername treats null as an empty old name.
	mUserName = myContact.getParsedVCard().getField("USERNAME");
	if (mUserName != null) {
	    mUsernameEditText.setText(mUserName);
	}
    }

    /**
     * After the user picks an avatar image, crop it; after cropping, show the
     * cropped avatar.
     * 
     * @param requestCode
     *            SET_PROFILE_AVATAR - the user picked an avatar from gallery;
     *            crop it for use. Crop.REQUEST_CROP - the crop has finished
     * @param resultCode
     *            nothing is done unless it is RESULT_OK
     * @param data
     *            intent containing request data
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
		
	if (resultCode == RESULT_OK) {
	    if (requestCode == SET_PROFILE_AVATAR) {
		if (data != null) {
		    Uri imageUri = data.getData();
		    if (imageUri != null) {
			File outputDir = this.getCacheDir();
			try {
			    // The picked content is copied to a private cache file so it can be rotated and
			    // cropped as a plain file.
			    tmpCropFile = File.createTempFile(
				    "editprofileavatar", null, outputDir);
			    ImageUtils.copyStreamToFile(getContentResolver()
				    .openInputStream(data.getData()), tmpCropFile);

			    // try to fix image rotation if it's set
			    int imageRotation = ImageUtils
				    .getImageRotation(tmpCropFile);
			    // Only a positive rotation value is corrected; zero leaves the file as copied.
			    if (imageRotation > 0)
				ImageUtils.fixRotation(tmpCropFile,
					imageRotation);

			    // Source and destination are the same file, so the crop overwrites the copy; the
			    // result comes back with Crop.REQUEST_CROP.
			    Crop.of(Uri.fromFile(tmpCropFile),
				    Uri.fromFile(tmpCropFile)).asSquare()
				    .start(this);
			} catch (Exception e) {
			    e.printStackTrace();
			}

			// Placed after the try block, so the event is recorded even when copying or starting
			// the crop failed.
			AnalyticsUtils.track("Manually Uploaded Avatar");
		    }
		}
	    } else if (requestCode == Crop.REQUEST_CROP
		    && tmpCropFile != null) {
		// Reached only after a crop was started from here, since tmpCropFile must be set. The
		// decoded bitmap becomes newAvatar, which saveVCardInfo later writes and uploads.
		try {
		    // create bitmap
		    newAvatar = ImageUtils.decodeFileToChatSize(tmpCropFile);
		    mAvatar.setImageBitmap(newAvatar);
		    mAvatarText.setVisibility(View.GONE);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		// TODO - only do this if file was created, not just if variable
		// is set
		try {
		    // The bitmap is already in memory, so the cache copy is removed.
		    tmpCropFile.delete();
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * Saves the entered data to my vCard and uploads it.
     */
    private void saveVCardInfo() {
	// Edits the contact's parsed vCard object directly, then hands it to the contacts state
	// manager and queues its upload.
	VCard vcard = myContact.getParsedVCard();

	// save name
	String newFName = mEditFirstName.getText().toString().trim();
	String newLName = mEditLastName.getText().toString().trim();
	{
	    String oldFName = vcard.getFirstName();
	    String oldLName = vcard.getLastName();
	    vcard.setFirstName(newFName);
	    vcard.setLastName(newLName);
	    MyInfo.setMyName(this, newFName, newLName);

	    Properties props = new Properties();
	    // Analytics events are sent only for names that actually changed. newFName is never null
	    // here, so equals is safe to call on it even when the old name is null.
	    if (!newFName.equals(oldFName)) {
		props.put("oldName", oldFName);
		props.put("newName", newFName);
		AnalyticsUtils.track("Edited Given Name", props);
	    }
	    if (!newLName.equals(oldLName)) {
		props.put("oldName", oldLName);
		props.put("newName", newLName);
		AnalyticsUtils.track("Edited Family Name", props);
	    }
	}

	// At this point mUserName is either the original username or the one the server has just
	// accepted.
	vcard.setField("USERNAME", mUserName);
	vcard.setField("PUBLICTOKEN", myContact.getPublictoken());

	// The boolean passed to setMyVCard tells it whether the avatar changed in this edit.
	if (newAvatar != null) {
	    vcard.setAvatar(MyInfo.formatAvatar(newAvatar));
	    getContactsStateManager().setMyVCard(myContact, vcard, true);
	} else
	    getContactsStateManager().setMyVCard(myContact, vcard, false);

	getContactsStateManager().updateContactInfo(myContact.getJid(), vcard);
	addXMPPAction(new XMPPActions.UploadMyVCardAction(this, vcard));
	MyInfo.identify(this);
	
	// The bitmap is also sent through the guaranteed upload helper, separately from the vCard
	// upload queued above.
	if (newAvatar != null)
	    imageGuaranteedUploadHelper.uploadAvatarToServer(newAvatar);

    }

    @Override
    public String getScreenName() {
	return "Edit Profile View";
    }

    /**
     * Formats a date to what's local to the current activity.
     */
    private String formatDate(int year, int month, int day) {
	// Uses the device's short date format; month is zero-based as in GregorianCalendar, so month 0
	// is January.
	DateFormat formater = android.text.format.DateFormat.getDateFormat(this);
	GregorianCalendar calendar = new GregorianCalendar(year, month, day);
	return formater.format(calendar.getTime());
    }
}
