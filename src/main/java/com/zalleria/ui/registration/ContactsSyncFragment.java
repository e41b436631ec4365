/*
 * Runs the registration step that asks for contacts access once the view has finished entering.
 * onCreate turns back navigation off and keeps the hosting RegistrationActivity, which later
 * callbacks call into. When the enter animation ends, or 400 ms after entering if no animation
 * could be loaded, showRationale checks the contacts permissions. If they are held, it sets up the
 * user's contacts and moves to profile creation with true. Otherwise it shows a dialog that cannot
 * be dismissed, whose buttons either request the permissions or move on with false.
 */
package com.zalleria.ui.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.PermissionsHelper;

public class ContactsSyncFragment extends BaseProximityFragment {

    /**
     * Host activity, cast in onCreate and re-fetched in showRationale if still null.
     */
    RegistrationActivity registrationActivity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.registration_contacts_sync, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast assumes the host is a RegistrationActivity; any other host throws
        // ClassCastException here.
        registrationActivity = (RegistrationActivity) getActivity();
        // Back is turned off for this step, so the user leaves it through the permission check or
        // the dialog buttons.
        registrationActivity.setBackAllowed(false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the base class supplies no animation, the resource id in nextAnim is loaded
        // instead; a nextAnim of 0 means none was set.
        if ((anim == null) && (nextAnim != 0)) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        // Exit animations are returned untouched, so the rationale is shown only when entering.
        if (!enter) {
            return anim;
        }
        if (anim != null) {
            // The dialog waits for the end of the enter animation, so it appears over a view that
            // has stopped moving.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showRationale();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // Couldn't load the animation...
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread 400 ms after onCreateAnimation returns, taking the
                    // place of the missing animation-end callback.
                    showRationale();
                }
            }, 400);
        }

        return anim;
    }

    private void showRationale(){

        // Re-fetches the host if the field is still null when this callback runs.
        if(registrationActivity == null){
            registrationActivity = (RegistrationActivity) getActivity();
        }
        // The same two permissions checked here are the ones requested from the positive button.
        if(PermissionsHelper.hasPermissions(registrationActivity,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"})){
            // if they already have permission, setup the user contacts, and then go to the next screen...
            registrationActivity.initUserContacts();
            // true tells profile creation that contacts access is available; the negative button
            // passes false.
            registrationActivity.transitionToProfileCreation(true);
        } else {
            AlertDialog contactsSyncRationale = new AlertDialog.Builder(registrationActivity)
                    .setTitle(R.string.contacts_sync_rationale_title)
                    .setMessage(R.string.contacts_sync_rationale_description)
                    .setPositiveButton(R.string.enable_and_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The request is made on the activity, so the result is delivered to
                            // the activity under PERMISSION_REQUEST_CONTACTS_SYNC rather than to
                            // this fragment.
                            ActivityCompat.requestPermissions(registrationActivity,
                                    new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"},
                                    PermissionsHelper.PERMISSION_REQUEST_CONTACTS_SYNC);
                        }
                    })
                    .setNegativeButton(R.string.do_not_enable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            registrationActivity.transitionToProfileCreation(false);
                        }
                    })
                    .create();

            // The window exists only after create(), so the dim is set here; 0.25 on the 0 to 1
            // scale gives a light dim.
            contactsSyncRationale.getWindow().setDimAmount(0.25F);
            // Back presses and outside taps cannot dismiss it, which would otherwise leave the
            // user on a step where back is disabled.
            contactsSyncRationale.setCancelable(false);

            contactsSyncRationale.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Action bar and menu changes are applied each time the options menu is built, before the
        // base handling.
        setupActionbar();
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    private void setupActionbar() {
        if(registrationActivity.getSupportActionBar() != null){
            registrationActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            registrationActivity.getSupportActionBar().setTitle(R.string.registration_actionBar_contacts_sync);
        }
        // The continue action is hidden because this step moves on through the dialog instead.
        registrationActivity.mMenu.findItem(R.id.action_continue).setVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // On 4:3 or low-resolution screens the title gets a 40 dp top margin and the address-book
        // icon a 40 dp bottom margin, both converted to pixels.
        if(registrationActivity.isDisplay4By3OrLowRes()){
            View v = registrationActivity.findViewById(R.id.registrationfragmentcontainer);
            FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) v.findViewById(R.id.contacts_sync_title).getLayoutParams();
            titleParams.topMargin = ViewUtils.getPxFromDP(getContext(), 40.0F);

            FrameLayout.LayoutParams phoneParams= ( FrameLayout.LayoutParams) v.findViewById(R.id.contacts_sync_address_book_icon).getLayoutParams();
            phoneParams.bottomMargin = ViewUtils.getPxFromDP(getContext(), 40.0F);
        }

        // Clears any focus left in the shared fragment container before registering this fragment
        // as current.
        getActivity().findViewById(R.id.registrationfragmentcontainer).clearFocus();
        registrationActivity.updateCurrentFragment(this);
    }

    @Override
    public String getScreenName() {
        return "Reg: Contacts Sync View";
    }
}
