package com.zalleria.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.utils.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * Loads a contact's avatar off the UI thread and puts it into the ImageView, which meanwhile
 * shows the placeholder. The avatar is the one in memory, or else the one saved in the avatar file
 * cache. When the view has been reused for another contact (the task was cancelled) or is gone,
 * nothing is set. After setting it, the view's tag is the contact, so a rebind of the same contact
 * keeps the picture.
 */
public class ContactImageDisplayTask extends AsyncTask<ContactObj, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private ContactObj contact;

    public ContactImageDisplayTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(ContactObj... contacts) {
        if (contacts == null || contacts.length == 0 || contacts[0] == null) {
            return null;
        }
        contact = contacts[0];
        Bitmap avatar = contact.getCachedSmallAvatar();
        if (avatar == null && !isCancelled()) {
            byte[] avatarBytes = UserAvatarsFSCache.loadFSCacheIfExists(contact);
            if (avatarBytes != null) {
                avatar = ImageUtils.decodeByteArrayToChatSize(avatarBytes);
            }
        }
        return avatar;
    }

    @Override
    protected void onPostExecute(Bitmap avatar) {
        if (isCancelled() || avatar == null) {
            return;
        }
        ImageView imageView = imageViewReference.get();
        if (imageView != null) {
            imageView.setImageBitmap(avatar);
            imageView.setTag(contact);
        }
    }
}
