/*
 * Shows the first registration screen, whose get-started button records an analytics event, clears
 * the moved_to_welcome preference and asks RegistrationActivity to move to phone entry. It also
 * sets the activity's background image and reports itself as the current fragment each time it
 * starts.
 */
package com.zalleria.ui.registration;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.PreferenceUtils;

public class WelcomeFragment extends BaseProximityFragment {

	private RegistrationActivity registrationActivity;
	private LinearLayout getStartedButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.registration_welcome, container,
				false);
		getStartedButton = (LinearLayout) v.findViewById(R.id.reg_welcome_button);

		// On Lollipop and later the blue button drawable is wrapped in a ripple with a translucent
		// white highlight; older versions get the plain drawable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Drawable image = getResources().getDrawable(R.drawable.common_blue_button);

			RippleDrawable rippledImage = new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#AAFFFFFF")), image, null);

			getStartedButton.setBackgroundDrawable(rippledImage);
		}else {
			getStartedButton.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.common_blue_button));
		}

		getStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsUtils.trackImmediately("GetStarted Clicked");
				PreferenceUtils.setBooleanPreference(
						registrationActivity.getApplicationContext(),
						"moved_to_welcome", false);
				registrationActivity.transitionToPhoneEntry();
			}
		});

		// registrationActivity is already set here because onCreate runs before onCreateView; the
		// background view belongs to the activity, not to this fragment's layout.
		ImageView registrationBackground = (ImageView) registrationActivity.findViewById(R.id.registration_background);
		registrationBackground.setImageDrawable(getResources().getDrawable(R.drawable.registration_back));

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registrationActivity = (RegistrationActivity) getActivity();
		registrationActivity.setBackAllowed(true);
		AnalyticsUtils.trackImmediately("WelcomeFragment Showed");
	}

	public void onStart() {
		super.onStart();
		registrationActivity.updateCurrentFragment(this);
	}

	@Override
	public String getScreenName() {
		return "Reg: Welcome View";
	}
}
