/*
 * Shows a contact's profile: an avatar, a name line and a single action button. On the user's own
 * profile it shows controls to change the avatar, post photos, edit the profile and open settings
 * instead of that button. Callers hand in the contact, vCard, token and parent activity through
 * setters before onCreateView. onCreateView inflates a header view and embeds it as the header of
 * a ProfileAllPhotosFragment placed in profileMainContainer. Refreshes go through triggerUpdate
 * and a UIUpdater wrapping updateUIRunnable, which reloads the contact and rebinds the header.
 * Picker and crop results return through onActivityResult, and storage-permission answers loop
 * back into postExistedImage.
 */
package com.zalleria.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.EditMyProfileActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.SettingsHomeActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ImageGuaranteedUploadHelper;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PermissionsHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Fragment for one profile; the header views are built in code and handed to the child photos
 * fragment rather than kept in this fragment's own layout.
 */
public class ProfileFragment extends BaseProximityFragment {

    /**
     * Request code for the multi-photo picker. It must differ from SET_PROFILE_PHOTO and
     * Crop.REQUEST_CROP because onActivityResult switches on these values.
     */
    public static final int ADD_PROFILE_PHOTO = 15543;
    /**
     * Key for the contact id in the photos fragment's arguments.
     */
    public static final String CONTACT_ID_EXTRA = "contactID";
    /**
     * Key for the vCard's string form in the photos fragment's arguments; it is put there only
     * when a vCard was set before onCreateView.
     */
    public static final String CONTACT_CARD_EXTRA = "contactcard";
    public static final String CONTACT_JID_EXTRA = "contactJID";
    /**
     * Request code for the single-image pick that starts the avatar change flow.
     */
    public static final int SET_PROFILE_PHOTO = 15544;

    private ProfileAllPhotosFragment mPhotosFragment;
    private ContactObj contact;
    private VCard mVCard;
    private BaseProximityActionBarActivity mActivity;
    /**
     * Cache file that carries the avatar image from the SET_PROFILE_PHOTO result to the crop
     * result; it is both the crop input and the crop output.
     */
    private File tmpCropFile = null;

    ImageView mAvatar;
    TextView mDisplayNameAndUsername;
    EmojiconTextView mSinglePrimaryActionButton;
    /**
     * Original background of the action button, kept so the Message state can restore it after the
     * Add state replaced it with the blue drawable.
     */
    private Drawable mSinglePrimaryActionButtonBackground;

    /**
     * Passed unchanged to MainActivity when the Message button opens the chat.
     */
    private String mJIDOrPublicToken;

    private static final String messageButtonText = "Message";
    private static final String addButtonText = "Add";

    /**
     * Static, so every instance shares it; it is reassigned from the host activity on each
     * onCreateView.
     */
    private static ContactsStateManager contactsStateManager;
    private ImageGuaranteedUploadHelper imageGuaranteedUploadHelper;

    private View mainContainer;
    private FrameLayout profilePostSomethingButton;
    private FrameLayout profileEditButton;
    private FrameLayout settingsButton;
    private LinearLayout profileEditAndSettingsButtonsContainer;

    /**
     * Requires the host activity to be a BaseProximityActionBarActivity, since the casts below
     * would otherwise throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("ProfileFragment", "onCreateView");

        View rootContainer = inflater.inflate(R.layout.contactprofile, container, false);

        contactsStateManager = ((BaseProximityActionBarActivity)getActivity()).getContactsStateManager();
        imageGuaranteedUploadHelper = new ImageGuaranteedUploadHelper((BaseProximityActionBarActivity)getActivity());

        // updateUIRunnable does the actual rebinding; the UIUpdater is the vehicle for running it.
        mUIUpdater = new UIUpdater(updateUIRunnable);

        // initUI also runs the contact-dependent setup, so the contact and vCard setters must have
        // been called before this point.
        initUI(rootContainer);

        return rootContainer;
    }

    /**
     * Takes effect for the click listener and photos fragment only if called before onCreateView;
     * later calls change only what updateUIRunnable shows.
     */
    public void setContact( ContactObj contact )
    {
            this.contact = contact;
    }

