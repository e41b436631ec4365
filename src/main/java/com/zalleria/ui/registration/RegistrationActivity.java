/*
 * Runs the phone-number registration flow, choosing the first screen from stored progress flags
 * and login state, then swapping fragments in one container through welcome, phone entry, code
 * verification, contacts sync and profile creation before it launches the main screen. Network
 * requests are queued as XMPP actions, and replies come back through onReceive, which routes
 * registration and vCard packets by type and by the packet ids saved when sending. Timers re-send
 * the SMS code request after 5 seconds, giving up after the third timeout, and repeat the vCard
 * lookup every 5 seconds. Fragments register through updateCurrentFragment so keyboard, permission
 * and result callbacks reach the visible screen.
 */
package com.zalleria.ui.registration;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.segment.analytics.Properties;
import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.CustomXMPPAction;
import com.zalleria.ui.utils.UpdateHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.FastBlur;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.XMPPBinder;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class RegistrationActivity extends BaseProximityActionBarActivity implements IQPacketCallback, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Id of the latest vCard lookup, set by generateVCardRequestPacketId. onReceive accepts a
	 * VCard only if its packet id matches this one, so replies to earlier lookups are ignored.
	 */
	private String mVCardRequestPacketId;

	/**
	 * Counts SMS-request timeouts. The third timeout shows the error dialog instead of retrying,
	 * and confirming the number in the SMS dialog resets the count to 0.
	 */
	private int silentRetryCount;
	/**
	 * Pending 5-second timeout for the SMS code request, cancelled in handleRegistrationResult
	 * when the matching reply arrives.
	 */
	private Timer smsTimeoutTimer;
	/**
	 * Packet id of the most recent SMS code request. A Registration result carrying this id means
	 * the SMS was sent, and the flow moves on to code entry.
	 */
	private String smsRequestPacketId;
	/**
	 * True while an SMS timeout is scheduled, so repeated calls to verificationCodeProcess re-send
	 * the request without stacking extra timers.
	 */
	private boolean smsTimeoutActive = false;
	/**
	 * In-memory copy of the entered number. It is null after a process restart, and the getters
	 * then fall back to the stored preferences.
	 */
	private String enteredPhone;
	private String enteredCC;
	
	/**
	 * Timer for re-sending the vCard lookup, guarded by vCardTimeoutActive so only one timer is
	 * scheduled at a time.
	 */
	private Timer vCardTimeoutTimer;
	private boolean vCardTimeoutActive = false;

    /**
     * Pixel threshold: a gap below the visible window frame larger than this is treated as an
     * on-screen keyboard rather than as system bars.
     */
    public static final int MIN_KEYBOARD_HEIGHT = 200;

	public static final String STORED_PHONE = "regStoredPhone";
	public static final String STORED_CC = "regStoredCC";
	/**
	 * Preference key that is true by default, so a fresh install starts on the welcome screen.
	 */
	public static final String ON_WELCOME_STEP = "moved_to_welcome";
	/**
	 * Preference key set when the SMS request succeeds and cleared once the vCard arrives;
	 * onCreate uses it to reopen at code entry.
	 */
	public static final String ON_VERIFICATION_STEP = "moved_to_verification";
	
    /**
     * Cached background bitmap, built once by prepareBlurredBackground and returned unchanged on
     * later calls.
     */
    private Bitmap blurredBackground;

    private ViewGroup root;
    private BaseProximityFragment currentFragment;
    private UIUpdater mUIUpdater;
    /**
     * Set by the contacts-permission result. onResumeFragments clears it and performs the move to
     * profile creation there, after fragments have resumed.
     */
    public boolean transitionToProfileImportOnResume = false;
    /**
     * Whether the contacts permissions were granted; when this is false,
     * transitionToProfileCreation also queues a roster fetch.
     */
    public boolean contactsPermissionGranted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The welcome flag defaults to true, so only a stored false skips the welcome screen.
        boolean onWelcome = PreferenceUtils.getBooleanPreference(this, ON_WELCOME_STEP, true);
    	boolean onVerification = PreferenceUtils.getBooleanPreference(this, ON_VERIFICATION_STEP);

        mUIUpdater = new UIUpdater();

		setContentView(R.layout.registration_container);
        root = (ViewGroup) findViewById(R.id.registration_root);
        setupKeyboardHeightCheck(root);
        removeToolbarElevation();
        AnalyticsUtils.trackImmediately("Registration Opened");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // First screen in priority order: welcome first. Next, for a user with credentials and a
        // public token but no basic name, contacts sync or profile creation. Next, a pending
        // verification reopens code entry. Otherwise phone entry.
        if (onWelcome){
            BaseProximityFragment currentFragment = new WelcomeFragment();
            fragmentTransaction.replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG);
            fragmentTransaction.commit();
        }
        else if (MyInfo.hasLoginCredentials() && MyInfo.getMyPublicToken() != null && !MyInfo.hasBasicName()) {
            PreferenceUtils.setBooleanPreference(this, ON_VERIFICATION_STEP, false);
            BaseProximityFragment currentFragment;
            // When both contacts permissions are already held, the sync screen is skipped and
            // profile creation opens directly.
            if (PermissionsHelper.hasPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {
                currentFragment = new ProfileCreationFragment();
            } else {
                currentFragment = new ContactsSyncFragment();
            }
            fragmentTransaction.replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG);
            fragmentTransaction.commit();
        }
        else if (onVerification){
            BaseProximityFragment currentFragment = new PhoneEntryFragment();
            fragmentTransaction.replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG);
            fragmentTransaction.commit();

            // Phone entry is committed first and verification goes on top with a back-stack entry,
            // so pressing back from code entry returns to phone entry.
            BaseProximityFragment verificationFragment = new VerificationFragment();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()

                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit)
                    .replace(R.id.registrationfragmentcontainer, verificationFragment, verificationFragment.TAG)
                    .addToBackStack(verificationFragment.TAG)
                    .commit();

        }
        else {
            BaseProximityFragment currentFragment = new PhoneEntryFragment();
            fragmentTransaction.replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG);
            fragmentTransaction.commit();
        }

		// The blurred background is applied at once only when the activity does not open on the
		// welcome screen.
		if (!onWelcome) setBlurredBackground();

	}

    /**
     * When false, onBackPressed swallows the back key, so a fragment can block navigation during a
     * step.
     */
    private boolean backAllowed = true;
    public void setBackAllowed(boolean allowed){
        this.backAllowed = allowed;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged() called");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Example: CC "44" and phone "7700" give "+44 7700". Both parts come from the getters, so
     * stored values are used after a restart.
     */
    public String getFormattedEntry() {
		return "+"+getEnteredCC() + " " + getEnteredPhone();
	}

	public String getEnteredCC(){
		return (enteredCC != null) ? enteredCC : PreferenceUtils.getStringPreference(this, STORED_CC);
	}

	public String getEnteredPhone() {
		return (enteredPhone != null) ? enteredPhone : PreferenceUtils.getStringPreference(this, STORED_PHONE);
	}

	/**
	 * Kept both in fields and in preferences, so the getters still return the number after the
	 * activity is recreated.
	 */
	public void recordEntry(String cc, String phone){
		this.enteredCC = cc;
		this.enteredPhone = phone;

		PreferenceUtils.setStringPreference(this, STORED_PHONE, phone);
		PreferenceUtils.setStringPreference(this, STORED_CC, cc);
	}

	public Menu mMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.okmenu, menu);
		mMenu = menu; 
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onServiceConnected(XMPPBinder binder) {
        // Hands the bound service a reference to this activity once the connection is made.
        binder.setRegistrationActivity(this);
    }
	
	/**
	 * Queues an SMS code request tagged with a fresh random packet id and returns that id so the
	 * caller can match the reply. If the connection is down, a service reset is queued first.
	 */
	public String sendVerificationCodeToUser() {
        resetServiceIfConnectionLost();

        String pid = UUID.randomUUID().toString();
		addXMPPAction(new XMPPActions.RequestVerificationCodeAction(getEnteredCC(), getEnteredPhone(), pid, this));
		return pid;
	}
	
	/**
	 * Sends the SMS code request and arms a 5-second timeout unless one is already pending. Trace:
	 * the first timeout sets the count to 1, resets the connection and retries; the second sets it
	 * to 2 and retries again. The third hides progress, shows the error dialog, resets the
	 * connection and stops retrying.
	 */
	public void verificationCodeProcess() {
        if (!isFinishing()) {
            if (currentFragment instanceof PhoneEntryFragment) {
                ((PhoneEntryFragment) currentFragment).showVerificationProgress();
            }

            // The request is re-sent on every call, and the new id replaces the old one, so only
            // the latest request's reply cancels the timeout.
            smsRequestPacketId = sendVerificationCodeToUser();
            if (!smsTimeoutActive) {
                smsTimeoutActive = true;
                final TimerTask smsTimeoutTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's background thread, so the field and UI
                        // changes are moved onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before retrying, so that the nested
                                // verificationCodeProcess call can arm a fresh timer.
                                smsTimeoutActive = false;
                                if (!isFinishing()) {
                                    silentRetryCount++;
                                    if (silentRetryCount < 3) {
                                        networkErrorOccurred();
                                        verificationCodeProcess();
                                    } else {
                                        if (currentFragment instanceof PhoneEntryFragment) {
                                            ((PhoneEntryFragment) currentFragment).hideVerificationProgress();
                                        }

                                        AnalyticsUtils.trackImmediately("3 errors in verificationCodeProcess");

                                        (new AlertDialog.Builder(RegistrationActivity.this))
                                                .setTitle(R.string.xmpp_error_title)
                                                .setMessage(R.string.xmpp_error)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();

                                        networkErrorOccurred();
                                    }
                                }
                            }
                        });
                    }
                };

                smsTimeoutTimer = new Timer();
                smsTimeoutTimer.schedule(smsTimeoutTimerTask, 5000L);
            }
        }
    }

    /**
     * Queues a lookup of the user's own vCard, and while the activity is not finishing, queues it
     * again every 5 seconds. Each lookup gets a new id, so only a reply to the latest one reaches
     * handleMyVCard.
     */
    private void transitionToContactsSyncWhenVCardReceived(){
        if (!vCardTimeoutActive) {
            vCardTimeoutActive = true;
            addXMPPAction(new XMPPActions.LookUpMyVCardAction(generateVCardRequestPacketId(), this));
            final TimerTask vCardTimeoutTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, not the UI thread; clearing the flag first lets
                    // the recursive call schedule a new timer.
                    vCardTimeoutActive = false;
                    if (!isFinishing()) {
                        // Request the vCard again
                        transitionToContactsSyncWhenVCardReceived();
                    }
                }
            };

            vCardTimeoutTimer = new Timer();
            vCardTimeoutTimer.schedule(vCardTimeoutTimerTask, 5000L);

        }
    }
	
	/**
	 * Queues a request for a verification phone call to the entered number; the return value is
	 * always true.
	 */
	public boolean sendVerificationCall() {
        resetServiceIfConnectionLost();
		addXMPPAction(new XMPPActions.RequestVerificationCallAction(getEnteredCC(), getEnteredPhone(), this));

		return true;
	}

    /**
     * Submits the user's code together with the login resource. The server's answer comes back as
     * a Registration packet handled in onReceive.
     */
    public boolean sendVerificationCode(String enteredCode) {
        resetServiceIfConnectionLost();
        addXMPPAction(new XMPPActions.SendVerificationCodeAction(this, getEnteredCC(), getEnteredPhone(), enteredCode, MyInfo.getLoginResource(this), this));
        return true;
    }

    /**
     * Queues a full service reset. Timeouts and registration errors use it to rebuild the
     * connection.
     */
    public void networkErrorOccurred() {
        addXMPPAction(new CustomXMPPAction() {
            @Override
            public void onXMPPReady(XMPPBinder service) {
                service.resetService();
            }
        });
	}

	/**
	 * A Registration error carrying a verificationcode attribute means the submitted code was
	 * rejected, so the verification screen is told directly. Any other error is posted through
	 * mUIUpdater: it clears the calling flag, logs the packet XML and resets the connection.
	 */
	public void handleRegistrationError(final Registration reg) {
        if (reg.getAttributes().get("verificationcode") != null) {

            AnalyticsUtils.trackImmediately("Reg: Phone Verification Error");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The verification screen is found by the tag it was added under.
            VerificationFragment frag = (VerificationFragment) fragmentManager.findFragmentByTag(new VerificationFragment().TAG);
            frag.wrongCodeEntered();
        } else {
            mUIUpdater.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // Clearing isCalling lets the verification screen leave its calling state
                        // after a failed call request.
                        if (currentFragment instanceof VerificationFragment && ((VerificationFragment) currentFragment).isCalling) {
                            ((VerificationFragment) currentFragment).isCalling = false;
                        }

                        try {
                            // Serialising or tracking may throw; catching it here keeps the
                            // connection reset below running.
                            AnalyticsUtils.trackImmediately("error in registration", "xml", reg.toXML());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        networkErrorOccurred();
                    }
                }
            });
        }
	}

	/**
	 * Acts only when the verification screen is in the container. It clears the stored countdown
	 * and partial code, marks verification done, flags the follow-up sync work, and lets the
	 * fragment move on to contacts sync.
	 */
	public void handleMyVCard(VCard vcard){
        final VerificationFragment frag = (getSupportFragmentManager().findFragmentById(R.id.registrationfragmentcontainer) instanceof VerificationFragment) ? (VerificationFragment) getSupportFragmentManager().findFragmentById(R.id.registrationfragmentcontainer) : null;
        try {
            // A failure while reading the JID field or tracking is caught so it cannot stop the
            // flow.
            AnalyticsUtils.trackImmediately("Got reg vcard", "JID", vcard.getField("JABBERID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(frag != null){
            PreferenceUtils.setLongPreference(this, "endtimepref", -1L);
            PreferenceUtils.setStringPreference(this, "partialverificationcode", null);

            PreferenceUtils.setBooleanPreference(this, ON_VERIFICATION_STEP, false);

            UpdateHelper.updateAdditionalWorkNeeded(this, "team-and-channels-membership");
            UpdateHelper.determineTeamsAndChannelsMembership(this);
            UpdateHelper.updateAdditionalWorkNeeded(this, "get-notification-preferences");
            UpdateHelper.updateAdditionalWorkNeeded(this, "get-blocked-users");

            frag.transitionToContactsSync();
        }
    }
	private void tryToLogin(){
        addXMPPAction(new CustomXMPPAction() {
            @Override
            public void onXMPPReady(XMPPBinder service) {
                service.tryToLogin();
            }
        });

	}

    /**
     * Queues a reset only when isConnected reports false, placing it ahead of the caller's own
     * action in the queue.
     */
    private void resetServiceIfConnectionLost() {
        if (!isConnected()) {
            addXMPPAction(new CustomXMPPAction() {
                @Override
                public void onXMPPReady(XMPPBinder service) {
                    service.resetService();
                }
            });
        }
    }
	
	/**
	 * Stores the id as well as returning it, so onReceive can match the reply to this lookup.
	 */
	private String generateVCardRequestPacketId() {
		mVCardRequestPacketId = UUID.randomUUID().toString();
		return mVCardRequestPacketId;
	}

	public void uploadBasicVCard() {
		addXMPPAction(new XMPPActions.UploadMyVCardAction(this, null));
	}


	/**
	 * Routes incoming packets. A VCard is handled only if its id matches the latest lookup and the
	 * user already has a public token. Registration packets go to the error or result handler by
	 * IQ type, and other packets are ignored.
	 */
	@Override
	public void onReceive(Packet packet) {
		if ((packet instanceof VCard) && packet.getPacketID().equals(mVCardRequestPacketId)) {
            if (MyInfo.getMyPublicToken() != null) {
                handleMyVCard((VCard) packet);
            }
		}
		else if ((packet instanceof Registration)){
			if (((Registration)packet).getType().equals(IQ.Type.error)){
				handleRegistrationError((Registration)packet);
			}
			else handleRegistrationResult((Registration)packet);
		}
	}

	/**
	 * Handles two success cases that can both apply to one packet. A verificationcode attribute
	 * means the code was accepted: credentials derived from the number are stored, the connection
	 * is rebuilt, login is queued and the vCard lookup starts. A packet id equal to
	 * smsRequestPacketId means the SMS was sent, so its timeout is cancelled and code entry opens.
	 */
	public void handleRegistrationResult(Registration reg){


        if (reg.getAttributes().get("verificationcode") != null) {
            AnalyticsUtils.trackImmediately("Reg: Phone Verification Successful");
            MyInfo.setMyUsername(this, MyInfo.generateJID(getEnteredCC(), getEnteredPhone()));
            MyInfo.setMyJid(this, MyInfo.getXMPPUsername());
            MyInfo.setMyPassword(this,MyInfo.generatePassword(this));
            MyInfo.setMyPhoneNumber(this,MyInfo.formatPhone(getEnteredCC(),getEnteredPhone()));

            FragmentManager fragmentManager = getSupportFragmentManager();
            VerificationFragment frag = (VerificationFragment) fragmentManager.findFragmentByTag(new VerificationFragment().TAG);

            frag.correctCodeEntered();

            addXMPPAction(new CustomXMPPAction() {
                @Override
                public void onXMPPReady(XMPPBinder service) {
                    service.resetServiceAndRebuildConnection();
                }
            });

            try {
                // The calling thread waits 500 ms between queuing the connection rebuild and
                // queuing the login.
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tryToLogin();
            transitionToContactsSyncWhenVCardReceived();
        }

        if (reg.getPacketID().equals(smsRequestPacketId)) {
            smsTimeoutTimer.cancel();
            smsTimeoutActive = false;

            PreferenceUtils.getStringPreference(this, "partialPhoneEntry", null);
            PreferenceUtils.getStringPreference(this, "partialCCEntry", null);

            // Persisting this flag lets onCreate reopen straight at code entry after a restart.
            // The countdown and partial code are reset for the new SMS.
            PreferenceUtils.setBooleanPreference(this, ON_VERIFICATION_STEP, true);
            PreferenceUtils.setLongPreference(this, "endtimepref", -1L);
            PreferenceUtils.setStringPreference(this, "partialverificationcode", null);

            transitionToVerificationEntry();
        }
    }

    /**
     * Like the other step transitions, this checks canCommitFragment first and adds an animated
     * back-stack entry, so back returns to the previous step.
     */
    protected void transitionToCountryCodeSelection(){
        if(canCommitFragment()) {
            BaseProximityFragment currentFragment = new CountryCodeFragment();
            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit)

                    .replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG)
                    .addToBackStack(currentFragment.TAG)
                    .commit();
        }
    }
   
    /**
     * Unlike the other transitions, this adds no back-stack entry, so phone entry replaces the
     * current screen outright.
     */
    protected void transitionToPhoneEntry(){
        if(canCommitFragment()) {
            BaseProximityFragment currentFragment = new PhoneEntryFragment();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG)
                    .commit();
        }
    }

    /**
     * Reuses the cached bitmap when prepareBlurredBackground has already built it, for example
     * during onStart.
     */
    public void setBlurredBackground(){
        ImageView registrationBackground = (ImageView) findViewById(R.id.registration_background);
        registrationBackground.setImageBitmap(prepareBlurredBackground());
    }
    
    protected void transitionToVerificationEntry(){
        if(canCommitFragment()) {
            BaseProximityFragment currentFragment = new VerificationFragment();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit)
                    .replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG)
                    .addToBackStack(currentFragment.TAG)
                    .commit();
        }
    }

    public void transitionToContactsSync(){
        if(canCommitFragment()) {
            BaseProximityFragment currentFragment = new ContactsSyncFragment();
            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit)
                    .replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG)
                    .addToBackStack(currentFragment.TAG)
                    .commit();

        }
    }

    /**
     * Without contacts permission, a roster fetch is queued before profile creation is shown. This
     * transition does not check canCommitFragment.
     */
    public void transitionToProfileCreation(boolean haveContactsPermission){
        if(!haveContactsPermission){
            addXMPPAction(new XMPPActions.FetchRosterAction());
        }
        BaseProximityFragment currentFragment = new ProfileCreationFragment();
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit)
                .replace(R.id.registrationfragmentcontainer, currentFragment, currentFragment.TAG)
                .addToBackStack(currentFragment.TAG)
                .commit();

    }

    /**
     * Fragments call this to register as current. Keyboard, permission, activity-result and XMPP
     * callbacks act on this reference, so a fragment that does not register will not receive them.
     */
    public void updateCurrentFragment(BaseProximityFragment fragment){
        currentFragment = fragment;
    }

    /**
     * Imports address-book contacts on the shared thread-pool executor, so the task does not wait
     * behind other AsyncTasks queued on the serial executor.
     */
    public void initUserContacts(){
        UpdateFromAddressBookTask updateFromAddressBookTask = new UpdateFromAddressBookTask(this, null);
        updateFromAddressBookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Asks the user to confirm the entered number. Yes resets the silent retry count and starts
     * the SMS request with its timeout; no only records the refusal in analytics.
     */
    public void showSMSConfirmDialog() {
        if (!isFinishing()) {
            final String number = getString(R.string.registration_sms_verification_dialog_info, (getEnteredCC() + " " + getEnteredPhone()));

            (new AlertDialog.Builder(this))
                    .setTitle(R.string.registration_sms_verification_dialog_title)
                    .setMessage(number)

                    .setPositiveButton(R.string.yes_thats_my_number, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Properties p = new Properties();
                            p.put("response", true);
                            AnalyticsUtils.trackImmediately("Reg: Responded To SMS Confirmation Alert", p);
                            silentRetryCount = 0;
                            verificationCodeProcess();
                        }
                    })
                    .setNegativeButton(R.string.no_thats_not_my_number, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            Properties p = new Properties();
                            p.put("number", number);
                            AnalyticsUtils.trackImmediately("Reg: Not responded To SMS Confirmation Alert", p);
                        }
                    }).show();
        }
    }

    /**
     * Shows the status bar, then starts MainActivity through root.post so the launch runs after
     * the current UI work. A Facebook token, if given, is forwarded as an extra.
     */
    public void moveToMain(final AccessToken fbAccessToken) {
        ViewUtils.setStatusBarVisible(this, true, false);

        root.post(new Runnable() {
            @Override
            public void run() {
                startMainActivity(fbAccessToken);
            }
        });
    }

    private void startMainActivity(AccessToken fbAccessToken) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_registration", true);
        if (fbAccessToken != null) {
            intent.putExtra("fb_access_token", fbAccessToken);
        }
        startActivity(intent);
        // finish() removes this activity, so pressing back from the main screen does not return to
        // registration.
        finish();
    }

    private ContactObj lookupContact(String username){
        return getContactsStateManager().getContactByJIDOrPublicToken(username);
    }


    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Forwards results to the registered fragment, since results for requests started through the
     * activity arrive here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Permissions count as granted only if every result is GRANTED; an empty result array counts
     * as denied. Code 10 drives the Facebook import on profile creation and shows a dialog on
     * denial. For contacts sync, a grant clears stored address-book contacts and re-imports them,
     * and either outcome leads to profile creation at the next onResumeFragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionsGranted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        } else {
            permissionsGranted = false;
        }
        switch (requestCode) {
            case 10:
                if (currentFragment instanceof ProfileCreationFragment) {
                    ProfileCreationFragment profileCreationFragment = (ProfileCreationFragment) currentFragment;
                    if (permissionsGranted) {
                        profileCreationFragment.importFromFacebook();
                    } else {
                        PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
                    }
                }
                break;

            case PermissionsHelper.PERMISSION_REQUEST_CONTACTS_SYNC:
                if (permissionsGranted) {
                    ContactsSyncAdapterService.clearAddressBookContacts(this);
                    initUserContacts();
                    contactsPermissionGranted = true;
                }
                transitionToProfileImportOnResume = true;
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the cached background early, so a later setBlurredBackground reuses it instead of
        // decoding again.
        prepareBlurredBackground();
        ViewUtils.setStatusBarVisible(this, false, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.setStatusBarVisible(this, false, false);
    }
    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.setStatusBarVisible(this, true, false);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        if (transitionToProfileImportOnResume) {
            transitionToProfileImportOnResume = false;
            transitionToProfileCreation(contactsPermissionGranted);
        }
    }

    /**
     * The ratio is height over width. For 1920×1080 it is 1.78, which matches 16:9, so the result
     * is false unless the density is below 280 dpi. For 1024×768 it is 1.33, which gives true. In
     * landscape, 1080/1920 is 0.56, which lies nearer 4:3 (0.77 away) than 16:9 (1.22 away), so
     * the result is true.
     */
    public boolean isDisplay4By3OrLowRes() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        double ratio = metrics.heightPixels / (double)metrics.widthPixels;

        boolean isCloserTo4By3 = Math.abs(ratio - 4d/3d) < Math.abs(ratio - 16d/9d);
        boolean isLowRes = (metrics.densityDpi < 280);

        return (isCloserTo4By3 || isLowRes);
    }

    @Override
    public void onBackPressed(){
        if(backAllowed)
            super.onBackPressed();
    }

    /**
     * Detects the soft keyboard on every layout pass. It compares the root view height with the
     * bottom of the visible window frame, minus any navigation-button bar, and passes that height
     * (or 0) to the phone entry screen.
     */
    private void setupKeyboardHeightCheck(View parentLayout) {
        final View parentLayout1 = parentLayout;

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int keyboardHeight;
            private int previousScreenHeightDifference = 0;
            private boolean isKeyBoardVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                parentLayout1.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout1.getRootView().getHeight();

                // Button bar height is the real display height minus the usable height. API 17 and
                // later use getRealMetrics; older versions try getRawHeight by reflection and keep
                // 0 if that call fails.
                int softwareButtonsBarHeight = 0;
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                int usableHeight = metrics.heightPixels;
                if (Build.VERSION.SDK_INT >= 17) {
                    display.getRealMetrics(metrics);
                    int realHeight = metrics.heightPixels;
                    if (realHeight > usableHeight) {
                        softwareButtonsBarHeight =  realHeight - usableHeight;
                    }
                } else {
                    try {
                        Method getRawH = Display.class.getMethod("getRawHeight");
                        int realHeight = (Integer) getRawH.invoke(display);
                        if (realHeight > usableHeight) {
                            softwareButtonsBarHeight =  realHeight - usableHeight;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Example: root 1920, visible bottom 1100 and bar 0 give 820, which is above 200,
                // so it counts as an 820 px keyboard. With the keyboard hidden and the bottom at
                // 1920, the difference is 0.
                int heightDifference = screenHeight - (r.bottom) - softwareButtonsBarHeight;
                previousScreenHeightDifference = heightDifference;
                if (heightDifference > MIN_KEYBOARD_HEIGHT) { // if more than MIN_KEYBOARD_HEIGHT, its probably a keyboard...
                    keyboardHeight = heightDifference;

                    if (currentFragment instanceof PhoneEntryFragment) {

                        ((PhoneEntryFragment) currentFragment).applyKeyboardHeight(keyboardHeight);
                    }

                    isKeyBoardVisible = true;
                } else {
                    if (currentFragment instanceof PhoneEntryFragment) {
                        ((PhoneEntryFragment) currentFragment).applyKeyboardHeight(0);
                    }

                    isKeyBoardVisible = false;
                }
            }
        });
    }

    /**
     * Decodes the drawable once, copies it to a mutable ARGB_8888 bitmap if needed, then applies
     * two blur passes and a transparency step. A failure partway through leaves the partly
     * processed bitmap in the cache, and any result is returned on later calls.
     */
    private Bitmap prepareBlurredBackground() {
        if (blurredBackground != null) {
            return blurredBackground;
        }

        blurredBackground = BitmapFactory.decodeResource(getResources(), R.drawable.registration_back);

        try {
            if (!blurredBackground.isMutable())
                blurredBackground = blurredBackground.copy(Bitmap.Config.ARGB_8888, true);
            blurredBackground = FastBlur.blur(blurredBackground, 35, true);
            blurredBackground = ImageUtils.blurBitmap(blurredBackground, 25f, this);
            blurredBackground = ImageUtils.transparentBitmap(blurredBackground, 142);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return blurredBackground;
    }
}
