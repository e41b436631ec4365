/*
 * Runs the phone-verification step of registration. It shows a countdown to a deadline kept in
 * preferences. It takes a four-digit code, either typed by the user or read from an incoming SMS
 * on pre-M devices, and submits it through the hosting RegistrationActivity. Submitting shows a
 * progress view and starts a five-second timeout that resends the code silently twice before
 * showing an error dialog. The activity reports the outcome through wrongCodeEntered or
 * correctCodeEntered, which cancel that timeout. A partly typed code is saved on every edit and
 * restored in onStart, and once the deadline passes the countdown becomes a call-me action.
 */
package com.zalleria.ui.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.R;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.VerificationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerificationFragment extends BaseProximityFragment {
	EditText verificationCodeEntry;
	TextView noticeText;
	FrameLayout backButton;

	RegistrationActivity registrationActivity;
	InputMethodManager im;
	TextView countDown;
	public static final String END_TIME_PREF = "endtimepref";
	public static final String PARTIAL_VERIFICATION_CODE = "partialverificationcode";
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Deadline on the SystemClock.elapsedRealtime clock, in milliseconds, persisted under
	 * END_TIME_PREF so it survives the fragment being recreated.
	 */
	long endTime;
	Timer timeoutTimer;
	TimerTask timeoutTimerTask;
	/**
	 * Set once the user asks for a call; from then on the countdown shows the calling message and
	 * is no longer clickable.
	 */
	boolean isCalling = false;
	public static final int SMS_TIMEOUT = 3 * 60; // 3 minutes
	/**
	 * Counts timeouts across all submissions made by this fragment instance; the first two resend
	 * quietly and the third shows the error dialog.
	 */
	private int silentRetryCount;
	ScrollView scrollView;
	ProgressBar verificationProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.registration_verificationentry,
				container, false);
		verificationProgress = (ProgressBar) v.findViewById(R.id.verification_process);
		scrollView = (ScrollView) v.findViewById(R.id.code_container);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		long curEnd = PreferenceUtils.getLongPreference(getActivity(),
				VerificationFragment.END_TIME_PREF, -1L);
		// -1 means no deadline is stored yet. An existing one is reused, so reopening this screen
		// does not give another 3 minutes. One more than SMS_TIMEOUT away predates a reboot and is
		// replaced.
		if (curEnd != -1L
				&& curEnd - SystemClock.elapsedRealtime() <= SMS_TIMEOUT * 1000L) {
			endTime = curEnd;
		} else {
			endTime = SystemClock.elapsedRealtime() + SMS_TIMEOUT * 1000L;
			PreferenceUtils.setLongPreference(getActivity(),
					VerificationFragment.END_TIME_PREF, endTime);
		}
		// Drives updateUIRunnable repeatedly with 1000 as the interval; updates are started in
		// onStart and stopped in onStop.
		mUIUpdater = new UIUpdater(updateUIRunnable, 1000);
		registrationActivity = (RegistrationActivity) getActivity();
		registrationActivity.setBackAllowed(true);
		im = (InputMethodManager) registrationActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		AnalyticsUtils.trackImmediately("Phone Verification Opened");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Runs while the options menu is being built, so the activity's mMenu is expected to be
		// set by then for the continue item to be hidden.
		setupActionBar();
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// Clearing this flag on Up matches the back button set up in onStart, so both ways
				// out leave the same state.
				PreferenceUtils.setBooleanPreference(getActivity(),
						"moved_to_verification", false);
				registrationActivity.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}
	private void setupActionBar() {
		if (registrationActivity.getSupportActionBar() != null) {
			registrationActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			registrationActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			registrationActivity.getSupportActionBar().setTitle(R.string.registration_actionbar_verify_code);
		}
		registrationActivity.mMenu.findItem(R.id.action_continue).setVisible(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The SMS receiver is registered only below Android M; on newer versions the user has to
		// type the code.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(SMS_RECEIVED_ACTION);
			getActivity().registerReceiver(SMSReceiver, filter);
		}
		String formattedPhone = registrationActivity.getFormattedEntry();
		String noticeTextString = getString(R.string.sent_code_to_you,
				formattedPhone);
		SpannableStringBuilder sb = new SpannableStringBuilder(noticeTextString);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources()
				.getColor(R.color.reg_text_blue_color));
		int noticeTextLength = noticeTextString.length();
		// Colours the last formattedPhone.length() + 1 characters, which covers the number only if
		// the string ends with it; for a 30-character notice and a 12-character number the span
		// runs from index 17 to 30.
		sb.setSpan(fcs, noticeTextLength - formattedPhone.length() - 1,
				noticeTextLength,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// Views are looked up through the activity, and their listeners attached, only on the
		// first start; later starts reuse them, so listeners are not added twice.
		if (verificationCodeEntry == null) {
			verificationCodeEntry = (EditText) registrationActivity
					.findViewById(R.id.verificationCodeEntry);
			verificationCodeEntry.addTextChangedListener(verificationWatcher);
			verificationCodeEntry
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							CharSequence enteredCode = v.getText();
							boolean result = false;
							// The Done key submits only a complete four-digit code; for any other
							// input it returns false and leaves the key to its default handling.
							if (actionId == EditorInfo.IME_ACTION_DONE
									&& enteredCode.length() == 4) {
								performVerification(enteredCode.toString());
								result = true;
							}
							return result;
						}
					});

			LinearLayout verificationContainer = (LinearLayout) registrationActivity
					.findViewById(R.id.verificationCodeContainer);
			verificationContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showKeyboard();
				}
			});
		}
		String partialCode = PreferenceUtils.getStringPreference(
				getActivity(), PARTIAL_VERIFICATION_CODE);
		// Restoring the saved text fires verificationWatcher, so a saved four-digit code is
		// submitted again straight away.
		if (partialCode != null) {
			verificationCodeEntry.setText(partialCode);
			verificationCodeEntry.setSelection(verificationCodeEntry.getText()
					.length());
		}
		if (noticeText == null) {
			noticeText = (TextView) registrationActivity
					.findViewById(R.id.verficiationEntrySentcode);
			noticeText.setText(sb);
		}
		if (backButton == null) {
			backButton = (FrameLayout) registrationActivity
					.findViewById(R.id.code_back);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PreferenceUtils.setBooleanPreference(getActivity(),
							"moved_to_verification", false);
					registrationActivity.onBackPressed();
				}
			});
		}

		// Looked up on every start, unlike the other views, and before updates begin, so the first
		// tick has a view to draw on.
		countDown = (TextView) registrationActivity
				.findViewById(R.id.verificiationCountdown);
		mUIUpdater.startUpdates();
		getActivity().findViewById(R.id.registrationfragmentcontainer).clearFocus();
		registrationActivity.updateCurrentFragment(this);
		showKeyboard();
	}

	/**
	 * Swaps the code entry for the spinner while a submission is pending; hideVerificationProgress
	 * reverses the swap.
	 */
	public void showVerificationProgress() {
		scrollView.setVisibility(View.GONE);
		verificationProgress.setVisibility(View.VISIBLE);
		hideKeyboard();
	}

	public void hideVerificationProgress(){
		scrollView.setVisibility(View.VISIBLE);
		verificationProgress.setVisibility(View.GONE);
	}

	private TextWatcher verificationWatcher = new TextWatcher() {

		private boolean verificationCodeTypingStarted = false;

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			// An empty field is saved as an empty string, so a cleared code is not restored.
			if (s.length() > 0) {
				PreferenceUtils.setStringPreference(getActivity(),
						PARTIAL_VERIFICATION_CODE, s.toString());
			} else {
				PreferenceUtils.setStringPreference(getActivity(),
						PARTIAL_VERIFICATION_CODE, "");
			}
			// Lengths 1 and 4 both record the typing-started event, so a code filled in one step
			// from SMS still counts; reaching four characters submits at once.
			if (s.length() == 1) {
				trackVerificationCodeTypingStarted();
			} else if (s.length() == 4) {
				trackVerificationCodeTypingStarted();
				performVerification(s.toString());
			}
		}

		/**
		 * Tracks an analytics event indicating that this is the first
		 * time in this session the user has begun typing his verification code.
		 */
		protected void trackVerificationCodeTypingStarted() {
			if (!verificationCodeTypingStarted) {
				AnalyticsUtils.trackImmediately("Reg: Began Entering Verification Code");
				verificationCodeTypingStarted = true;
			}
		}
	};

	/**
	 * Each call sends the code and arms a fresh five-second timeout, replacing whatever the timer
	 * fields held before.
	 */
	private void performVerification(final String verificationCode){
		registrationActivity.sendVerificationCode(verificationCode);
		AnalyticsUtils.trackImmediately("Reg: Submitted Verification Code");
		showVerificationProgress();
		// Runs on the Timer's own thread, so the dialog is posted through mUIUpdater and the
		// resend is posted through the entry view.
		timeoutTimerTask = new TimerTask() {
			private boolean cancelled = false;

			@Override
			public boolean cancel() {
				// The flag lets cancel also stop a resend already queued with postDelayed, which
				// TimerTask.cancel alone cannot reach.
				cancelled = true;
				return super.cancel();
			}

			@Override
			public void run() {
				if (!cancelled) {
					silentRetryCount ++;
					// Starting from zero, timeouts one and two each resend after another five
					// seconds, and timeout three falls through to the error dialog.
					if(silentRetryCount < 3) {
						registrationActivity.networkErrorOccurred();
						verificationCodeEntry.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The resend is dropped if a result cancelled this task during the
								// wait, or if the screen has gone away.
								if (!cancelled && getActivity() != null && !getActivity().isFinishing()) {
									performVerification(verificationCode);
								}
							}
						}, 5 * 1000);
						return;
					}
					mUIUpdater.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null && !getActivity().isFinishing()) {
								AnalyticsUtils.trackImmediately("3 errors in performVerification");
								hideVerificationProgress();
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.xmpp_error_title)
										.setMessage(R.string.xmpp_error)
										.setPositiveButton(R.string.ok, null).show();
								registrationActivity.networkErrorOccurred();
							}
						}
					});
				}
			}
		};
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTimerTask, 5 * 1000);
	}

	/**
	 * Called when the server rejects the code; the timeout is cancelled before the dialog, so
	 * neither a resend nor the error dialog follows.
	 */
	public void wrongCodeEntered(){
		mUIUpdater.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
					}
					if (timeoutTimerTask != null) {
						timeoutTimerTask.cancel();
					}
					hideVerificationProgress();
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.incorrect_code_title)
							.setMessage(R.string.incorrect_code_message)
							.setPositiveButton(R.string.ok, null).show();
				}
			}
		});
	}

	/**
	 * Only stops the timeout; moving on to the next screen is left to the caller.
	 */
	public void correctCodeEntered(){
		mUIUpdater.post(new Runnable() {
			@Override
			public void run() {
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				if (timeoutTimerTask != null) {
					timeoutTimerTask.cancel();
				}
			}
		});
	}

	public void transitionToContactsSync(){
		AnalyticsUtils.trackImmediately("Contact Sync");
		hideKeyboard();
		// Below Android M the address-book contacts are cleared and reloaded here, and the flow
		// goes straight to profile creation; from M on, the activity shows its own contacts-sync
		// step.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			ContactsSyncAdapterService
					.clearAddressBookContacts(getContext());
			registrationActivity.initUserContacts();
			registrationActivity.transitionToProfileCreation(true);
		} else {
			registrationActivity.transitionToContactsSync();
		}
	}

	private BroadcastReceiver SMSReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					try {
						// The raw PDUs arrive in the "pdus" extra; if that extra is missing, the
						// failure ends in the catch below, which only logs it.
						Object[] pdus = (Object[]) bundle.get("pdus");
						SmsMessage[] msgs = new SmsMessage[pdus.length];
						for (int i = 0; i < msgs.length; i++) {
							msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
							String body = msgs[i].getMessageBody();
							// Only messages that mention the app name are read; setting the text
							// runs verificationWatcher, which submits a four-digit code.
							if (body != null && body.contains(context
									.getString(R.string.app_name))) {
								AnalyticsUtils.trackImmediately("Got reg SMS");
								String code = VerificationUtils.extractVerificationCode(body);
								if (code != null) {
									verificationCodeEntry.setText(code);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}
	};

	Runnable updateUIRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time left, or a clickable call-me prompt after the deadline;
			// once a call was requested, it shows the calling message and removes the click
			// listener.
			if (!isCalling) {
				if (countDown != null) {
					if (getSecondsLeft() <= 0) {
						countDown.setText(R.string.registration_call_me_now);
						countDown.setTextColor(getResources().getColor(
								R.color.reg_text_blue_color));
						countDown.setOnClickListener(mCallMeListener);
					} else {
						countDown.setText(getString(
								R.string.registration_countdown,
								getTimeLeft()));
						countDown.setTextColor(getResources().getColor(
								R.color.reg_text_time_grey_color));
					}
				}
			} else {
				if (countDown != null) {
					countDown
							.setText(R.string.registration_calling_you_now);
					countDown.setTextColor(getResources().getColor(
							R.color.reg_text_blue_color));
					countDown.setOnClickListener(null);
				}
			}
		}
	};

	private void hideKeyboard(){
		// Uses the entry's window token, so verificationCodeEntry must already have been found in
		// onStart.
		InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			im.hideSoftInputFromWindow(verificationCodeEntry.getWindowToken(), 0);
		}
	}
	private void showKeyboard(){
		InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			// Forces the soft keyboard open and focuses the entry, so typed digits go to it.
			im.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			verificationCodeEntry.requestFocus();
		}
	}

	private int getSecondsLeft() {
		// The cast applies before the division, so the milliseconds are truncated to int and then
		// to whole seconds: 125,400 ms left gives 125.
		return (int) (endTime - SystemClock.elapsedRealtime()) / 1000;
	}

	private String getTimeLeft() {
		int secondsLeft = getSecondsLeft();
		String timeString;
		if (secondsLeft > 0) {
			// For example, 125 seconds gives 2 minutes and 5 seconds, shown as "2:05"; zero or
			// negative values show "0:00".
			int minutes = secondsLeft / 60;
			int secondsLeftover = secondsLeft % 60;
			timeString = String.format("%01d", minutes) + ":"
					+ String.format("%02d", secondsLeftover);
		} else {
			timeString = "0:00";
		}
		return timeString;
	}

	public void onStop() {
		super.onStop();
		mUIUpdater.stopUpdates();
		try {
			// On Android M and later the receiver was never registered, so the exception thrown
			// here is expected and ignored.
			getActivity().unregisterReceiver(SMSReceiver);
		} catch (Exception e) {
		}
		if (verificationProgress != null) {
			verificationProgress.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener mCallMeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before the call is requested, so the next countdown tick switches to the calling
			// message.
			isCalling = true;
			countDown.setOnClickListener(null);
			registrationActivity.sendVerificationCall();
		}
	};

	@Override
	public String getScreenName() {
		return "Reg: Phone Verification View";
	}
}
