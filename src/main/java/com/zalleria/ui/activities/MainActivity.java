/*
 * Runs the signed-in home screen: a two-page pager with the chat list and friends fragments under
 * sliding tabs, a contact search fragment shown while the search action view is attached, and a
 * right-hand drawer holding a sub-groups fragment. If login credentials and a basic name are
 * missing, it launches registration and finishes instead. checkIntent routes each incoming intent,
 * from onCreate and from onNewIntent, to bot actions, registration follow-ups, super-group
 * drawers, deep links, share forwarding or a tab choice. Startup also resends stored messages and
 * packets, registers an address-book observer on its own looper thread, ensures a sync account,
 * and uploads vCard and Facebook data. Two flags link callbacks: onlyNewUsersSearch is set before
 * search expands and read when it attaches, and closeDrawerAndSearchOnStop is set when a chat is
 * launched and consumed in onStop.
 */
package com.zalleria.ui.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.auth.BasicSessionCredentials;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.segment.analytics.Properties;
import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.GCMManager;
import com.zalleria.GCMReceiver;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.StubContactObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.Searchable;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.ContactSearchFragment;
import com.zalleria.ui.fragments.FriendsFragment;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.UpdateHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.MainPagerAdapter;
import com.zalleria.ui.widget.SlidingTabLayout;
import com.zalleria.utils.AddressBookContactsObserver;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.CommonUtils;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ImageGuaranteedUploadHelper;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import io.lanbevio.sdk.api.s3.S3BroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Searchable so query text reaches the contact search fragment through
 * onSearchTextChanged. It also implements the runtime-permission callback, which
 * onRequestPermissionsResult handles for the two contacts-permission request codes.
 */
