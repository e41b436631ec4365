/*
 * Makes avatar and profile-photo uploads survive failures by keeping each pending URI string in a
 * set preference until its upload callback reports success. Each upload method first records the
 * URI, then starts an UploadImageTask on the thread pool executor. checkAndResendNotDeliveredData
 * replays whatever is still recorded. On completion the callbacks update the user's contact or
 * vCard, queue XMPP actions on the activity and remove the entry. Removal matches on
 * uri.toString(), so the stored string must equal the URI string the task reports back.
 */
package com.zalleria.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalleria.AWSImageHelper;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.tasks.UploadImageTask;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.XMPPActions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ImageGuaranteedUploadHelper {
    public static final String AVATARS_TO_GUARANTEED_UPLOAD = "avatarsToGuaranteedUpload";
    public static final String PROFILE_IMAGES_TO_GUARANTEED_UPLOAD = "profileImagesToGuaranteedUpload";
    private Set<String> avatarsToGuaranteedUpload;
    private Set<String> profileImagesToGuaranteedUpload;
    private BaseProximityActionBarActivity activity;

    public ImageGuaranteedUploadHelper(BaseProximityActionBarActivity activity) {
        this.activity = activity;
    }

    /**
     * Restarts every upload still recorded: each avatar as its own task, and all profile images as
     * one batch.
     */
    public void checkAndResendNotDeliveredData() {
        avatarsToGuaranteedUpload = PreferenceUtils.getSetPreference(activity.getApplicationContext(), AVATARS_TO_GUARANTEED_UPLOAD);
        profileImagesToGuaranteedUpload = PreferenceUtils.getSetPreference(activity.getApplicationContext(), PROFILE_IMAGES_TO_GUARANTEED_UPLOAD);
        if (avatarsToGuaranteedUpload != null) {
            for (String avatarPath : avatarsToGuaranteedUpload) {
                uploadAvatarToServer(avatarPath);
            }
        }
        if (profileImagesToGuaranteedUpload != null) {
            List<String> imagePaths = new LinkedList<>();
            // Copied into a list because the batch method takes a List.
            imagePaths.addAll(profileImagesToGuaranteedUpload);
            uploadProfileImagesToServer(imagePaths);
        }
    }

    /**
     * Writes the bitmap to a JPEG temp file (quality 90) in the cache directory and uploads it by
     * its file URI. That file is deleted after a successful upload because it lies directly in the
     * cache directory. If writing fails, nothing is recorded for retry.
     */
    public void uploadAvatarToServer(Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            try {
                File avatarFile = File.createTempFile("editprofileavatar", null, activity.getCacheDir());
                if (avatarBitmap != null) {
                    FileOutputStream avatarOut = new FileOutputStream(avatarFile);
                    try {
                        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, avatarOut);
                    } finally {
                        avatarOut.close();
                    }
                }
                uploadAvatarToServer(Uri.fromFile(avatarFile).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URI is recorded before the attempt, so a failed or interrupted upload is retried by
     * checkAndResendNotDeliveredData. The chat-size bitmap is passed to the callback, which embeds
     * it in the vCard.
     */
    public void uploadAvatarToServer(String newAvatarUri) {
        PreferenceUtils.addToSetPreference(activity.getApplicationContext(), AVATARS_TO_GUARANTEED_UPLOAD, newAvatarUri);
        try {
            Bitmap avatarBitmap = ImageUtils.decodeUriToChatSize(activity, Uri.parse(newAvatarUri));
            Uri avatarUri = Uri.parse(newAvatarUri);
            new UploadImageTask(activity, avatarUri, new ProfileAvatarUploadTask(avatarBitmap), AWSImageHelper.COMPRESSOR_AVATAR).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records every image first, then uploads all of them in a single task so that
     * onAllImagesUploadCompleted runs once per batch.
     */
    public void uploadProfileImagesToServer(List<String> images) {
        for (String image : images) {
            PreferenceUtils.addToSetPreference(activity.getApplicationContext(), PROFILE_IMAGES_TO_GUARANTEED_UPLOAD, image);
        }
        Uri[] imageUris = new Uri[images.size()];
        try {
            int i = 0;
            for (String image : images) {
                imageUris[i] = Uri.parse(image);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new UploadImageTask(activity, imageUris, new ProfilePhotoUploadTask(), AWSImageHelper.COMPRESSOR_PROFILE_PHOTO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores only the user's contact ID and looks the contact up again in each callback, so the
     * callbacks get the state manager's current object.
     */
    private class ProfilePhotoUploadTask implements UploadImageTask.ImageUploadedCallback {
        private int contactID;

        public ProfilePhotoUploadTask() {
            this.contactID = MyInfo.getMyContact(activity).getId();
        }

        @Override
        public void onImageUploadStarted(String originalURL, Uri uri) {

        }

        @Override
        public void onImageUploadCompleted(String originalURL, Uri uri) {
            ContactObj myContact = activity.getContactsStateManager().getContactByID(contactID);
            activity.getContactsStateManager().addLocalProfilePhoto(myContact, originalURL, originalURL, uri);
            activity.triggerUpdate();
            PreferenceUtils.removeFromSetPreference(activity.getApplicationContext(), PROFILE_IMAGES_TO_GUARANTEED_UPLOAD, uri.toString());
        }

        @Override
        public void onAllImagesUploadCompleted() {
            final ContactObj myContact = activity.getContactsStateManager().getContactByID(contactID);
            activity.addXMPPAction(new XMPPActions.UploadMyVCardAction(activity, myContact.getParsedVCard()));
            activity.triggerUpdate();
        }
    }

    private class ProfileAvatarUploadTask implements UploadImageTask.ImageUploadedCallback {

        private Bitmap avatarBitmap;

        public ProfileAvatarUploadTask(Bitmap avatarBitmap) {
            this.avatarBitmap = avatarBitmap;
        }

        @Override
        public void onImageUploadStarted(String originalURL, Uri uri) {

        }

        @Override
        public void onImageUploadCompleted(String originalURL, Uri uri) {
            final ContactObj me = MyInfo.getMyContact(activity);
            VCard newCard = me.getParsedVCard();

            if (newCard.getAvatar() == null) {
                AnalyticsUtils.track("Set Avatar After Registration");
            } else {
                AnalyticsUtils.track("Edited Avatar After Registration");
            }

            newCard.setFirstName(MyInfo.getFirstName());
            newCard.setLastName(MyInfo.getLastName());
            newCard.setAvatar(MyInfo.formatAvatar(avatarBitmap));
            newCard.setField("PROFILEAVATAR", originalURL);
            newCard.setJabberId(MyInfo.getMyJID());

            activity.getContactsStateManager().setMyVCard(me, newCard, true);
            activity.addXMPPAction(new XMPPActions.UploadMyVCardAction(activity, newCard));
            activity.addXMPPAction(new XMPPActions.SendPresenceAction(null, null));
            try {
                File f = new File(uri.getPath());
                // Deletes only files whose parent is exactly the cache directory, such as the temp
                // file from the Bitmap overload, so images picked from elsewhere are kept.
                if (activity.getCacheDir().equals(f.getParentFile())) {
                    f.delete();
                }
            } catch (Exception e) {

            }
            // Cleared last, so an exception in the steps above leaves the avatar pending for
            // retry.
            PreferenceUtils.removeFromSetPreference(activity.getApplicationContext(), AVATARS_TO_GUARANTEED_UPLOAD, uri.toString());
        }

        @Override
        public void onAllImagesUploadCompleted() {

        }
    }
}