    public ContactObj getContact()
    {
        return contact;
    }

    /**
     * Does nothing when no contact is set, leaving the avatar without a listener and no photos
     * fragment, so later calls that go through mPhotosFragment are skipped.
     */
    private void initContactDependentUI()
    {
        if(contact != null)
        {
            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Own-profile detection compares the contact's JID with the logged-in user's
                    // JID; tapping the own avatar opens the system image picker, any other opens
                    // that contact's avatar gallery.
                    if (MyInfo.getMyJID().equals(contact.getJid())) {
                        Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, SET_PROFILE_PHOTO);
                    } else {
                        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        intent.putExtra("startingid", 0);
                        intent.putExtra("gallery_type", "gallery_type_profile_avatar");
                        startActivity(intent);
                    }
                }
            });


            // The photos fragment receives the contact id and, if present, the vCard text; the
            // header view is attached before the transaction so the fragment can show it when it
            // builds its list.
            mPhotosFragment = new ProfileAllPhotosFragment();
            Bundle args = new Bundle();
            args.putLong(CONTACT_ID_EXTRA, contact.getId());
            if (mVCard != null)
                args.putString(CONTACT_CARD_EXTRA, mVCard.toString());
            mPhotosFragment.setArguments(args);
            mPhotosFragment.setHeaderView(mainContainer);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // replace puts this new photos fragment in profileMainContainer in place of whatever
            // fragment it held.
            fragmentTransaction.replace(R.id.profileMainContainer, mPhotosFragment);
            fragmentTransaction.commit();

            // For the user's own profile, the action button is hidden and the post, edit and
            // settings controls are shown; for others, the button's state is decided later in
            // updateUIRunnable.
            if (MyInfo.getMyJID().equals(contact.getJid()))
            {
                mSinglePrimaryActionButton.setVisibility(View.GONE);
                profilePostSomethingButton.setVisibility(View.VISIBLE);
                profileEditAndSettingsButtonsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setVCard(VCard mVCard) {
        this.mVCard = mVCard;
    }

    public void setJIDOrPublicToken(String jidOrPublicToken) {
        mJIDOrPublicToken = jidOrPublicToken;
    }

    public void setParentActivity(BaseProximityActionBarActivity activity) {
        mActivity = activity;
    }

    /**
     * The header is inflated without a parent because it is attached later by the photos fragment,
     * not by this fragment's root layout.
     */
    private void initUI(View rootContainer) {
        mainContainer = LayoutInflater.from(getContext()).inflate(R.layout.contactinfo, null, false);

        mAvatar = (ImageView) mainContainer.findViewById(R.id.profileAvatar);
        mDisplayNameAndUsername = (TextView) mainContainer.findViewById(R.id.profile_nick_points);
        mSinglePrimaryActionButton = (EmojiconTextView) mainContainer.findViewById(R.id.profileSingleActionButton);
        mSinglePrimaryActionButtonBackground = mSinglePrimaryActionButton.getBackground();
        profilePostSomethingButton = (FrameLayout) mainContainer.findViewById(R.id.profilePostSomethingButton);
        profileEditAndSettingsButtonsContainer = (LinearLayout) mainContainer.findViewById(R.id.profileEditAndSettingsButtonsContainer);
        settingsButton = (FrameLayout) mainContainer.findViewById(R.id.profileSettingsButton);
        profileEditButton = (FrameLayout) mainContainer.findViewById(R.id.profileEditButton);

        initPostSomethingEmojiIcon();
        initClickListeners();

        // Must run after the findViewById calls above, since it uses mAvatar, the action button
        // and the own-profile containers.
        initContactDependentUI();

        // When the flag was set before creation, the edit screen opens immediately and a toast
        // asks the user to set a first name.
        if (clickOnEditProfileButton) {
            profileEditButton.performClick();
            Toast.makeText(getActivity().getApplicationContext(), "Please set your first name in the app.", Toast.LENGTH_LONG).show();
        }
    }

    private void initClickListeners() {
        profilePostSomethingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postExistedImage();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsHomeActivity.class));
            }
        });

        profileEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), EditMyProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * With both storage permissions granted, launches the app's multi-pick activity. Otherwise it
     * asks for them, and onRequestPermissionsResult calls this method again after a grant.
     */
    private void postExistedImage() {
        if (PermissionsHelper.hasPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            Intent i = new Intent("com.zalleria.ACTION_MULTIPLE_PICK");
            // The request code is also sent as an extra for the picker activity to read.
            i.putExtra("requestCode", ADD_PROFILE_PHOTO);
            startActivityForResult(i, ADD_PROFILE_PHOTO);
        } else {
            // The request code must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionsHelper.PERMISSION_REQUEST_ADD_PROFILE_PHOTO);
        }
    }

    private void initPostSomethingEmojiIcon() {
        TextView postSomethingButtonText = (TextView) mainContainer.findViewById(R.id.profilePostSomethingButtonText);
        // Prepends a fixed character sequence and a space to the localized label.
        postSomethingButtonText.setText("\uD83D\uDCF7 "  +  getString(R.string.post_something));
    }

    /**
     * Cancelled or empty results are ignored entirely, so none of the cases below run without
     * data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && data != null) {
            switch(requestCode) {
                case SET_PROFILE_PHOTO:
                    Uri avatarUri = data.getData();
                    if (avatarUri != null && getActivity() != null) {
                        File outputDir = getActivity().getCacheDir();
                        try {
                            //create a temporary file
                            tmpCropFile = File.createTempFile("editprofileavatar", null, outputDir);
                            //copy the data to a local file
                            ImageUtils.copyStreamToFile(getActivity().getContentResolver().openInputStream(data.getData()), tmpCropFile);

                            //fix the image rotation
                            int rotDegrees = ImageUtils.getImageRotation(tmpCropFile);
                            // Only a positive rotation is corrected; zero leaves the file
                            // untouched.
                            if (rotDegrees > 0)
                                ImageUtils.fixRotation(tmpCropFile, rotDegrees);

                            // Using the same URI for input and output means the square crop
                            // overwrites the temp file, which the REQUEST_CROP case then reads.
                            Crop.of(Uri.fromFile(tmpCropFile), Uri.fromFile(tmpCropFile)).asSquare().start(getActivity());

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "Could not update your profile photo.", Toast.LENGTH_LONG).show();
                        }

                        // Tracked once a URI and activity exist, even if the copy or crop launch
                        // above failed.
                        AnalyticsUtils.track("Manually Uploaded Avatar");

                    }

                    break;
                case Crop.REQUEST_CROP:
                    // Without a temp file from the pick step there is nothing to read, so this
                    // result is ignored.
                    if (tmpCropFile != null) {
                        try {
                            Bitmap selectedImage = ImageUtils.decodeFileToChatSize(tmpCropFile);
                            mAvatar.setImageBitmap(selectedImage);

                            // The contact's parsed vCard gets the new avatar, and the updated
                            // vCard is passed to setMyVCard and the image to the upload helper; a
                            // failure shows the same toast as the pick step.
                            VCard vcard = contact.getParsedVCard();
                            vcard.setAvatar(MyInfo.formatAvatar(selectedImage));

                            contactsStateManager.setMyVCard(contact, vcard, true);

                            imageGuaranteedUploadHelper.uploadAvatarToServer(selectedImage);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "Could not update your profile photo.", Toast.LENGTH_LONG).show();
                        }

                        //delete the temporary file
                        try {
                            // The temp file is deleted whether or not the steps above succeeded; a
                            // failing delete is ignored.
                            tmpCropFile.delete();
                        } catch (Exception e) {
                        }
                    }
                    break;
                // Handled only when the result has no single data URI. Each path in the "all_path"
                // extra is added with its file URI string as both members of the pair. A refresh
                // is triggered per path, and then all paths go to the upload helper in one call.
                case ADD_PROFILE_PHOTO:
                    AnalyticsUtils.track("Added Photo to Profile");
                    Uri selectedImage = data.getData();
                    if (selectedImage == null) {
                        String[] paths = data.getStringArrayExtra("all_path");
                        if (paths != null) {
                            for (String path : paths) {
                                Uri uri = Uri.fromFile(new File(path));
                                if (uri != null) {
                                    mPhotosFragment.addProfilePhoto(new Pair<>(uri.toString(), uri.toString()));
                                    triggerUpdate();
                                }
                            }
                            imageGuaranteedUploadHelper.uploadProfileImagesToServer(Arrays.asList(paths));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Read only inside initUI, so it has an effect only when set before onCreateView.
     */
    @Deprecated
    private boolean clickOnEditProfileButton;

    public void setClickOnEditProfileButton(boolean clickOnEditProfileButton) {
        this.clickOnEditProfileButton = clickOnEditProfileButton;
    }

    /**
     * Refreshes the child photos fragment first, when it exists, then runs the inherited update.
     */
    @Override
    public void triggerUpdate() {
        if (mPhotosFragment != null) {
            mPhotosFragment.triggerUpdate();
        }
        super.triggerUpdate();
    }

    /**
     * Photos passed before the photos fragment exists are dropped, not stored for later.
     */
    public void setProfilePhotos(List<Pair<String, String>> mProfilePhotos) {
        if (mPhotosFragment != null) {
            mPhotosFragment.setProfilePhotos(mProfilePhotos);
        }
    }

    /**
     * isAdded guards against running after the fragment has left its activity, when views and
     * getActivity are no longer usable.
     */
    Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            if(isAdded()) {
                // A missing contact or logged-in JID makes the profile meaningless, so the host
                // activity is closed instead.
                if( contact!= null && MyInfo.getMyJID() != null ) {

                    //reload from DB
                    if (contact.getId() != 0) {
                        contact = contactsStateManager.reload(contact);
                        mVCard = contact.getParsedVCard();
                    }

                    // With a real avatar, the avatar is tappable. With only a placeholder, it
                    // stays tappable just on the user's own profile, so a first photo can still be
                    // chosen.
                    Bitmap avatar = contact.getFullAvatar();
                    if(avatar != null)
                    {
                        mAvatar.setImageBitmap(avatar);
                        mAvatar.setClickable(true);
                    }
                    else {
                        mAvatar.setImageBitmap(contact.getBigPlaceholderAvatar(getActivity()));
                        if(!MyInfo.getMyJID().equals(contact.getJid())) {
                            mAvatar.setClickable(false);
                        }
                    }

                    String displayNameAndUsername;

                    //featured account: display name plus username
                    if ("featured_account@chat.example".equals(contact.getJid())) {
                        displayNameAndUsername = contact.getDisplayableName();
                        // add username
                        if(contact.getUsername() != null)
                            displayNameAndUsername += " | @"+contact.getUsername();

                    } else if (contact.isPhoneUser()) {
                        if (contact.getCachedAddressBookName() != null)
                            displayNameAndUsername = contact.getCachedAddressBookName();
                        else if (contact.getVcardOrInfoAsString() != null)
                            displayNameAndUsername = contact.getFullNameFromVCard();
                        else
                            displayNameAndUsername = contact.getDisplayableName();
                    }
                    else {
                        // full name from the vcard, falling back to the displayable name
                        displayNameAndUsername = contact.getFullNameFromVCard();
                        // Other contacts fall back to the displayable name when the vCard has no
                        // full name; the username is then appended as above.
                        if(displayNameAndUsername == null)
                            displayNameAndUsername = contact.getDisplayableName();

                        // add username
                        if(contact.getUsername() != null)
                            displayNameAndUsername += " | @"+contact.getUsername();
                    }

                    mDisplayNameAndUsername.setText(displayNameAndUsername);

                    // The user's own profile needs nothing here; the action button was already
                    // hidden during creation.
                    if( MyInfo.getMyJID().equals(contact.getJid()) ) {

                    } else {

                        // Roster contacts and the featured account get Message with the original
                        // background. Non-public strangers get Add on the blue background. Public
                        // strangers get Message only when a chat exists or a chat-history status
                        // is set. Otherwise the button is left as it was.
                        if( contact.isInRoster() || "featured_account@chat.example".equals(contact.getJid()))
                        {
                            mSinglePrimaryActionButton.setVisibility(View.VISIBLE);
                            mSinglePrimaryActionButton.setText(messageButtonText);
                            mSinglePrimaryActionButton.setBackgroundDrawable(mSinglePrimaryActionButtonBackground);
                            mSinglePrimaryActionButton.setOnClickListener(messageButtonClickListener);
                        } else {

                            if( !(contact.isPublic()) ) {
                                mSinglePrimaryActionButton.setVisibility(View.VISIBLE);
                                mSinglePrimaryActionButton.setText(addButtonText);
                                mSinglePrimaryActionButton.setBackgroundResource(R.drawable.common_blue_button);
                                mSinglePrimaryActionButton.setOnClickListener(addClickListener);
                            } else {
                                if(contact.hasChat() || !TextUtils.isEmpty(contact.getChatHistoryStatus())) {
                                    mSinglePrimaryActionButton.setVisibility(View.VISIBLE);
                                    mSinglePrimaryActionButton.setText(messageButtonText);
                                    mSinglePrimaryActionButton.setBackgroundDrawable(mSinglePrimaryActionButtonBackground);
                                    mSinglePrimaryActionButton.setOnClickListener(messageButtonClickListener);
                                }

                            }
                        }
                    }
                }
                else {
                    if(getActivity() != null)
                        getActivity().finish();
                }
            }
        }
    };

    /**
     * Opens the chat through MainActivity with CLEAR_TOP, passing the contact id and the stored
     * JID or token.
     */
    private View.OnClickListener messageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent  = new Intent(v.getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CONTACT_ID", contact.getId());
            intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", mJIDOrPublicToken);
            intent.putExtra("opening_chat_from_nonchat", true);
            startActivity(intent);
        }
    };


    /**
     * Reloads the contact before marking it so the change is applied to its latest stored state.
     * It then saves, sends a system message to the peer, stores a local system message and
     * refreshes this screen.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //set as contact
            if (contact.getContactOrMembershipStatus() == 4)
                addXMPPAction(new XMPPActions.SendContactRequestResponseAction(contact, true));
            contact = contactsStateManager.reload(contact);
            contact.setIsContactAndAddToServerRoster();
            ContactsStateManager.addCachedRosterContactIfNeeded(contact);
            contactsStateManager.save(contact);

            //send msg
            String receiverNick = MyInfo.getMyNickName();
            // The outgoing text is built from the user's own nickname, held in receiverNick.
            MessageSender.sendSystemMessage(contactsStateManager.getChatViewStateManager(), contact, receiverNick + " added you as a friend");

            //display locally
            ChatViewActivity.saveSystemMessageImmediatelyForChat((BaseProximityInterface) getActivity(), contact, "You added " + contact.getDisplayableName() + " as a friend", true, System.currentTimeMillis());

            //update in current fragment
            triggerUpdate();
        }
    };


    @Override
    public String getScreenName() {
        return "Profile Tab";
    }

    /**
     * Grants count only if every result is PERMISSION_GRANTED. An empty results array, as when the
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean finalResult = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finalResult = false;
                    break;
                }
            }
        } else {
            finalResult = false;
        }

        switch (requestCode) {
            case PermissionsHelper.PERMISSION_REQUEST_ADD_PROFILE_PHOTO:
                // On a grant, postExistedImage now passes its permission check and opens the
                // picker; on a denial, the helper's dialog is shown with the same request code and
                // permissions.
                if (finalResult)
                    postExistedImage();
                else
                    PermissionsHelper.showPermissionDialog(getActivity(), requestCode, permissions);
                break;
            default:
                break;
        }
    }
}
