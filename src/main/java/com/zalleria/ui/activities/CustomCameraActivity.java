/*
 * Hosts CustomCameraFragment full screen, with the action bar hidden and a crossfade rotation
 * animation where the platform supports it. An optional CONTACT_ID extra is resolved once in
 * onCreate into a ContactObj that getContact exposes. Back presses go to the fragment while it
 * reports preview mode, and any change in multi-window mode shows a toast and closes the screen.
 */
package com.zalleria.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.fragments.CustomCameraFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;

public class CustomCameraActivity extends BaseProximityActionBarActivity {
    private CustomCameraFragment customCameraFragment;

    /**
     * Null when no CONTACT_ID extra is given or the extra is -1; otherwise whatever the contacts
     * state manager returns for that id.
     */
    private ContactObj contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.makeFullScreenWithoutTitleBar(this);

        initScreenRotationAnimation();

        setContentView(R.layout.one_fragment);

        // -1 marks "no contact"; an id of -1 can therefore never be looked up.
        int contactId = getIntent().getIntExtra("CONTACT_ID", -1);
        if (contactId!=-1)
            contact = getContactsStateManager().getContactByID(contactId);

        customCameraFragment = new CustomCameraFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Runs on every onCreate, including recreation, and swaps in a new fragment instance each
        // time.
        ft.replace(R.id.root, customCameraFragment);
        ft.commit();

        //hiding action bar in camera activity
        getSupportActionBar().hide();
    }

    private void initScreenRotationAnimation() {
        // rotationAnimation was added in API 18, so older devices keep the default rotation
        // animation.
        if (Build.VERSION.SDK_INT >= 18) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            win.setAttributes(winParams);
        }
    }

    @Override
    public void onBackPressed() {
        // In preview mode the fragment handles back; otherwise the activity closes normally.
        if (customCameraFragment.isPreviewMode())
            customCameraFragment.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Called both on entering and on leaving multi-window mode, so either change closes the
        // camera.
        Toast.makeText(this, R.string.cannot_use_camera_in_multi_window_mode, Toast.LENGTH_LONG).show();
        finish();
    }

    public ContactObj getContact() {
        return contact;
    }

    @Override
    public String getScreenName() {
        return "Custom Camera View";
    }
}