public class MainActivity extends BaseProximityActionBarActivity implements Searchable, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Used both as an intent extra name and as the preference key behind haveComposedChat;
	 * onCreate reads the preference and onActionStart writes it the first time the chats compose
	 * action is used.
	 */
	public static final String HAVE_COMPOSED_CHAT = "have_composed_chat";
	/**
	 * The remaining keys here are intent extras that checkIntent reads. FROM_REGISTRATION takes
	 * priority: when it is true, the super-group, non-chat-opening, data URI and share branches
	 * are all skipped.
	 */
	public static final String CONTACT_IS_SUPER_GROUP = "contact_is_super_group";
	public static final String OPENING_CHAT_FROM_NONCHAT_ACTIVITY = "opening_chat_from_nonchat";
	public static final String FROM_BOT = "from_bot";
	public static final String FROM_REGISTRATION = "from_registration";
	public static final String FB_ACCESS_TOKEN = "fb_access_token";
	public static final String SHOW_CHATS_TAB_FIRST = "show_connections_first";

	Application app;
	Context mainContext;

	private ContactSearchFragment mContactSearchFragment;
	private FriendsFragment mFriendsFragment;
	private ChatListFragment chatListFragment;
	private SubGroupsFragment subGroupsFragment;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. They must stay
	 * distinct from 1001, 1002 and the TeamsHelper and SubGroupsFragment codes switched on there,
	 * since a switch with equal case constants does not compile.
	 */
	public static final int SINGLE_CONTACT_SELECTED_RESULT = 41;
	public static final int MULTIPLE_CONTACTS_SELECTED_RESULT = 42;
	public  static final int CHAT_REQUESTS_RESULT = 44;
	public static final int GROUP_STARTED_RESULT = 156;
    public static final int RENAME_USERNAME_RESULT = 157;
	/**
	 * These indices must match the order in which onCreate adds fragments to MainPagerAdapter: the
	 * chat list first, then friends.
	 */
	public static final int CHATS_TAB_INDEX = 0;
	public static final int FRIENDS_TAB_INDEX = 1;

	private SlidingTabLayout tabs;
	public ViewPager viewPager;
	private SearchView searchView;

	private ImageView ownAvatar;

    /**
     * Read only by the one-shot global layout listener in onCreate. checkIntent runs before that
     * first layout and sets this to false for the friends view extra, so the initial tab follows
     * the launching intent.
     */
    private boolean shouldShowChatsTab = true;

    /**
     * Set in closeDrawerAndSearchViewIfEnteringChat when a chat is launched while search or the
     * drawer should stay visible until the screen leaves. onStop consumes and clears it. While it
     * is true, collapsing search does not close the drawer first.
     */
    private boolean closeDrawerAndSearchOnStop;

	/**
	 * Threshold for Facebook profile photos: an image size qualifies only when its shorter side is
	 * larger than this value.
	 */
	public static final int OPTIMAL_DIMENSION = 512;

	/**
	 * In-memory copy of the HAVE_COMPOSED_CHAT preference, so the preference is written only once.
	 */
	private boolean haveComposedChat;
    private TextView userNameTitle;

	/**
	 * Set by initAddFriendsSearch just before search expands, handed to the search fragment when
	 * the search view attaches, and reset when the view detaches.
	 */
	private boolean onlyNewUsersSearch;
	private MenuItem searchMenuItem;
    private MenuItem composeOrViewProfileMenuItem;

    public static final int WHAT_CONNECTION_INFO = 1;

    //keep track of last observed connection status
    private int lastConnectionStatus = -1;

	/**
	 * Created only on the signed-in path of onCreate. The Facebook avatar and photo callbacks
	 * upload through this instance.
	 */
	private ImageGuaranteedUploadHelper imageGuaranteedUploadHelper;

    /**
     * Kept in memory only and starts at zero on every new activity instance; other code reads and
     * writes it through the getter and setter below.
     */
    private long lastTeamsFetchTimestamp = 0;


    private TextView title;
    private DrawerLayout drawerLayout;

    private BroadcastReceiver bluetoothReceiver;

	/**
	 * Intent extra that selects a tab; checkIntent compares it against the two values below, and
	 * any other value is ignored.
	 */
	public final static String FRAGMENT_VIEW = "proximity.fragment_view";

	public final static String FRAGMENT_CHATS = "chats";
	public final static String FRAGMENT_FRIENDS = "friends";

	/**
	 * Static, so the observer and its looper thread are shared by every activity instance.
	 * setupAddressBookContactsObserver unregisters and quits the previous pair before it creates
	 * new ones.
	 */
	private static AddressBookContactsObserver addressBookContactsObserver;
	private static HandlerThread addressBookObserverThread;

    /**
     * Process-wide flag. The shown code only sets it to true and never resets it.
     */
    private static boolean haveTriedFetchRoster = false;

    // refreshes the tabs and the drawer unless the drawer is waiting for its own refresh
    private Runnable uiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // When the drawer fragment reports that it is waiting for its own refresh, the whole
            // pass is skipped, including the chat list and friends updates.
            if (subGroupsFragment == null || !subGroupsFragment.isWaitingForRefresh()) {
                if (chatListFragment != null) {
                    chatListFragment.triggerUpdate();
                }

                if (mFriendsFragment != null) {
                    mFriendsFragment.triggerUpdate();
                }

                if (subGroupsFragment != null) {
                    subGroupsFragment.refresh();
                }
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Start proc com.zalleria pid="+android.os.Process.myPid());

        // With readAgain false, the XML defaults are applied only if they have never been applied
        // before, so values the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.app_preferences, false);

        // clean out Fragments restored by the fragment manager, they are created again below
        FragmentManager fm = getSupportFragmentManager();
        // Fragments restored from saved state are removed, each in its own transaction.
        // executePendingTransactions then runs those removals at once, so they are gone before the
        // new fragments are added below; otherwise the old instances would stay attached next to
        // the new ones.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                if (frag != null) {
                    fm.beginTransaction().remove(frag).commit();
                }
            }
            fm.executePendingTransactions();
        }

		// The updater is built around uiUpdateRunnable, so the refreshes it performs go through
		// the waiting-for-refresh check above.
		setUIUpdater(new UIUpdater(uiUpdateRunnable));

		// Static registration, so the contacts state manager can reach this activity.
		ContactsStateManager.setMainActivity(this);

		mainContext = getApplicationContext();
		app = getApplication();

        // MyInfo has to be initialised before the credential and name checks below, which read
        // from it.
        MyInfo.init(this);
        clearAllPrecachedAvatarIfNeeded();

		// Both checks must pass. Otherwise the else branch starts registration and finishes this
		// activity, and none of the setup below runs.
		if (MyInfo.hasLoginCredentials() && MyInfo.hasBasicName()) {
			setContentView(R.layout.main);

			ContactObj myself = MyInfo.getMyContact(this);
			//restore my avatar stored on device

			if(myself == null){
				// With no own contact stored yet, the own vCard is requested from the server.
				// ownAvatar is then left unset by this method.
				addXMPPAction(new XMPPActions.LookUpMyVCardAction(null));
			}else{
                initMyAvatar(myself);
			}


			// Stored messages and unacknowledged packets are queued for resending before any UI is
			// built.
			resendNeededPackets();


			// Converts 4 dp into pixels for the current screen density. For example, a density of
			// 2.0 gives 8.0, and the int cast truncates any fraction.
			int pageMarginPx = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
							getResources().getDisplayMetrics());

			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setPageMargin(pageMarginPx);
			// With two pages and a limit of 1, both fragments stay alive when the user swipes
			// between tabs.
			viewPager.setOffscreenPageLimit(1);

			// Create an adapter that knows which fragment should be shown on
			// each page
			MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(
					getSupportFragmentManager(), this);

			viewPager.setAdapter(mainPagerAdapter);

			// The order of addFragment calls sets the page indices: this fragment becomes
			// CHATS_TAB_INDEX and the friends fragment added next becomes FRIENDS_TAB_INDEX.
			chatListFragment = new ChatListFragment();

			mainPagerAdapter.addFragment(chatListFragment);

            initGroupAndFriendsFragment();

            mainPagerAdapter.addFragment(mFriendsFragment);

            // The search fragment is committed into search_container with the same manager that
            // was cleared above.
            initContactSearchFragment(fm);

            // initDrawer must run first because initSubgroupsFragment passes drawerLayout to the
            // new fragment.
            initDrawer();

            initSubgroupsFragment();

			// The pager exists at this point, so intents that pick a tab can act. The tabs and the
			// search menu item are not set up yet, so intent handling that depends on them skips
			// its null-guarded parts.
			checkIntent(getIntent());

			tabs = (SlidingTabLayout) findViewById(R.id.tabs);
			tabs.setTabsType(0);
			tabs.setDistributeEvenly(true);
            tabs.hideSelector();
            tabs.enableEvenlyEffect();


			tabs.setActivity(this);


			// Binding the pager creates the tab views; the page-change listener set next keeps the
			// title, menu icon, badges and gradient in step with the selected page.
			tabs.setViewPager(viewPager);
			tabs.setOnPageChangeListener(viewPagerPageChangeListener);

            tabs.setBackground(getResources().getDrawable(R.drawable.white_gradient));

			GCMManager.init(this);


            initBluetooth();

			// One-shot listener. On the first layout it removes itself, using the older method
			// name below Jelly Bean, and selects the start tab. It is deferred to layout so that
			// checkIntent has already had the chance to clear shouldShowChatsTab.
			ViewTreeObserver vto = viewPager.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					viewPager.setCurrentItem(shouldShowChatsTab ? CHATS_TAB_INDEX : FRIENDS_TAB_INDEX);

				}
			});


			haveComposedChat = PreferenceUtils.getBooleanPreference(this, HAVE_COMPOSED_CHAT, false);

			addToolbar();
			removeToolbarElevation();

			title = (TextView) findViewById(R.id.title);
			title.setText(R.string.chats);

			// Checks for data whose upload did not complete earlier and sends it again.
			imageGuaranteedUploadHelper = new ImageGuaranteedUploadHelper(this);
			imageGuaranteedUploadHelper.checkAndResendNotDeliveredData();

			//Contacts setup
			getContactsStateManager().setupContacts();

			UpdateHelper.performUpdatesAdditionalWorkIfNecessary(this);

			// Uploads the temporary token and requests the own vCard when no public token is
			// stored.
			ensurePublicToken();

			setupAndroidAccount();

			// Called with no completion callback; the permission results call it again with
			// callbacks.
			setupAddressBookContactsObserver(this, null);

			MyInfo.uploadMyVcard(this);

			// Asks the UI updater to refresh the fragments once setup is complete.
			triggerUpdate();

			preinit();

            // The action bar title is cleared because the title TextView found above shows the tab
            // name instead.
            getSupportActionBar().setTitle(null);

			// Runs after the pager exists, so getCurrentTabPosition reflects the real page rather
			// than the chats fallback.
			refreshToolbarGradient();

			// Runs last and may open the profile editor on top of this screen.
			fixPhoneBasedNameIfNeeded();
		}
		else {
			showRegistration();
			finish();
		}
	}

	/**
	 * Only on API 21 and later. Both drawables are chosen by the same tab test: chats gives
	 * tab_first_gradient to both the action bar and the window background, and any other page
	 * gives tab_second_gradient. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint behind
	 * the status bar.
	 */
	private void refreshToolbarGradient() {
		// Android Lollipop fix for StatusBar:

		if(Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			int actionBarDrawableId = (getCurrentTabPosition() == CHATS_TAB_INDEX) ? R.drawable.tab_first_gradient : R.drawable.tab_second_gradient;
			int statusBarDrawableId = (getCurrentTabPosition() == CHATS_TAB_INDEX) ? R.drawable.tab_first_gradient : R.drawable.tab_second_gradient;

			Drawable background1 = getResources().getDrawable(actionBarDrawableId);
			getSupportActionBar().setBackgroundDrawable(background1);

			Drawable background2 = getResources().getDrawable(statusBarDrawableId);
			window.setBackgroundDrawable(background2);
		}
	}

	/**
	 * Avatar fallback order: the cached small avatar, then a generated group avatar when the
	 * contact is not a solo chat, and otherwise the placeholder avatar.
	 */
	private void initMyAvatar(ContactObj myself){
        ownAvatar = (ImageView)findViewById(R.id.own_avatar);

		Bitmap ownAvatarImage = myself.getCachedSmallAvatar();

		if (ownAvatarImage != null) {
			ownAvatar.setImageBitmap(ownAvatarImage);
		} else if(!myself.isSoloChat()) {
            ownAvatarImage = GroupAvatarHelper.getGroupAvatar(this, myself);
            ownAvatar.setImageBitmap(ownAvatarImage);
        } else{
			ownAvatar.setImageBitmap(myself.getPlaceholderAvatar(this));
		}

		ownAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// open my own profile
				Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
				// The own contact is fetched again when the click happens rather than captured
				// here, so the profile opens for whatever is stored at that moment.
				intent.putExtra("CONTACT_ID", MyInfo.getMyContact(MainActivity.this).getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs on the parallel executor so it does not queue behind other serial AsyncTasks. The 1.5
	 * second sleep delays the work until after startup, and an interruption only shortens the
	 * wait.
	 */
	private void preinit(){
		AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params){
				try{
					Thread.sleep(1500);
				}catch (Exception e){

				}

				//call static methods for initializing and performing
				//heavy work in background

				Log.d(TAG, "### START PRECACHE");

                // Only when a non-empty own phone number is stored. The formatted result is thrown
                // away; the call is made for the work the formatter does, as the precache log
                // lines mark.
                if (MyInfo.getMyPhoneNumber() != null && MyInfo.getMyPhoneNumber().length() > 0) {

                    StubContactObj myNumber = new StubContactObj();
                    myNumber.setPhoneNumber(MyInfo.getMyPhoneNumber());

                    myNumber.getPrettyFormattedPhoneNumber();

                }

                Log.d(TAG, "### END PRECACHE");

				return null;
			}
		});

	}

	// Clears the first name of users who have phone numbers as their names and opens profile editing
	// so that they enter their real name
	@Deprecated
	private void fixPhoneBasedNameIfNeeded() {
		// Matches a first name that begins with "+1", such as a stored phone number. Both name
		// parts are set to empty strings, the user is identified again for analytics, and the
		// profile opens with openEditProfile set.
		if ((MyInfo.getFirstName() != null) && (MyInfo.getFirstName().startsWith("+1"))) {
            AnalyticsUtils.track("Number First Name was Cleared", "firstName", MyInfo.getFirstName());
			MyInfo.setMyName(getApplicationContext(), "", "");
            MyInfo.identify(getApplicationContext());
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("CONTACT_ID", MyInfo.getMyContact(this).getId());
			intent.putExtra("openEditProfile", true);
            startActivity(intent);
        }
	}

	/**
	 * activity must also be a Context, because it is cast for the permission check and the content
	 * resolver. Without both contacts permissions, only the roster fetch is queued and callback is
	 * never used. With them, a new address-book task starts only when none is running, and the
	 * callback is dropped if one is.
	 */
	public static void setupAddressBookContactsObserver(BaseProximityInterface activity, UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback callback) {

        // we will not do (2-way) addressbook updates if user has not authorized READ_CONTACTS and WRITE_CONTACTS
		if (!PermissionsHelper.hasPermissions((Context)activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {

            // fetch the roster instead to get people already added on the server
            activity.addXMPPAction(new XMPPActions.FetchRosterAction());
		} else {

            if (!UpdateFromAddressBookTask.isRunning()) {
                UpdateFromAddressBookTask updateFromAddressBookTask = new UpdateFromAddressBookTask(activity, callback);
                updateFromAddressBookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The observer gets its own looper thread, so contact-change callbacks are not handled
            // on the main thread. The one set up before is unregistered and its thread ended.
            if (addressBookContactsObserver != null) {
                ((Context)activity).getContentResolver().unregisterContentObserver(addressBookContactsObserver);
                // The old observer is unregistered before its looper is quit, so no change
                // notification is posted to a dead thread.
                addressBookObserverThread.quit();
            }
            addressBookObserverThread = new HandlerThread("address_book_observer");
            addressBookObserverThread.start();
            Handler handler = new Handler(addressBookObserverThread.getLooper());

            addressBookContactsObserver = new AddressBookContactsObserver(activity, handler);

            ((Context)activity).getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, addressBookContactsObserver);
        }
	}


    /**
     * Builds the search results list: a special add-friends section first, then the contact
     * sections in the order they are added, and finally global search. Every contacts section is
     * hidden while the filter is empty, and all of them except global search may show a footer.
     */
    private void initContactSearchFragment(FragmentManager manager) {
		// Prepare to create search fragment
		mContactSearchFragment = new ContactSearchFragment();
		mContactSearchFragment.setMainActivity(this);


		// Initialize and create add friends section
		SectionedContactRecyclerAdapter.SpecialSection mySpecialSection = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_ADD_FRIENDS);

		// Each time the special section's view is inflated, initAddFriendsLayout rebinds the
		// username label and the click handlers on the new view.
		SectionedContactRecyclerAdapter.SpecialViewBuilder groupCreationSpecialViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
			@Override
			public View setupSpecialView(Context context, ViewGroup viewGroup) {
				View root = LayoutInflater.from(context).inflate(R.layout.add_friends_search, viewGroup, false);
				initAddFriendsLayout(root);
				return root;
			}

			@Override
			public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View root) {
				return new SectionedContactRecyclerAdapter.ViewHolder(root);
			}
		};

		mContactSearchFragment.setSpecialViewHolderForSectionType(SectionedContactRecyclerAdapter.SECTION_ADD_FRIENDS, groupCreationSpecialViewBuilder);
		mContactSearchFragment.addSection(mySpecialSection);


		// Add sections we plan to add filtered results to
		SectionedContactRecyclerAdapter.ContactsSection contactsSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_PEOPLE, "People", null);
		contactsSection.setShowWhenFilterEmpty(false);
		contactsSection.setShowFooterIfNeeded(true);
		mContactSearchFragment.addSection(contactsSection);

		SectionedContactRecyclerAdapter.ContactsSection groupChatsSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_GROUPS, "Groups", null);
		groupChatsSection.setShowWhenFilterEmpty(false);
		groupChatsSection.setShowFooterIfNeeded(true);
		mContactSearchFragment.addSection(groupChatsSection);

		SectionedContactRecyclerAdapter.ContactsSection superGroupsSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS, "Super Groups", null);
		superGroupsSection.setShowWhenFilterEmpty(false);
		superGroupsSection.setShowFooterIfNeeded(true);
		mContactSearchFragment.addSection(superGroupsSection);

        SectionedContactRecyclerAdapter.ContactsSection addressbookSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK, "People", null);
        addressbookSection.setShowWhenFilterEmpty(false);
        addressbookSection.setShowFooterIfNeeded(true);
        mContactSearchFragment.addSection(addressbookSection);

		SectionedContactRecyclerAdapter.ContactsSection nearbyPeopleSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_NEARBY_AND_BUMPED_INTO, "Bumped Into", null);
		nearbyPeopleSection.setShowWhenFilterEmpty(false);
        nearbyPeopleSection.setShowFooterIfNeeded(true);
		mContactSearchFragment.addSection(nearbyPeopleSection);

		SectionedContactRecyclerAdapter.ContactsSection globalLookupsSection = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH, "Global Search", null);
		globalLookupsSection.setShowWhenFilterEmpty(false);
		mContactSearchFragment.addSection(globalLookupsSection);

		// Add search fragment
		FragmentTransaction ft2 = manager.beginTransaction();
		// replace followed by commit is asynchronous, so the fragment is attached only after the
		// transaction runs. That is after onCreate returns, unless something executes pending
		// transactions earlier.
		ft2.replace(R.id.search_container, mContactSearchFragment);
		ft2.commit();
	}

	/**
	 * Stores the label in the userNameTitle field, so the field always points at the most recently
	 * inflated special view, which refreshUsernameValue then updates.
	 */
	private void initAddFriendsLayout(View root) {
		LinearLayout addUsersRoot = (LinearLayout) root.findViewById(R.id.add_users_root);
		addUsersRoot.setBackgroundColor(Color.WHITE);

		userNameTitle = (TextView) root.findViewById(R.id.username_title);
		refreshUsernameValue();

		TextView appearTitle = (TextView) root.findViewById(R.id.appear_title);

		// The "how you appear" line is shown only for a non-empty nickname and is removed from the
		// layout otherwise.
		if(MyInfo.getMyNickName() != null && MyInfo.getMyNickName().length() > 0){
			appearTitle.setText(getResources().getString(R.string.how_appear, MyInfo.getMyNickName()));
			appearTitle.setVisibility(View.VISIBLE);
		} else {
			appearTitle.setVisibility(View.GONE);
		}

		LinearLayout myContactsRoot = (LinearLayout)root.findViewById(R.id.my_contacts_root);

		myContactsRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddFriendsMyContactsScreen();
			}
		});

		LinearLayout shareUsernameRoot = (LinearLayout) root.findViewById(R.id.share_username_root);

		shareUsernameRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before the invite chooser opens so that it does not stay
				// over the next screen.
				hideKeyboard();
				IntentHelper.sendInvite(MainActivity.this);
			}
		});
	}

	/**
	 * Needs userNameTitle to have been set by initAddFriendsLayout. The username is coloured at
	 * its first occurrence in the formatted string; if the text were "Your username is sam",
	 * indexOf returns 17 and the span covers 17 to 20. With no username, the whole pick-a-username
	 * prompt is coloured instead.
	 */
	protected void refreshUsernameValue() {
		SpannableString sb;
		ContactObj myContact = MyInfo.getMyContact(this);

		String value = null;

		if (myContact != null && myContact.getUsername() != null) {
			value = myContact.getUsername();

			sb = new SpannableString(getResources().getString(R.string.your_username, value));

			int startIndexOfUsername = sb.toString().indexOf(value);

			if(startIndexOfUsername != -1) {
				ForegroundColorSpan usernameSpan = new ForegroundColorSpan(Color.parseColor("#059EFF"));
				sb.setSpan(usernameSpan, startIndexOfUsername, startIndexOfUsername + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		} else {
			sb = new SpannableString(getResources().getString(R.string.pick_username));

			ForegroundColorSpan usernameSpan = new ForegroundColorSpan(Color.parseColor("#059EFF"));
			sb.setSpan(usernameSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		userNameTitle.setText(sb);

		// Captured at refresh time and null when there is no username. The result returns through
		// RENAME_USERNAME_RESULT in onActivityResult.
		final String currentValue = value;
		userNameTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Open screen to fill in username
				Intent intent = new Intent(MainActivity.this, EditValueActivity.class);
				intent.putExtra("current_value", currentValue);
				intent.putExtra("hint", "Pick a username");
				intent.putExtra("is_empty_value_not_allowed", true);
				intent.putExtra("theme_color", "#6656FF");
				startActivityForResult(intent, RENAME_USERNAME_RESULT);
			}
		});
	}

    /**
     * The drawer starts locked closed, so it cannot be swiped open and only opens from code.
     * drawerListener unlocks it once it is open so the user can swipe it shut, and locks it again
     * when it closes.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(drawerListener);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void initSubgroupsFragment() {
        subGroupsFragment = new SubGroupsFragment();
        subGroupsFragment.setDrawerLayout(drawerLayout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft4 = fm.beginTransaction();
        ft4.replace(R.id.subgroups, subGroupsFragment);
        ft4.commit();
    }


    /**
     * Callable from any thread: the JID is read here and the fragment refresh and drawer opening
     * are posted to the UI thread.
     */
    public void openDrawerForSuperGroup(ContactObj superGroup) {

        final String superGroupJID = superGroup.getJid();

        runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                subGroupsFragment.refreshUIForNewSuperGroup(superGroupJID);
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open right drawer with animation instead of leaving the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer(true);
        } else {
            super.onBackPressed();
        }
    }

    public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.RIGHT, animate);
    }

    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerOpened(View drawerView) {
            // Unlocked only while the drawer is open; see initDrawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (subGroupsFragment != null) {
                subGroupsFragment.onDrawerOpened();
                AnalyticsUtils.track("Opened Super Group Drawer", "fromScreen", "Groups Tab");
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // The drawer may contain text fields, so the keyboard is hidden whenever it closes.
            hideKeyboard();
        }

        @Override
        public void onDrawerStateChanged(int newState) {}

    };

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped while finishing. Hiding needs the window token of the focused view, so nothing
        // happens when no view has focus.
        if(imm.isActive() && !isFinishing()) {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        }
    }

    private void initGroupAndFriendsFragment() {
		mFriendsFragment = new FriendsFragment();
	}

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        setIntent(newIntent);


        checkIntent(newIntent);

    }

	/**
	 * The extras are copied into a local bundle and then removed from the intent, and the data,
	 * action and type are cleared further down. A later read of the same intent, such as after
	 * recreation, therefore does not repeat the action. A missing bundle becomes an empty one so
	 * every lookup returns its default.
	 */
	private void checkIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras == null) {
			extras = new Bundle();
		}
		intent.replaceExtras((Bundle)null);

		// -1 means no contact id was given. Either the id or the JID-or-token key is enough to
		// open a chat.
		int contactId = extras.getInt("CONTACT_ID", -1);
		String contactUserKey = extras.getString("CONTACT_JID_OR_PUBLIC_TOKEN");


		// perform the action requested by a bot
		if (extras.getString(FROM_BOT) != null) {
			String botSender = extras.getString(FROM_BOT);
			// Only these two bot values start an action; any other value falls through with
			// nothing done. This check does not stop the branches below.
			switch(botSender) {
				case "tap-to-chat":
					showStartChatScreen();
					break;
                case "tap-to-groupchat":
                    showStartGroupChatScreen();
                    break;
            }
        }

        if (extras.getBoolean(FROM_REGISTRATION, false)) {
            AnalyticsUtils.trackImmediately("MAIN Showed (From registration)");

            // Any Throwable from reading the token or from the Facebook SDK is swallowed, so a
            // failed avatar import does not stop the chat opening below.
            try {
                AccessToken token = extras.getParcelable(FB_ACCESS_TOKEN);
                if (token != null) {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    sendFacebookAvatar(token);
                }
            } catch (Throwable e) {}

            if(contactId != -1 || contactUserKey != null) {

                Intent i1 = new Intent(this, ChatViewActivity.class);
                i1.putExtra("CONTACT_ID", contactId);
                i1.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", contactUserKey);

                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i1);
            }

        } else {

            // The contact is looked up by id first and then by JID or public token. An open search
            // is collapsed before the drawer opens, so the drawer is not hidden behind it.
            if (extras.getBoolean(CONTACT_IS_SUPER_GROUP, false)) {

                ContactObj contact = null;
                if (contactId != -1) {
                    contact = getContactsStateManager().getContactByID(contactId);
                }

                if (contact == null && contactUserKey != null) {
                    contact = getContactsStateManager().getContactByJIDOrPublicToken(contactUserKey);
                }

                if (contact != null) {
                    if (searchMenuItem != null && mContactSearchFragment != null) {
                        if (mContactSearchFragment.searchIsVisible()) {
                            searchMenuItem.collapseActionView();
                        }
                    }
                    openDrawerForSuperGroup(contact);
                }

            }

            if (extras.getBoolean(OPENING_CHAT_FROM_NONCHAT_ACTIVITY, false)) {
                if (contactId != -1 || contactUserKey != null) {
                    Intent i = new Intent(this, ChatViewActivity.class);
                    i.putExtra("CONTACT_ID", contactId);
                    i.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", contactUserKey);

                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                }
            }

            // Only one of the data-URI path and the share or tab path below runs. A deep link, a
            // redirect URI and a plain content URI are handled in that order of checks.
            Uri data = intent.getData();

            if (data != null) {
                intent.setData(null);

                Cursor cursor = null;

                try {
                    String dataStr = data.toString();

                    if (CommonUtils.isDeepLink(dataStr)) {
                        handleDeepLinkIntent(dataStr);
                    } else if (CommonUtils.isDeepLinkUriRedirect(dataStr)) {
                        handleGroupInviteUriIntent(dataStr);
                    } else {
                        // Any other URI is queried as a content provider row, and its DATA4 column
                        // is read as the JID for the chat to open. The cursor is closed on each
                        // exit path, including the early return and the exception handler.
                        cursor = getContentResolver().query(data, null, null, null, null);

                        if (cursor != null) {
                            if (cursor.moveToNext()) {
                                String JID = cursor.getString(cursor.getColumnIndex("DATA4"));

                                if (JID != null) {
                                    Intent i = new Intent(this, ChatViewActivity.class);
                                    i.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", JID);

                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    startActivity(i);

                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    return;
                                }
                            }

                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (cursor != null) {
                        cursor.close();
                    }

                    e.printStackTrace();
                }

            } else {
                // handle send
                String action = intent.getAction();
                String type = intent.getType();

                // Share handling needs both an action and a MIME type, and both are cleared first.
                // Text is forwarded only for text/plain; images are forwarded for any image/
                // subtype, for a single item or several.
                if (action != null && type != null) {
                    intent.setAction(null);
                    intent.setType(null);

                    if (Intent.ACTION_SEND.equals(action)) {
                        if ("text/plain".equals(type)) {
                            handleSendText(extras);
                        } else if (type.startsWith("image/")) {
                            handleSendImage(extras);
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
                        handleSendMultipleImages(extras);
                    }
                } else {
                    // Reached only for intents that have no data URI and no share action or type.
                    String fragView = extras.getString(FRAGMENT_VIEW);
                    if (fragView != null) {
                        if (fragView.equals(FRAGMENT_CHATS)) {
                            viewPager.setCurrentItem(CHATS_TAB_INDEX);
                        } else if (fragView.equals(FRAGMENT_FRIENDS)) {
                            viewPager.setCurrentItem(FRIENDS_TAB_INDEX);
                            shouldShowChatsTab = false;
                        }
                    }
                }
            }

        }

    }

	private void handleDeepLinkIntent(String uriStr) {
		// pattern: <domain>/<path>, where the path is either "i/<user token>" or a group code

		uriStr = uriStr.replace("https://", "").replace("http://", "");

		int firstForwardSlashIndex = uriStr.indexOf("/");

		if (firstForwardSlashIndex != -1) {
			String afterDomain = uriStr.substring(firstForwardSlashIndex + 1);		// + 1 to ignore "/"


            if (afterDomain.startsWith("i/")) {

                // it's an individual user

                String userToken = afterDomain.substring(2);

                addXMPPAction(new XMPPActions.GetInvitedUserInfoAction(userToken, new IQPacketCallback() {
                    @Override
                    public void onReceive(Packet packet) {

                        try {
                            XPacket xPacket = (XPacket) packet;

                            String username = ParseHelper.parseElementValueFromXML(xPacket.getBody(), "username");
                            String vcard = ParseHelper.parseElementValueFromXML(xPacket.getBody(), "vCard");

                            // The inviter is ignored when username@host equals my own JID. The
                            // vCard body is wrapped in a vcard-temp vCard element so the provider
                            // can parse it, and the contact's vCard is updated only while the XMPP
                            // binder is available.
                            if (username != null && !(username + "@" + MyInfo.getXMPPHost()).equals(MyInfo.getMyJID())) {
                                if (vcard != null) {
                                    VCard myInvitedBy = VCardProvider.createVCardFromXML("<vCard xmlns='vcard-temp'>" + vcard + "</vCard>");

                                    if (getXMPPBinder() != null) getXMPPBinder().updateContactVCard(username + "@" + MyInfo.getXMPPHost(), myInvitedBy);

                                    // The dialog looks the contact up by its PUBLICTOKEN field. If
                                    // the contact is not known locally, no dialog appears.
                                    displayFriendInviteAddDialog(myInvitedBy.getField("PUBLICTOKEN"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } else {
                // it's a group
				addXMPPAction(new XMPPActions.GetInvitedGroupInfoAction(afterDomain, new IQPacketCallback() {
					@Override
					public void onReceive(Packet packet) {
						try {
							XPacket xPacket = (XPacket) packet;

							// subject is the shown group name and name is the group JID; both must
							// be present before the dialog appears.
							String groupName = ParseHelper.parseElementValueFromXML(xPacket.getBody(), "subject");
							String groupJID = ParseHelper.parseElementValueFromXML(xPacket.getBody(), "name");

							if (groupName != null && groupJID != null) {
								displayGroupInviteDialog(groupJID, groupName);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}));
            }
		}
	}

    private void handleGroupInviteUriIntent(String uriStr) {
        try {
            uriStr = uriStr.replace("zalleria://zalleria?", "");

            String groupJID = null;
            String groupName = null;

            String[] params = uriStr.split("&");

            // break up pairs and check their pairs to see if they match name or subject
            for (String param : params) {
                int eqIdx = param.indexOf("=");

                if (eqIdx != -1) {
                    String key = param.substring(0, eqIdx);
                    
                    switch (key) {
                    case "name":
                        groupJID = param.substring(eqIdx + 1);
                        break;
                    case "subject":
                        groupName = param.substring(eqIdx + 1);
                    default:
                        break;
                    }
                }
            }

            if (groupJID != null) {
                displayGroupInviteDialog(groupJID, groupName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Posted to the UI thread because callers include IQ packet callbacks, and skipped if the
	 * activity is finishing. The group name appears in the message unless it is empty or exactly
	 * "Group".
	 */
	private void displayGroupInviteDialog(final String groupJID, final String groupName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.join_group)
                            .setMessage(
                                    (!TextUtils.isEmpty(groupName) && !"Group".equals(groupName))
                                            ? getString(R.string.join_group_chat_with_name, groupName)
                                            : getString(R.string.join_group_chat)
                            )
                            .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    addXMPPAction(new XMPPActions.JoinGroupAction(groupJID));
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
			}
		});
	}

	private void displayFriendInviteAddDialog(final String otherUserPublicToken) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (!isFinishing()) {
                    // Looked up on the UI thread when the dialog is about to show. An unknown
                    // token shows no dialog at all.
                    final ContactObj contact = getContactsStateManager().getContactByJIDOrPublicToken(otherUserPublicToken);
                    if (contact != null) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.join_group)
                                .setMessage(getString(R.string.add_as_friend, contact.getDisplayableName()))
                                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Status 4 takes the request-accept path: a positive
                                        // response is sent, the accepted contact is stored, and
                                        // its chat opens. Otherwise only a non-public contact is
                                        // added; for a public contact in any other status,
                                        // pressing Add does nothing.
                                        if (contact.getContactOrMembershipStatus() == 4) {
                                            addXMPPAction(new XMPPActions.SendContactRequestResponseAction(contact, true));
                                            ContactObj updated = getContactsStateManager().acceptJIDRequest(contact);

                                            // send to newly added friend chat view
                                            Intent intent = new Intent(MainActivity.this, ChatViewActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("CONTACT_ID", updated.getId());
                                            intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", updated.getJid());
                                            startActivity(intent);
                                        } else {

                                            if (!contact.isPublic()) {

                                                // The contact is reloaded so the change starts from
                                                // the stored copy. It is then marked as a contact
                                                // and added to the server roster, cached, saved,
                                                // announced to the friend with a system message,
                                                // recorded locally with a matching message, and its
                                                // chat is opened.
                                                ContactObj newContact = getContactsStateManager().reload(contact);

                                                newContact.setIsContactAndAddToServerRoster();
                                                ContactsStateManager.addCachedRosterContactIfNeeded(newContact);
                                                getContactsStateManager().save(newContact);

                                                // Send a system message to my friend and save one for me

                                                String myNickName = MyInfo.getMyNickName();

                                                MessageSender.sendSystemMessage(getChatViewStateManager(), newContact, myNickName + " added you");
                                                ChatViewActivity.saveSystemMessageImmediatelyForChat(MainActivity.this, newContact, "You added " + newContact.getDisplayableName(), true, System.currentTimeMillis());

                                                Intent intent = new Intent(MainActivity.this, ChatViewActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("CONTACT_ID", newContact.getId());
                                                intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", newContact.getJid());
                                                startActivity(intent);

                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
			}
		});
	}

	/**
	 * Each share handler forwards its payload to ForwardContentActivity under its own extra key,
	 * and does nothing when the payload is missing.
	 */
	void handleSendText(Bundle extras) {
		String sharedText = extras.getString(Intent.EXTRA_TEXT);

		if (sharedText != null) {
			Intent intent = new Intent(this, ForwardContentActivity.class);
			intent.putExtra("proximity.forwardtext", sharedText);
			startActivity(intent);
		}
	}

	void handleSendImage(Bundle extras) {
		Uri imageUri = extras.getParcelable(Intent.EXTRA_STREAM);

		if (imageUri != null) {
			Intent intent = new Intent(this, ForwardContentActivity.class);
			intent.putExtra("proximity.forwardimage", imageUri.toString());
			startActivity(intent);
		}
	}

	void handleSendMultipleImages(Bundle extras) {
		ArrayList<Uri> imageUris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);

		if (imageUris != null) {
			Intent intent = new Intent(this, ForwardContentActivity.class);
			intent.putExtra("proximity.forwardimages", imageUris);
			startActivity(intent);
		}
	}

	/**
	 * Runs each time the menu is prepared, so searchMenuItem, searchView and their listeners are
	 * assigned again each time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchMenuItem = menu.findItem(R.id.search);

		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
                // While the drawer is open and no deferred close is pending, collapsing search
                // first closes the drawer and returns false, which keeps search expanded. A second
                // collapse then hides the fragment.
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT) && !closeDrawerAndSearchOnStop) {
                    closeDrawer(true);
                    return false;
                }

				mContactSearchFragment.hideIfNeeded();
				return true;
			}
		});

		searchView = (SearchView) searchMenuItem.getActionView();
        AndroidUtil.removeSearchViewUnderline(this, searchView);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(searchQueryTextChangeListener);

		// Show the search fragment while the search view is attached and restore the menu when it is detached
		searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				mContactSearchFragment.show();
				mContactSearchFragment.setOnlyNewUsersSearch(onlyNewUsersSearch);

				hideMenuItemsIfNeeded();
			}

			@Override
			public void onViewDetachedFromWindow(View arg0) {
				showMenuItemsIfNeeded();
				deinitAddFriendsSearch();
			}

			private void hideMenuItemsIfNeeded() {
				if (composeOrViewProfileMenuItem != null) {
					composeOrViewProfileMenuItem.setVisible(false);
				}
			}

			private void showMenuItemsIfNeeded() {
				// When the view pager has not yet been set up, we should not display the menu items in case the user opens search before viewpager is set up
				if ((composeOrViewProfileMenuItem != null) && (viewPager != null)) composeOrViewProfileMenuItem.setVisible(true);
			}
		});

		searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Assigned at the end of the method, but the attach listener helpers read the field only
        // when they run, so they see this value.
        composeOrViewProfileMenuItem = menu.findItem(R.id.action_compose_or_view_profile);

		return true;
	}

	SearchView.OnQueryTextListener searchQueryTextChangeListener = new SearchView.OnQueryTextListener() {

		// Example: "@Alex " becomes "alex". Only one leading "@" is dropped, and it is checked
		// before trimming, so " @alex" keeps its "@" and becomes "@alex".
		@Override
		public boolean onQueryTextChange(String newFilterText) {
			// A leading @ is ignored in search
			if ((newFilterText.length() > 0) && (newFilterText.charAt(0) == '@')) {
				newFilterText = newFilterText.substring(1);
			}

			newFilterText = newFilterText.toLowerCase().trim();

			// Apply search filter to fragment
			onSearchTextChanged(newFilterText);

			return true;
		}

		// Returning true marks the submit as handled by this listener, so submitting only hides
		// the keyboard.
		@Override
		public boolean onQueryTextSubmit(String s) {

            hideKeyboard();

            return true;
        }

	};

	private void showRegistration() {
        Intent i = new Intent(this, RegistrationActivity.class);

		startActivity(i);
	}

	/**
	 * Two separate one-time flags each trigger a full avatar recache. When both read false, as on
	 * first run, the recache runs twice before both flags are stored as true.
	 */
	private void clearAllPrecachedAvatarIfNeeded() {
		if (!PreferenceUtils.getBooleanPreference(this, "isRoundedAvatarsRecached")) {
			getContactsStateManager().recacheAllAvatars();

			PreferenceUtils.setBooleanPreference(this, "isRoundedAvatarsRecached", true);
		}

		if (!PreferenceUtils.getBooleanPreference(this, "isSmallAvatarsRecached")) {
			getContactsStateManager().recacheAllAvatars();

			PreferenceUtils.setBooleanPreference(this, "isSmallAvatarsRecached", true);
		}
	}

	/**
	 * Stored unsent messages are sent again. For phone users, the row's target becomes jid/phone
	 * number before sending. Stub live-video rows are skipped, and every other row is marked as
	 * resent before it is handed to MessageSender.
	 */
	private void resendUnsentMessages() {
		// resend failed / saved messages
		ContactsStateManager contactsStateManager = getContactsStateManager();

		for (ChatHistoryRow row : getChatViewStateManager().getUnsentStoredMessages()) {
			ContactObj contactObj = row.getContact(contactsStateManager);

			if ((contactObj != null) && (contactObj.isPhoneUser())) {
				row.contactjid = contactObj.getJid() + "/" + contactObj.getPhoneNumber();
			}

			if (!row.isStubLiveVideo()) {
                row.setResent(true);
                MessageSender.sendMessage(this, row);
            }
		}
	}

	/**
	 * Each stored packet is parsed back from its XML and queued with its stored id. A packet that
	 * fails to parse is logged and skipped without stopping the others.
	 */
	private void resendUnackedNonPermanentPackets() {
		for (Pair<String, String> packetXMLAndId : getChatViewStateManager().getUnackedNonPermanentPacketsAndIds()) {
			try {
				Packet parsedPacket = PacketParserUtils.parseStanza(packetXMLAndId.first);

				addXMPPAction(new XMPPActions.ResendNonPermanentPacket(parsedPacket, packetXMLAndId.second));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * activityInterface must also be a Context. Each pending stream id that has no current S3
     * upload manager gets fresh credentials, and then a new uploader built from the stream those
     * credentials return. The uploader runs with the start, shutdown and first-manifest callbacks
     * and starts its thread.
     */
    public static void uploadPendingStreams(final BaseProximityInterface activityInterface) {
        Set<String> streams = PreferenceUtils.getStringSetPreference((Context)activityInterface, "pendinguploadstreams");

        for (final String videoId : streams) {
            // only streams without a live s3 upload manager
            if (!ChatViewActivity.streamHasCurrentS3UploadManager(videoId)) { 

                XMPPActions.initS3Credentials(activityInterface, videoId, new XMPPActions.S3CredentialsReceivedCallback() {
                    @Override
                    public void run() {
                        S3BroadcastManager mS3Manager = new S3BroadcastManager((Context)activityInterface, null, getStream(),
                                new BasicSessionCredentials(getStream().getAwsKey(),
                                        getStream().getAwsSecret(),
                                        getStream().getToken()));

                        mS3Manager.setContext(((Context)activityInterface).getApplicationContext());
                        mS3Manager.setOnFirstManifestUploadedCallback(LiveVideoCameraFragment.createOnFirstManifestUploaded(activityInterface));

                        // add persistence to upload threads
                        mS3Manager.setOnThreadStartAndShutDownCallback(LiveVideoCameraFragment.createOnStreamS3ThreadStartAndShutdownCallback());

                        mS3Manager.startUploadThread();
                    }
                });
            }
        }
    }

	/**
	 * Called from onStart, so notifications are cleared each time this screen becomes visible.
	 */
	private void clearAllNotifications() {
		GCMReceiver.clearNotificationsBar(this);
		GCMReceiver.clearAllMessages();
	}

	/**
	 * Creates the sync account only when none is stored: it is named after the formatted own phone
	 * number, uses the XMPP password, and is marked syncable for contacts. Automatic sync is
	 * turned off, and a periodic sync every 86400 seconds, one day, is added on every call.
	 */
	public void setupAndroidAccount(){

		Account account;
		if((account = MyInfo.getAccount(this)) == null){

			String ACCOUNT_TYPE = getString(R.string.ACCOUNT_TYPE);
			account = new Account(MyInfo.getMyPhoneNumberFormatted(this), ACCOUNT_TYPE);
			AccountManager accountManager = AccountManager.get(this);
			accountManager.addAccountExplicitly(account, MyInfo.getXMPPPassword(), null);
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		}


		// No automatic background sync

		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
		ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, Bundle.EMPTY, 86400L);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK and RESULT_CANCELED are handled; any other result code is ignored.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
                // A list of ids creates a group under a newly generated group JID. Without ids,
                // result type 1 switches to the friends tab and any other type does nothing.
                case MULTIPLE_CONTACTS_SELECTED_RESULT:
                    if(data != null){
                        ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
                        if(ids != null) {
                            String contactJID = ContactsStateManager.generateGroupJID();

                            addXMPPAction(new XMPPActions.CreateGroupAction(contactJID, ids, this));
                        } else {
							int result = data.getIntExtra("non_contacts_result_type", -1);

							switch (result) {
								case 1:
									viewPager.setCurrentItem(FRIENDS_TAB_INDEX);
									break;
							}
						}
                    }
                    break;
				// Exactly one id opens that chat. Otherwise, a create-group result starts the
				// selection screen again in group mode under MULTIPLE_CONTACTS_SELECTED_RESULT, so
				// its result comes back through the case above.
				case SINGLE_CONTACT_SELECTED_RESULT:
					if(data != null){
                        ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
                        if (ids != null && ids.size() == 1) {
                            Intent i1 = new Intent(this, ChatViewActivity.class);
                            i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i1.putExtra("CONTACT_ID", ids.get(0));
                            startActivity(i1);
                        } else {
							int result = data.getIntExtra("non_contacts_result_type", -1);
							switch (result) {
								case ContactSelectionActivity.RESULT_TYPE_CREATE_GROUP_PRESSED:
									Intent intent = new Intent(this, ContactSelectionActivity.class);
									intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_CREATE_GROUP);
									intent.putExtra("skip_button", true);
									startActivityForResult(intent, MULTIPLE_CONTACTS_SELECTED_RESULT);
									break;
							}
						}
					}

					break;
                case CHAT_REQUESTS_RESULT:
                    Intent i2 = new Intent(this, ChatViewActivity.class);

                    i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The returned CONTACT_ID is passed on, with -1 when it is missing.
                    i2.putExtra("CONTACT_ID", data.getIntExtra("CONTACT_ID", -1));

                    startActivity(i2);
                    break;
                case RENAME_USERNAME_RESULT: {
                    final ContactObj myContact = MyInfo.getMyContact(MainActivity.this);

                    if (myContact != null) {
                        final String newUsername = data.getStringExtra("new_value");

                        // An IQ of type error means the name was refused and shows a dialog on the
                        // UI thread. An IQ of any other type does nothing here. Any packet that is
                        // not an IQ is treated as success.
                        EditMyProfileActivity.tryToSetUsername(MainActivity.this, myContact.getUsername(), newUsername, new IQPacketCallback() {
                            @Override
                            public void onReceive(Packet packet) {
                                if (packet instanceof IQ) {
                                    IQ iqPacket = (IQ) packet;
                                    if (iqPacket.getType().equals(IQ.Type.error)) {
                                        // username is likely claimed

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    // username is claimed or cannot be accepted
                                                    Properties props = new Properties();
                                                    props.put("reason", "Name Unavailable");
                                                    AnalyticsUtils.track("Failed to Set Custom Username", props);

                                                    new AlertDialog.Builder(MainActivity.this)
                                                            .setMessage(getString(R.string.username_not_available_server, newUsername))
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // username was not taken and has been set
                                    AnalyticsUtils.track("Set Custom Username");

                                    final ContactObj contact = MyInfo.getMyContact(MainActivity.this);

                                    if (contact != null) {
                                        // The own vCard gets the new USERNAME field. It is stored
                                        // as my vCard, applied to the contact record and uploaded,
                                        // and then the label is redrawn on the UI thread.
                                        VCard parsedVCard = contact.getParsedVCard();
                                        parsedVCard.setField("USERNAME", newUsername);

                                        getContactsStateManager().setMyVCard(contact, parsedVCard, false);
                                        getContactsStateManager().updateContactInfo(contact.getJid(), parsedVCard);
                                        addXMPPAction(new XMPPActions.UploadMyVCardAction(MainActivity.this, parsedVCard));

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshUsernameValue();
                                            }
                                        });
                                    }

                                }
                            }
                        });
                    }
                    break;
                }
                // These request codes belong to the friends fragment and the next group to the
                // sub-groups fragment. Both are forwarded only while the fragment exists.
                case 1001:
                case 1002:
                    if (mFriendsFragment != null) {
                        mFriendsFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case TeamsHelper.MULTIPLE_CONTACTS_SELECTED_RESULT:
                case TeamsHelper.CREATE_CHANNEL_RESULT:
                case SubGroupsFragment.ADD_MEMBERS_TO_GROUP:
                    if (subGroupsFragment != null) {
                        subGroupsFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }


		}
        else if (resultCode == RESULT_CANCELED) {

			switch (requestCode) {
				case MULTIPLE_CONTACTS_SELECTED_RESULT:
					if (data != null) {
						// Canceling group creation with open_single_chat_creation set switches to
						// the single-chat selection screen.
						if (data.getBooleanExtra("open_single_chat_creation", false)) {
							showStartChatScreen();
						}
					}
					break;
			}

		}
	}
	
	/**
	 * Does nothing before the menu has been prepared. Otherwise it expands the search action view,
	 * which attaches the search view, and then forces the soft keyboard up.
	 */
	public void showSearch() {
		if (searchMenuItem != null) {
			searchMenuItem.expandActionView();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();

		switch (id) {
			// Search is left unhandled and returns false, so its action view expands by the
			// default menu behaviour.
			case R.id.search:
				break;
			case R.id.action_compose_or_view_profile:
				onActionStart(viewPager.getCurrentItem());
				handled = true;
				break;
			case R.id.action_my_groups:
				showMyGroupsScreen();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * The compose item acts on the current tab. Chats records the first compose in the preference
	 * and opens chat selection. Friends sets the new-users flag before showSearch, because the
	 * attach listener reads the flag when the view attaches.
	 */
	public void onActionStart(int position) {
		switch (position) {
			case CHATS_TAB_INDEX:
				if(!haveComposedChat){
					haveComposedChat = true;
					PreferenceUtils.setBooleanPreference(this, HAVE_COMPOSED_CHAT, haveComposedChat);
				}

				showStartChatScreen();
				break;
			case FRIENDS_TAB_INDEX:

				initAddFriendsSearch();

				showSearch();

				break;
		}
	}

	// Passes this info to the mContactSearchFragment when it inits
	private void initAddFriendsSearch() {
		onlyNewUsersSearch = true;
	}

	private void deinitAddFriendsSearch() {
		onlyNewUsersSearch = false;
	}

	public void showStartChatScreen(){
		Intent intent = new Intent(this, ContactSelectionActivity.class);
		intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_START_CHAT);
		startActivityForResult(intent, SINGLE_CONTACT_SELECTED_RESULT);
	}

	/**
	 * Shares SINGLE_CONTACT_SELECTED_RESULT with the start-chat screen, so its results go through
	 * the same onActivityResult case.
	 */
	public void showAddFriendsMyContactsScreen() {
		Intent intent = new Intent(this, ContactSelectionActivity.class);
		intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_PHONE_CONTACTS);
		startActivityForResult(intent, SINGLE_CONTACT_SELECTED_RESULT);
	}

	public void showMyGroupsScreen() {
		Intent intent = new Intent(this, MyGroupsActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses the same extras that onActivityResult uses when create group is chosen from the
	 * single-chat screen.
	 */
	public void showStartGroupChatScreen(){
		Intent intent = new Intent(this, ContactSelectionActivity.class);
		intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_CREATE_GROUP);
		intent.putExtra("skip_button", true);
		startActivityForResult(intent, MULTIPLE_CONTACTS_SELECTED_RESULT);
	}

	@Override
	public void onConnectionStatusChange(int connectionStatus) {
		//cache latest observed connection status
		lastConnectionStatus = connectionStatus;

		super.onConnectionStatusChange(connectionStatus);
	}

	private void ensurePublicToken() {
		// The temporary token is uploaded on every call; the own vCard is requested only while no
		// public token is stored.
		addXMPPAction(new XMPPActions.UploadTempTokenAction(MyInfo.getMyTempToken()));

		if(MyInfo.getMyPublicToken() == null){
			addXMPPAction(new XMPPActions.LookUpMyVCardAction(null));
		}
	}

	/**
	 * Unsent messages are queued first, then unacknowledged packets, and then pending contacts are
	 * queried again.
	 */
	private void resendNeededPackets() {

		resendUnsentMessages();

		resendUnackedNonPermanentPackets();

        getContactsStateManager().requeryPendingContacts();
	}

    /**
     * Requests the user's 800 by 800 profile picture. Only when a bitmap arrives is it stored as
     * my avatar, uploaded through the guaranteed helper, and followed by the friend-ID download,
     * so a failed image also skips the friend IDs.
     */
    private void sendFacebookAvatar(final AccessToken token) {
        Uri imageURI = ImageRequest.getProfilePictureUri(token.getUserId(), 800, 800);

        ImageRequest.Builder imageRequestBuilder = new ImageRequest.Builder(this, imageURI);

		imageRequestBuilder
				.setAllowCachedRedirects(true)
				.setCallerTag(this);

		ImageRequest imageRequest = imageRequestBuilder.setCallback(new ImageRequest.Callback() {
			@Override
			public void onCompleted(ImageResponse response) {
				Bitmap bitmap = response.getBitmap();

                if(bitmap != null) {
					MyInfo.setAvatar(bitmap);
					imageGuaranteedUploadHelper.uploadAvatarToServer(bitmap);

                    downloadFacebookFriendIDs(token);
				}
			}
		}).build();

		ImageDownloader.downloadAsync(imageRequest);
    }

    private void downloadFacebookFriendIDs(final AccessToken token) {
        // Only the id field is requested. The own ID is uploaded even when the friends array is
        // null, and an empty friends list sends nothing.
        GraphRequest request = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                uploadFBOwnID(token.getUserId());
                uploadFBFriendsIDs(prepareFacebookFriendIDs(jsonArray));
            }

            // Entries without an id are skipped. A JSON error stops the loop but keeps the IDs
            // collected before it.
            private ArrayList<String> prepareFacebookFriendIDs(JSONArray jsonArray) {
                ArrayList<String> result = new ArrayList<>();

                if (jsonArray != null) {
                    try {
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject tempObj = jsonArray.getJSONObject(i);
                            if (tempObj != null && tempObj.has("id")) {
                                String friendFBID = tempObj.getString("id");
                                result.add(friendFBID);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }
        });

        Bundle params = new Bundle();
        params.putString("fields", "id");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Null or empty IDs are not sent.
     */
    public void uploadFBOwnID(String ownFBID) {
        if (ownFBID != null && ownFBID.length() != 0) {
            addXMPPAction(new XMPPActions.SendMyFacebookIDAction(ownFBID, null));
        }
    }

    public void uploadFBFriendsIDs(ArrayList<String> fbFriendIDs) {
        if (fbFriendIDs != null && fbFriendIDs.size() != 0) {
            addXMPPAction(new XMPPActions.SendFacebookFriendsIDsAction(fbFriendIDs, null));
        }
    }

    private void downloadFacebookPhotos(final AccessToken token) {
        // Looks for the album named "Profile Pictures" whose type is "profile" and fetches its
        // photos through the overload below. Any JSON error ends the search.
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                try {
                    JSONArray fbAlbumArray = jsonObject.getJSONObject("albums").getJSONArray("data");

                    for (int i=0; i<fbAlbumArray.length(); i++) {
                        JSONObject tempAlbum = (JSONObject) fbAlbumArray.get(i);
                        if (tempAlbum.has("name") && tempAlbum.has("type")) {
                            String fbAlbumName = tempAlbum.getString("name");
                            String fbAlbumType = tempAlbum.getString("type");

                            if ("Profile Pictures".equals(fbAlbumName) && "profile".equals(fbAlbumType)) {
                                String profileAlbumId = tempAlbum.getString("id");
                                downloadFacebookPhotos(profileAlbumId, token);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Bundle params = new Bundle();
        params.putString("fields", "albums.fields(id,name,type)");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Photo 0 is skipped and the loop stops at index 10, so at most nine photos, at indices 1 to
     * 9, are used. URLs gathered before any JSON error are still uploaded, after a three-second
     * wait on the callback's thread.
     */
    private void downloadFacebookPhotos(String profilePictureAlbumId, AccessToken token) {
        GraphRequest request = GraphRequest.newGraphPathRequest(token, "/" + profilePictureAlbumId + "/photos", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                ArrayList<String> donwloadURLs = new ArrayList<>();

                try {
                    JSONArray fbAllImages = graphResponse.getJSONObject().getJSONArray("data");
                    //Skip first image
                    for (int i = 0; i < fbAllImages.length(); i++) {
                        if (i == 0) {
                            continue;
                        }

                        if (i == 10) {
                            break;
                        }

                        JSONObject tempObj = fbAllImages.getJSONObject(i);
                        if (tempObj.has("images")) {

                            String smallestSuitableImageSrc = null;
                            //Initial value. 1024x1024 is not expected
                            int minSide = 1024;

                            // Keeps the smallest size whose shorter side is above 512 and below
                            // 1024, and falls back to the first size listed. For sizes 2048x1536,
                            // 720x540 and 320x240, the first is the fallback, 1536 is not below
                            // 1024, and 540 qualifies, so the 720x540 source is kept.
                            JSONArray images = tempObj.getJSONArray("images");

                            for (int k = 0; k < images.length(); k++) {
                                JSONObject tempImage = images.getJSONObject(k);

                                //If there is no image, then take this with worse dimensions
                                if (smallestSuitableImageSrc == null) {
                                    smallestSuitableImageSrc = tempImage.getString("source");
                                }

                                int width = tempImage.getInt("width");
                                int height = tempImage.getInt("height");

                                int tempMinSide = Math.min(width, height);

                                if (tempMinSide > OPTIMAL_DIMENSION) {
                                    if (minSide > tempMinSide) {
                                        smallestSuitableImageSrc = tempImage.getString("source");
                                        minSide = tempMinSide;
                                    }
                                }
                            }

                            if (smallestSuitableImageSrc != null) {
                                donwloadURLs.add(smallestSuitableImageSrc);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Delayed upload of images
                imageGuaranteedUploadHelper.uploadProfileImagesToServer(donwloadURLs);
            }
        });

        Bundle params = new Bundle();
        params.putString("fields", "images");
        request.setParameters(params);
        request.executeAsync();
    }

	/**
	 * The fragment refreshes its binder and is then registered statically with the contacts, chat
	 * view and nearby state managers.
	 */
	public void registerChatListFragment(ChatListFragment chatListFragment) {
		chatListFragment.updateBinder();

		ContactsStateManager.setChatListFragment(chatListFragment);
		ChatViewStateManager.setChatListFragment(chatListFragment);
		NearbyStateManager.setChatListFragment(chatListFragment);
	}

	@Override
	public void onSearchTextChanged(String newFilterText) {
		mContactSearchFragment.onSearchTextChanged(newFilterText);
	}

	@Override
	public String getScreenName() {
		// Returns null rather than a screen name.
		return null;
	}

    @Override
	protected void onStart() {
		super.onStart();

		clearAllNotifications();

        // Also runs when returning from the system settings, so permissions granted there refresh
        // the friends list.
        hidePermissionPromptIfNeeded();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granted only when the result array is non-empty and every entry is granted. [GRANTED,
        // DENIED] gives false, and an empty array, as for an interrupted request, also gives
        // false.
        boolean granted = ((grantResults.length > 0) ? true : false);
        for (int i=0; i<grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        switch (requestCode) {
            // After a grant, the stored address-book contacts are cleared and the observer and
            // import are set up again. Add-friends then refreshes the friends list on completion,
            // while write-to-friends opens chat selection carrying the JIDs the import reports. A
            // denial shows the permission dialog.
            case PermissionsHelper.PERMISSION_REQUEST_ADD_FRIENDS:
                if (granted == true) {
                    // clear address book store
                    ContactsSyncAdapterService.clearAddressBookContacts(this);

                    UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback callback = new UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback() {
                        @Override
                        public void onCompletion(String badJids) {
                            hidePermissionPromptIfNeeded();
                        }
                    };

                    // re-setup observer
                    setupAddressBookContactsObserver(this, callback);
                } else {
                    PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
                }
                break;
            case PermissionsHelper.PERMISSION_REQUEST_WRITE_TO_FRIENDS:
                if (granted == true) {
                    // clear address book store
                    ContactsSyncAdapterService.clearAddressBookContacts(this);

                    final MainActivity activity = this;

                    UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback callback = new UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback() {
                        @Override
                        public void onCompletion(String badJids) {
                            Intent intent = new Intent(activity, ContactSelectionActivity.class);
                            intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_START_CHAT);
                            intent.putExtra("addressbook", badJids);
                            activity.startActivityForResult(intent, MainActivity.SINGLE_CONTACT_SELECTED_RESULT);
                        }
                    };

                    // re-setup observer
                    setupAddressBookContactsObserver(this, callback);
                } else {
                    PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
                }
                break;
            default:
                break;
        }
    }

    // once contacts permissions are granted, refresh the contacts and the friends list
    protected void hidePermissionPromptIfNeeded() {
        if (mFriendsFragment != null) {
            if (PermissionsHelper.hasPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {
                getContactsStateManager().refreshLastContactsRefreshTimestamp();
                mFriendsFragment.triggerUpdate();
            }
        }
    }

    public long getLastTeamsFetchTimestamp(){
        return lastTeamsFetchTimestamp;
    }

    public void setLastTeamsFetchTimestamp(long timestamp){
        this.lastTeamsFetchTimestamp = timestamp;
    }

	/**
	 * No-op until the tabs exist in onCreate.
	 */
	public void refreshChatTabBadge() {
		if (tabs != null) {
			tabs.refreshTabBadge(CHATS_TAB_INDEX);
		}
	}

	public void refreshFriendsTabBadge() {
		if (tabs != null) {
			tabs.refreshTabBadge(FRIENDS_TAB_INDEX);
		}
	}

    /**
     * Any state other than STATE_ON marks the user off the radar, including turning on and turning
     * off. The first STATE_ON clears that mark and unregisters the receiver and sets it to null,
     * so later changes go unreported. Only changes after registration are seen.
     */
    private void initBluetooth() {
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (connectionState) {
                        case BluetoothAdapter.STATE_ON:
                            unregisterReceiver(bluetoothReceiver);
                            bluetoothReceiver = null;
                            MyInfo.setIsOffTheRadar(MainActivity.this, false);
                            triggerUpdate();
                            break;
                        default:
                            MyInfo.setIsOffTheRadar(MainActivity.this, true);
                            triggerUpdate();
                            break;
                    }
                }
            }
        };
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only a receiver that has not already removed itself on STATE_ON.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
			// Chats sets the new-chat icon and refreshes its badge only when new-dot chat ids
			// exist. Friends sets the add-friends icon and always refreshes its badge. Both set
			// the title and the gradient for the new page.
			switch (i) {
				case CHATS_TAB_INDEX:
					if (composeOrViewProfileMenuItem != null) {
						composeOrViewProfileMenuItem.setIcon(R.drawable.new_chat_menu_item);
					}

					if (!(ProximityPreferenceUtils.getNewDotBadgeChatIds(MainActivity.this).size() == 0)) {
						refreshChatTabBadge();
					}

					title.setText(R.string.chats);

					refreshToolbarGradient();

					break;
				case FRIENDS_TAB_INDEX:
					if (composeOrViewProfileMenuItem != null) {
						composeOrViewProfileMenuItem.setIcon(R.drawable.add_friends_menu_icon);
					}

					refreshFriendsTabBadge();

					title.setText(R.string.friends);

					refreshToolbarGradient();

					break;
			}
		}

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Activity.startActivity routes through this method with request code -1, so chats opened with
     * plain startActivity also reach the check below.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        closeDrawerAndSearchViewIfEnteringChat(intent);
    }

    /**
     * Applies only to ChatViewActivity. An open search is kept until onStop. An open drawer closes
     * at once, without animation, unless OPEN_DRAWER asks otherwise; a missing key reads 0. Every
     * other chat launch also sets the deferred flag, which onStop then checks item by item.
     */
    private void closeDrawerAndSearchViewIfEnteringChat(Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            if (intent.getComponent().getClassName().endsWith("ChatViewActivity")) {
                if (mContactSearchFragment != null && mContactSearchFragment.searchIsVisible()) {
                    closeDrawerAndSearchOnStop = true;
                } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    if (intent.getExtras() == null || intent.getExtras().getInt("OPEN_DRAWER") == ChatViewActivity.OPEN_DRAWER_NO) {
                        closeDrawer(false);
                    } else {
                        closeDrawerAndSearchOnStop = true;
                    }
                } else {
                    closeDrawerAndSearchOnStop = true;
                }
            }
        }
    }

	public int getCurrentTabPosition() {
		// Reports the chats tab when the pager does not exist, as on the registration path.
		return (viewPager == null ? CHATS_TAB_INDEX : viewPager.getCurrentItem());
	}

    @Override
    public void onStop() {
        // The deferred collapse and close run before super.onStop, while the chat opened on top
        // hides them. The flag is then reset so a later stop does nothing.
        if (closeDrawerAndSearchOnStop) {
            if (searchMenuItem != null && mContactSearchFragment != null) {
                if (mContactSearchFragment.searchIsVisible()) {
                    searchMenuItem.collapseActionView();
                }
            }

            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                closeDrawer(false);
            }

            closeDrawerAndSearchOnStop = false;
        }

        super.onStop();
    }

    public void setSearchQueryHint(String hintText) {
         // No-op until onPrepareOptionsMenu has created the search view.
         if (searchView != null) {
            searchView.setQueryHint(hintText);
         }
    }

    /**
     * Holds only the top divider view, and renderView draws nothing for its section.
     */
    private static class CreateTeamButtonViewHolder extends SectionedContactRecyclerAdapter.ViewHolder {

        private View topDivider;

        private CreateTeamButtonViewHolder(View root) {
            super(root);
            topDivider = root.findViewById(R.id.top_divider);
        }

        @Override
        public void renderView(SectionedContactRecyclerAdapter.Section section, int sectionIdx) {
        }
    }

    public static void setHaveTriedFetchRoster() {
        haveTriedFetchRoster = true;
    }

    public static boolean getHaveTriedFetchRoster() {
        return haveTriedFetchRoster;
    }

	/**
	 * Returns 0 until the friends fragment exists.
	 */
	public int getAddedMeCount() {
		int addedMeCount = 0;
		if(mFriendsFragment != null){
			addedMeCount = mFriendsFragment.getAddedMeCount();
		}
		return addedMeCount;
	}
}
