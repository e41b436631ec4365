/*
 * Shows one group member as an avatar and a short name inside a FrameLayout; onFinishInflate looks
 * up both child views, so setContact may only be called after inflation. setContact fills them
 * from a ContactObj and keeps it for getContact.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;

public class GroupInfoUser extends FrameLayout {

    private ImageView userAvatar;
    private TextView userName;
    private ContactObj contact;

    public GroupInfoUser(Context context) {
        super(context);
    }

    public GroupInfoUser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupInfoUser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initUI();
    }

    private void initUI() {
        userAvatar = (ImageView) findViewById(R.id.user_avatar_left);
        userName = (TextView) findViewById(R.id.user_name);
    }

    public void setContact(ContactObj contact) {
        this.contact = contact;
        userName.setText(getCompactName(contact));
        initAvatar(userAvatar, contact);
    }

    // init avatar image
    private void initAvatar(ImageView groupProfileAvatar, ContactObj contactObj) {
        // A cached small avatar is used when present; otherwise the contact's medium placeholder
        // bitmap is shown.
        Bitmap bm = contactObj.getCachedSmallAvatar();
        if (bm != null){
            groupProfileAvatar.setImageBitmap(bm);
        }else{
            groupProfileAvatar.setImageBitmap(contactObj.getMediumPlaceholderAvatar(getContext()));
        }
    }

    /**
     * Appends the upper-cased first letter of the last name, plus a dot unless the last name has
     * one letter: "Ana" + "smith" gives "Ana S.", "k" gives "Ana K", and an empty last name leaves
     * "Ana".
     */
    public static String getCompactName(ContactObj contact) {
        String displayableName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (lastName.length() > 0) {
            displayableName = displayableName + " " + lastName.substring(0, 1).toUpperCase();
            if (lastName.length() != 1) {
                displayableName+= ".";
            }
        }
        return displayableName;
    }

    public ContactObj getContact() {
        return contact;
    }
}
