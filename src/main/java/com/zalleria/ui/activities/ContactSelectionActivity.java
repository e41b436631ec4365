/*
 * Picks contacts for one of several modes given by the CHOOSE_BEHAVIOR intent extra, then finishes
 * with the chosen contact IDs in the result intent, or, in the phone-invite mode, opens an SMS
 * composer. onCreate reads the intent extras, resolves the group or team from CONTACT_ID, and
 * builds a fresh SectionedContactRecyclerAdapter whose sections depend on the mode. The adapter
 * owns the selection state: every tap toggles it, redraws the visible selectors, rewrites the
 * search field as comma-separated names and refreshes the menu. Text typed after those names is
 * searched after a short delay through a Handler, except right after a selection, when it is
 * searched at once. Granting address-book or recent-call permission reruns the no-argument
 * onCreate, so all sections are rebuilt.
 */
package com.zalleria.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.segment.analytics.Properties;
import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.R;
import com.zalleria.contacts.PhoneContactsManager;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.dal.StubContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.PermissionsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contact picker supporting single and multiple selection, configured through {@link #CHOOSE_BEHAVIOR}.
 */
public class ContactSelectionActivity extends BaseProximityActionBarActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Mode values passed under CHOOSE_BEHAVIOR. Only START_CHAT and SELECT_USER give single
     * selection, where a tap returns at once; every other mode allows multiple selection and
     * confirms through the menu action.
     */
    public static final int BEHAVIOR_START_CHAT = 0;
    public static final int BEHAVIOR_EXPAND_SOLO_CHAT_TO_GROUP = 1;
    public static final int BEHAVIOR_CREATE_GROUP = 2;
    public static final int BEHAVIOR_INVITE_TO_GROUP = 3;
    public static final int BEHAVIOR_CREATE_TEAM = 4;
    public static final int BEHAVIOR_INVITE_TO_TEAM = 5;
    public static final int BEHAVIOR_CREATE_CHANNEL = 6;
    public static final int BEHAVIOR_INVITE_TO_CHANNEL = 7;
    public static final int BEHAVIOR_SELECT_USER = 8;
    public static final int BEHAVIOR_INVITE_PHONE_CONTACTS = 9;
    public static final int BEHAVIOR_KICK_USERS = 10;
    /**
     * Result extra holding the chosen contact IDs in START_CHAT (at most one ID) and in every mode
     * without its own branch in returnSelectedContacts.
     */
    public static final String CONTACT_IDS_EXTRA = "ids";
    /**
     * The channel modes split their result by the team roster: IDs already in the team go under
     * this key, all others under NON_MEMBER_CONTACT_IDS_EXTRA.
     */
    public static final String MEMBER_CONTACT_IDS_EXTRA = "members_ids";
    public static final String NON_MEMBER_CONTACT_IDS_EXTRA = "non_members_ids";
    /**
     * Set, with RESULT_TYPE_CREATE_GROUP_PRESSED, when the create-group row is tapped in
     * START_CHAT mode; that result carries no contact IDs.
     */
    public static final String NON_CONTACTS_RESULT_TYPE = "non_contacts_result_type";

    /**
     * Values carried under NON_CONTACTS_RESULT_TYPE.
     */
    public static final int RESULT_TYPE_CREATE_GROUP_PRESSED = 0;
    public static final int RESULT_TYPE_CREATE_TEAM_PRESSED = 1;

    /**
     * Intent extra whose string is handed to ContactsStateManager.getNonZalleriaPhoneContacts;
     * after the contacts permission is granted, the address-book sync callback writes a fresh
     * value here before the screen is rebuilt.
     */
    public static final String ADDRESS_BOOK_PHONE_NUMBERS_AND_NAMES = "addressbook";


    //Choose behaviour used for initializing the contact list in different modes.
    public static final String CHOOSE_BEHAVIOR = "choose_behavior";
    /**
     * Contact IDs to leave out of the roster lists; SELECTED_EXTRA holds IDs to select when the
     * screen opens.
     */
    public static final String EXCLUDED_EXTRA = "excluded";
    public static final String SELECTED_EXTRA = "selected";

    /**
     * When true, taps on contacts whose IDs were in SELECTED_EXTRA are ignored by the standard
     * listener, so they cannot be unselected.
     */
    public static final String DONT_ALLOW_UNSELECTING_SELECTED_EXTRA = "dontallowunselectingselectedextra";
    /**
     * When true, initUI hides the search field and its separator.
     */
    public static final String DONT_ALLOW_FAST_SEARCH_EXTRA = "dontallowfastsearchextra";
    /**
     * ID of the group, channel or team the picker works on; -1, the default read in initContact,
     * means none.
     */
    public static final String CONTACT_ID = "contactid";

    /**
     * Milliseconds that startDelayedSearch waits before a typed query is searched.
     */
    public static final int SEARCH_DELAY = 250;

    /**
     * An ACTION_UP after more than this many ACTION_MOVE events is treated as a scroll of the
     * search field, and the cursor is not moved.
     */
    public static final int MOVE_EVENT_COUNT_FOR_SCROLL_BEHAVIOR = 5;

    /**
     * Color string given to Color.parseColor, e.g. "#3F51B5", used for the channel theme and the
     * adapter's selection color.
     */
    public static final String THEME_COLOR = "theme_color";

    //Result extra set when leaving group creation through the home button.
    public static final String OPEN_SINGLE_CHAT_CREATION = "open_single_chat_creation";

        /**
         * Shows a Skip action in the toolbar while nothing is selected
         */
    public static final String SKIP_BUTTON = "skip_button";

    /**
     * Created on first use by getLinearLayoutManager.
     */
    protected LinearLayoutManager linearLayoutManager;

    /**
     * Holds the sections and the selection state; getSelectedContacts on it is what the search
     * field, the menu and the result are built from.
     */
    protected SectionedContactRecyclerAdapter mSectionedContactsAdapter;

    protected RecyclerView mContactRecyclerView;

    /**
     * Read from the intent in onCreate and replaced with empty lists when absent, so later code
     * never sees null.
     */
    protected ArrayList<Integer> mExcludedContactIDs;
    protected ArrayList<Integer> mSelectedContactIDs;

    private EditText fastSearchEditText;
    /**
     * Filled by initContact: a team ID sets only teamContact; any other ID sets contact and looks
     * up its team into teamContact, which may stay null.
     */
    private ContactObj contact;
    private ContactObj teamContact;
    private int mChooseBehaviour;

    //Team & channel JID lookup table
    protected HashSet<String> teamRosterJIDs;

    /**
     * True for every mode except SELECT_USER and START_CHAT.
     */
    private boolean mMultipleSelection;
    private String themeColor;

    /**
     * When a started activity returns with this code and RESULT_OK, onActivityResult passes its
     * result straight on and finishes.
     */
    protected final int GROUP_CREATION_REQUEST_CODE = 42;

    //Text handling for search.
    private Handler searchHandler = new Handler(this);

    /**
     * Replaced each time getNonZalleriaPhoneContacts is called; lookupUsers matches typed text
     * against this list.
     */
    protected ArrayList<SimpleContactObj> nonZalleriaPhoneContacts = new ArrayList<>();
    /**
     * Starts empty, so in the deduplicating modes an empty query is skipped until some other text
     * has been searched.
     */
    protected String lastSearchText = "";

    //Prevents unselecting the contacts that were selected on start
    private boolean mPermSelected = false;

    //Will disable fast search for this particular invocation.
    private boolean disableFastSearch = false;

    /**
     * From SKIP_BUTTON; refreshApplyButton reads it to turn the menu action into Skip while
     * nothing is selected.
     */
    private boolean skipButton = false;

    /**
     * One-shot flag: the next onTextChanged clears it and searches at once instead of scheduling a
     * delayed search.
     */
    private boolean updateSearchImmediately = false;

    /**
     * Sets the layout once, then delegates to the no-argument onCreate, which the permission
     * callbacks call again to rebuild the screen.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.select_contact);
        onCreate();
    }

    /**
     * Order matters: initContact must run before initTitle, whose KICK_USERS title depends on
     * contact and teamContact, and before initContactsAdapter, which reads their rosters. A new
     * adapter is made on each run, so a rerun replaces every section.
     */
    private void onCreate() {
        initContact();

        // get choose behavior from bundle
        mChooseBehaviour = getIntent().getIntExtra(CHOOSE_BEHAVIOR, BEHAVIOR_SELECT_USER);

        mSelectedContactIDs = getIntent().getIntegerArrayListExtra(SELECTED_EXTRA);
        if (mSelectedContactIDs == null) {
            mSelectedContactIDs = new ArrayList<Integer>();
        }

        mExcludedContactIDs = getIntent().getIntegerArrayListExtra(EXCLUDED_EXTRA);
        if (mExcludedContactIDs == null) {
            mExcludedContactIDs = new ArrayList<Integer>();
        }

        mPermSelected = getIntent().getBooleanExtra(DONT_ALLOW_UNSELECTING_SELECTED_EXTRA, false);

        disableFastSearch = getIntent().getBooleanExtra(DONT_ALLOW_FAST_SEARCH_EXTRA, false);

        skipButton = getIntent().getBooleanExtra(SKIP_BUTTON, false);
        themeColor = getIntent().getStringExtra(THEME_COLOR);

        removeToolbarElevation();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        mSectionedContactsAdapter = new SectionedContactRecyclerAdapter(this);
        // E.g. CREATE_GROUP (2) gives multiple selection, while START_CHAT (0) and SELECT_USER (8)
        // keep single selection.
        mMultipleSelection = mChooseBehaviour != BEHAVIOR_SELECT_USER && mChooseBehaviour != BEHAVIOR_START_CHAT;

        if (mMultipleSelection) {
            mSectionedContactsAdapter.setMultipleSelection();
        }

        // A theme color tints both the screen and the adapter's selection markers.
        if (themeColor != null) {
            TeamsHelper.initChannelTheme(this, Color.parseColor(themeColor));
            mSectionedContactsAdapter.setThemeColor(themeColor);
        }

        fastSearchEditText = (EditText) findViewById(R.id.fast_search);
        fastSearchEditText.setHint(getResources().getString(R.string.action_search));

        // initContactsAdapter must fill the sections before initUI counts the items to decide
        // whether the search field is shown.
        initTitle();
        initContactsAdapter();
        initUI();
    }

    /**
     * Inits the title of the activity depending on the {@link #mChooseBehaviour}.
     */
    protected void initTitle() {
        // Every defined mode has a case; any other value leaves the title unchanged.
        switch (mChooseBehaviour) {
            case BEHAVIOR_START_CHAT:
                getSupportActionBar().setTitle(getResources().getString(R.string.new_chat));
                break;
            case BEHAVIOR_EXPAND_SOLO_CHAT_TO_GROUP:
                getSupportActionBar().setTitle(getResources().getString(R.string.start_a_group_with));
                break;
            case BEHAVIOR_CREATE_GROUP:
                getSupportActionBar().setTitle(getResources().getString(R.string.start_a_group_with));
                break;
            case BEHAVIOR_INVITE_TO_GROUP:
                getSupportActionBar().setTitle(getResources().getString(R.string.invite_to_group));
                break;
            case BEHAVIOR_CREATE_TEAM:
                getSupportActionBar().setTitle(getResources().getString(R.string.start_super_group_with));
                break;
            case BEHAVIOR_INVITE_TO_TEAM:
                getSupportActionBar().setTitle(getResources().getString(R.string.invite_to_super_group));
                break;
            case BEHAVIOR_CREATE_CHANNEL:
                getSupportActionBar().setTitle(getResources().getString(R.string.start_subgroup_with));
                break;
            case BEHAVIOR_INVITE_TO_CHANNEL:
                getSupportActionBar().setTitle(getResources().getString(R.string.invite_to_subgroup));
                break;
            case BEHAVIOR_SELECT_USER:
                getSupportActionBar().setTitle(getResources().getString(R.string.select_contact));
                break;
            case BEHAVIOR_INVITE_PHONE_CONTACTS:
                getSupportActionBar().setTitle(R.string.invite_friends);
                break;
            case BEHAVIOR_KICK_USERS:
                // Both a team and a channel set means kicking from the subgroup; a team only means
                // the super group; no team means a plain group.
                int titleStringResourceId;
                if (teamContact != null) {
                    if (contact != null) {
                        // removing from subgroup
                        titleStringResourceId = R.string.kick_from_subgroup;
                    }
                    else {
                        titleStringResourceId = R.string.kick_from_super_group;
                    }
                }
                else {
                    titleStringResourceId = R.string.kick_from_group;
                }
                getSupportActionBar().setTitle(titleStringResourceId);
                break;
        }
    }

    /**
     * Loads the contacts into the adapter depending on the {@link #mChooseBehaviour}.
     */
    protected void initContactsAdapter() {
        // This switch only adds mode extras: the create-group row, analytics events, or the
        // invite-text flag. The contact sections are built after it.
        switch (mChooseBehaviour) {
            case BEHAVIOR_START_CHAT:
                // START_CHAT gets a create-group row above the contacts; its builder inflates the
                // row and wires its click.
                SectionedContactRecyclerAdapter.SpecialSection createGroupSection = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_CREATE_GROUP_BUTTON);
                mSectionedContactsAdapter.addSection(createGroupSection);

                //View setup
                SectionedContactRecyclerAdapter.SpecialViewBuilder createGroupViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
                    @Override
                    public View setupSpecialView(Context context, ViewGroup parent) {
                        View createGroupView = LayoutInflater.from(context).inflate(R.layout.create_group_row, parent, false);

                        createGroupView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra(NON_CONTACTS_RESULT_TYPE, RESULT_TYPE_CREATE_GROUP_PRESSED);
                                // The tap finishes with RESULT_OK and only the result type,
                                // letting the caller open group creation itself.
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                        return createGroupView;
                    }

                    @Override
                    public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view) {
                        return new SectionedContactRecyclerAdapter.ViewHolder(view);
                    }
                };

                mSectionedContactsAdapter.setSpecialViewBuilderForSectionType(SectionedContactRecyclerAdapter.SECTION_CREATE_GROUP_BUTTON, createGroupViewBuilder);

                break;

            case BEHAVIOR_CREATE_TEAM:
                AnalyticsUtils.track("Viewed Start Super Group With Screen");
                break;
            case BEHAVIOR_INVITE_TO_TEAM:
                AnalyticsUtils.track("Viewed Add to Super Group Screen");

                break;
            case BEHAVIOR_CREATE_CHANNEL:
                AnalyticsUtils.track("Viewed Start Subgroup With Screen");
                break;
            case BEHAVIOR_INVITE_TO_CHANNEL:
                AnalyticsUtils.track("Viewed Add to Subgroup Screen");
                break;
            case BEHAVIOR_INVITE_PHONE_CONTACTS:
                mSectionedContactsAdapter.setDoNotShowInviteTextForNonUSPhoneContacts();
                break;
        }

        //Provide listener standards.

        View.OnClickListener onModelSelectionStandardBehaviour = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's tag holds its contact, which is what the adapter toggles.
                SimpleContactObj contact = (SimpleContactObj) v.getTag();
                // With permanent selection on, a tap on an initially selected contact does
                // nothing.
                if (mPermSelected && mSelectedContactIDs.contains(contact.getId())) {
                    return;      //can not unselect it, lets return.
                }

                //Phone contacts are always toggled when inviting them.
                if (mChooseBehaviour == BEHAVIOR_INVITE_PHONE_CONTACTS) {
                    mSectionedContactsAdapter.toggleContactSelection(contact);
                    refreshSelectorsForVisibleRows();
                    // refreshFastSearch rewrites the field with the selected names; without
                    // updateSearchImmediately the search triggered by that write runs after the
                    // delay.
                    refreshFastSearch();
                    invalidateOptionsMenu();
                }
                else if (contact.isNonSMSSupportedPhoneUser()) {
                    // Contacts for which isNonSMSSupportedPhoneUser is true open an SMS invite
                    // through IntentHelper and are never selected.
                    IntentHelper.sendSMSInvite(ContactSelectionActivity.this, contact);
                }
                else if (mChooseBehaviour == BEHAVIOR_START_CHAT || mChooseBehaviour == BEHAVIOR_SELECT_USER) {
                    // Single-selection modes select the tapped contact and finish at once, so no
                    // confirm button is needed.
                    mSectionedContactsAdapter.toggleContactSelection(contact);
                    returnSelectedContacts();
                }
                else {
                    mSectionedContactsAdapter.toggleContactSelection(contact);
                    refreshSelectorsForVisibleRows();
                    // Set before refreshFastSearch so the onTextChanged fired by its setText
                    // searches at once and the list matches the new names.
                    updateSearchImmediately = true;
                    refreshFastSearch();
                    invalidateOptionsMenu();
                }
            }
        };

        //Return early when adding users to a channel.
        if (mChooseBehaviour == BEHAVIOR_CREATE_CHANNEL || mChooseBehaviour == BEHAVIOR_INVITE_TO_CHANNEL) {
            if (themeColor != null) {
                mSectionedContactsAdapter.setTeamBadgeColor(Color.parseColor(themeColor));
            }

            // Channel modes select team members and other friends alike; unlike the standard
            // listener there is no permanent-selection check and no early return.
            View.OnClickListener onTeamAddChannelModelSelection = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleContactObj contact = (SimpleContactObj) view.getTag();
                    if (contact.isNonSMSSupportedPhoneUser()) {
                        IntentHelper.sendSMSInvite(ContactSelectionActivity.this, contact);
                    }
                    else {
                        mSectionedContactsAdapter.toggleContactSelection(contact);
                        refreshSelectorsForVisibleRows();
                        updateSearchImmediately = true;
                        refreshFastSearch();
                        invalidateOptionsMenu();
                    }
                }
            };

            mSectionedContactsAdapter.setOnClickListener(onTeamAddChannelModelSelection);

            // This local set shadows the teamRosterJIDs field; the field is filled by
            // removeTeamMembersFromFriendsListIfNeeded below.
            Set<String> teamRosterJIDs = teamContact.getGroupRosterShallowClone();
            // Removes the channel members from the teams roster users
            removeChannelMembersFromTeamRosterIfNeeded(teamRosterJIDs);

            // Loads team contacts even though they might not be in roster.
            List<ContactObj> teamContacts = getContactsStateManager().getContactsByJIDOrPublicToken(teamRosterJIDs);
            // The team section lists team members minus the current user and, when a channel is
            // known, minus its members, sorted by display name.
            Collections.sort(teamContacts, ContactsStateManager.contactDisplayNameComparator);

            // Teams
            SectionedContactRecyclerAdapter.ContactsSection sectionTeamContacts = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_SUPER_GROUP_MEMBERS, getResources().getString(R.string.add_super_group_members_to_subgroup), null);
            // The section is built with a null simple-contact list and given ContactObj contacts
            // instead.
            sectionTeamContacts.setContactObjContacts(teamContacts);
            mSectionedContactsAdapter.addSection(sectionTeamContacts);

            //All Friends
            //Removes excluded contacts and team members from the friends.
            ArrayList<SimpleContactObj> friends = getContactsStateManager().getRosterSimpleContactsAndSetupIfNecessary();
            // Drops excluded IDs, then drops team members so they appear only in the team section;
            // the second call also stores the team roster in the teamRosterJIDs field, which
            // lookupUsers and returnSelectedContacts read.
            removeChannelMembersIfNeeded(friends);
            removeTeamMembersFromFriendsListIfNeeded(friends);

            //Removes zalleria bot from the contact list.
            removeZalleriaBotFromFriends(friends);
            //loads all address book contacts into the Friends' section.
            addAddressBookContactsToFriends(friends);
            // The friends section mixes roster contacts and address-book phone contacts, so they
            // are sorted together after the bot is removed and the phone contacts are added.
            Collections.sort(friends, ContactsStateManager.contactDisplayNameComparator);

            SectionedContactRecyclerAdapter.ContactsSection sectionNonTeamContacts = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_NON_SUPER_GROUP_MEMBERS, getResources().getString(R.string.add_to_subgroup_and_invite_to_super_group), friends);
            mSectionedContactsAdapter.addSection(sectionNonTeamContacts);
            // Channel modes stop here and skip the standard listener, the friends and address-book
            // sections, and the people section.
            return;
        }
        else {
            // Every other mode uses the standard tap handling.
            mSectionedContactsAdapter.setOnClickListener(onModelSelectionStandardBehaviour);
        }

        // Phone-invite mode shows only the phone contacts, in one untitled section of type 1
        // sorted by name.
        if (mChooseBehaviour == BEHAVIOR_INVITE_PHONE_CONTACTS) {
            //Loads phone contacts
            String addressBookPhoneNumbersAndNames = getIntent().getStringExtra(ADDRESS_BOOK_PHONE_NUMBERS_AND_NAMES);
            nonZalleriaPhoneContacts = ContactsStateManager.getNonZalleriaPhoneContacts(ContactSelectionActivity.this, addressBookPhoneNumbersAndNames);
            Collections.sort(nonZalleriaPhoneContacts, ContactsStateManager.contactDisplayNameComparator);

            SectionedContactRecyclerAdapter.ContactsSection sectionContacts = new SectionedContactRecyclerAdapter.ContactsSection(1, null, nonZalleriaPhoneContacts);
            mSectionedContactsAdapter.addSection(sectionContacts);
            return;
        }
        else if (mChooseBehaviour == BEHAVIOR_KICK_USERS) {
            Collection<String> groupRosterJIDs;
            // A team without a channel kicks from the team's roster; otherwise the contact's own
            // group roster is used.
            if (teamContact != null && contact == null) {
                groupRosterJIDs = teamContact.getGroupRosterShallowClone();
            }
            else {
                groupRosterJIDs = contact.getGroupRosterShallowClone();
            }

            // The current user is removed so they never appear among the members that can be
            // kicked.
            groupRosterJIDs.remove(MyInfo.getMyJID());
            List<ContactObj> members = getContactsStateManager().getContactsByJIDOrPublicToken(groupRosterJIDs);
            // The member section keeps the order returned by getContactsByJIDOrPublicToken; it is
            // not sorted.
            SectionedContactRecyclerAdapter.ContactsSection section = new SectionedContactRecyclerAdapter.ContactsSection(1, "Members", null);
            section.setContactObjContacts(members);
            mSectionedContactsAdapter.addSection(section);
            return;
        }

        //Prepare friends contacts.
        ArrayList<SimpleContactObj> friendsContacts = new ArrayList<>();

        //Selected contacts which should be enabled which currently belonging to roster.
        List<SimpleContactObj> preSelectedContacts = new ArrayList<SimpleContactObj>();

        // Starts with every selected ID and drops each one found in the roster. E.g. selected {3,
        // 7, 9} with 3 and 7 in the roster leaves {9}, which is loaded below.
        Set<Integer> preSelectedContactIDsThatNeedSelecting = new HashSet<Integer>();
        preSelectedContactIDsThatNeedSelecting.addAll(mSelectedContactIDs);

        // fill lists with contact objects from contact state manager
        for (ContactObj row : getContactsStateManager().getRosterContactsAndSetupIfNecessary()) {
            // Skips excluded contacts and, unless starting a chat or selecting a user, the bot
            if (!mExcludedContactIDs.contains(row.getId()) && (mChooseBehaviour == BEHAVIOR_START_CHAT ||
                    mChooseBehaviour == BEHAVIOR_SELECT_USER ||
                    !ChatViewActivity.ZALLERIA_BOT_JID.equals(row.getJid()))) {
                // Excluded contacts never enter the list, and the bot is kept only in START_CHAT
                // and SELECT_USER.
                friendsContacts.add(row);
                if (mSelectedContactIDs.contains(row.getId())) {
                    preSelectedContacts.add(row);
                    preSelectedContactIDsThatNeedSelecting.remove(row.getId());
                }
            }
        }

        //Add all pre-selected contacts that are not in the roster already
        if (mChooseBehaviour != BEHAVIOR_SELECT_USER && preSelectedContactIDsThatNeedSelecting.size() > 0) {
            // Selected contacts outside the roster are loaded so they still show and start
            // selected; SELECT_USER skips this step.
            List<ContactObj> preSelectedNonContacts = getContactsStateManager().loadContacts(preSelectedContactIDsThatNeedSelecting);
            for (SimpleContactObj nonContact : preSelectedNonContacts) {
                friendsContacts.add(nonContact);
            }
            preSelectedContacts.addAll(preSelectedNonContacts);
        }

        // Sorting after the extra contacts are added keeps the whole friends section in
        // display-name order.
        Collections.sort(friendsContacts, ContactsStateManager.contactDisplayNameComparator);

        // Type 1 marks this section for lookupUsers, which retitles it "Friends" or "People" as
        // the query empties or fills.
        SectionedContactRecyclerAdapter.ContactsSection sectionContacts = new SectionedContactRecyclerAdapter.ContactsSection(1,
                getResources().getString(R.string.friends), friendsContacts);
        mSectionedContactsAdapter.addSection(sectionContacts);

        //Update selectors for pre-selected contacts.
        for (SimpleContactObj selectedContact : preSelectedContacts) {
            // Puts each pre-selected contact into the adapter's selection state and redraws the
            // visible selectors.
            mSectionedContactsAdapter.toggleContactSelection(selectedContact);
            refreshSelectorsForVisibleRows();
        }

        // The address-book section is added in every mode that reaches here except SELECT_USER.
        if (mChooseBehaviour != BEHAVIOR_SELECT_USER) {
            String addressBookPhoneNumbersAndNames = getIntent().getStringExtra(ADDRESS_BOOK_PHONE_NUMBERS_AND_NAMES);
            nonZalleriaPhoneContacts = ContactsStateManager.getNonZalleriaPhoneContacts(ContactSelectionActivity.this, addressBookPhoneNumbersAndNames);

            SectionedContactRecyclerAdapter.ContactsSection sectionAddressBookContacts = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_ADDRESS_BOOK_CONTACTS, getResources().getString(R.string.contacts), nonZalleriaPhoneContacts);
            mSectionedContactsAdapter.addSection(sectionAddressBookContacts);
        }

        // This section starts without contacts; lookupUsers fills it with search matches and hides
        // it while the query is empty.
        SectionedContactRecyclerAdapter.ContactsSection sectionPeopleAndAddressBook = new SectionedContactRecyclerAdapter.ContactsSection(SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK, getResources().getString(R.string.people), null);
        mSectionedContactsAdapter.addSection(sectionPeopleAndAddressBook);
    }

    /**
     * Posts to the UI thread so it can be called from any path, then redraws the selector of each
     * visible contact row. Rows whose view-holder tag is not a UserViewHolder, such as headers,
     * are skipped.
     */
    protected void refreshSelectorsForVisibleRows() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The range is clamped to the adapter's items. With nothing laid out both
                // positions come back as RecyclerView.NO_POSITION (-1), start is raised to 0, and
                // the loop does not run.
                int end = getLinearLayoutManager().findLastVisibleItemPosition();
                if (end >= mSectionedContactsAdapter.getItemCount()) {
                    end = mSectionedContactsAdapter.getItemCount() - 1;
                }
                int start = getLinearLayoutManager().findFirstVisibleItemPosition();
                if (start < 0) {
                    start = 0;
                }
                for (int i = end; i >= start; i--) {
                    View row = getLinearLayoutManager().findViewByPosition(i);
                    final Object holderObj = row.getTag(R.id.TAG_VIEW_HOLDER);
                    if (holderObj == null || !(holderObj instanceof SectionedContactRecyclerAdapter.UserViewHolder)) {
                        continue;
                    }

                    SimpleContactObj contact = (SimpleContactObj) row.getTag();

                    SectionedContactRecyclerAdapter.UserViewHolder viewHolder = (SectionedContactRecyclerAdapter.UserViewHolder) holderObj;
                    viewHolder.renderSelectorIfNeeded(contact);
                }
            }
        });
    }

    protected void initUI() {
        // Counts the permission prompt cell so that a list holding only that cell counts as empty.
        int emptyListItemsCount = 0;
         /* Without address book permissions, show a prompt cell asking for them. */
        if (!PermissionsHelper.hasPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
                && mChooseBehaviour != BEHAVIOR_SELECT_USER && mChooseBehaviour != BEHAVIOR_INVITE_PHONE_CONTACTS) {
            // The prompt cell is shown only without both contacts permissions, and never in
            // SELECT_USER or phone-invite mode.
            SectionedContactRecyclerAdapter.SpecialSection addressBookPermissionsPromptCell = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_ADDRESS_BOOK_PERMISSION_PROMPT);
            mSectionedContactsAdapter.addSection(addressBookPermissionsPromptCell);
            emptyListItemsCount = 1;
        }

        mContactRecyclerView = (RecyclerView) findViewById(R.id.contactListRecyclerView);
        mContactRecyclerView.setLayoutManager(getLinearLayoutManager());

        mContactRecyclerView.setAdapter(mSectionedContactsAdapter);

        // E.g. no contacts plus the prompt cell gives a count of 1, which equals
        // emptyListItemsCount, so the search field is hidden.
        if (disableFastSearch || mSectionedContactsAdapter.getCountWithoutHeaders() == emptyListItemsCount) {
            fastSearchEditText.setVisibility(View.GONE);
            findViewById(R.id.fast_search_separator).setVisibility(View.GONE);
        }
        else {
            // initFastSearch adds the listeners before refreshFastSearch writes the pre-selected
            // names, so that write already goes through the text watcher.
            initFastSearch();
            refreshFastSearch();
        }
    }


    /**
     * Created once and reused, because refreshSelectorsForVisibleRows asks it for positions and
     * views.
     */
    private LinearLayoutManager getLinearLayoutManager() {
        if (linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        }
        return linearLayoutManager;
    }

    /**
     * Removes contacts whose IDs are in mExcludedContactIDs, changing the list in place; an empty
     * exclusion list returns at once.
     */
    private void removeChannelMembersIfNeeded(List<SimpleContactObj> contacts) {
        if (mExcludedContactIDs.size() == 0) {
            return;
        }

        Iterator<SimpleContactObj> iter = contacts.iterator();
        while (iter.hasNext()) {
            SimpleContactObj contact = iter.next();
            if (mExcludedContactIDs.contains(contact.getId())) {
                iter.remove();
            }
        }
    }

    /**
     * Resolves CONTACT_ID. An unknown ID leaves both contact fields null; a non-team contact also
     * looks up its team by its teamIDs.
     */
    private void initContact() {
        int contactId = getIntent().getIntExtra(CONTACT_ID, -1);
        if (contactId != -1) {
            ContactObj contact = getContactsStateManager().getContactByID(contactId);
            if (contact != null) {
                if (contact.isTeam()) {
                    teamContact = contact;
                }
                else {
                    this.contact = contact;
                    teamContact = getContactsStateManager().getContactByJIDOrPublicToken(this.contact.teamIDs);
                }
            }
        }
    }

    /**
     * Only with a team known: stores the team roster in the teamRosterJIDs field and removes every
     * contact whose JID is in it. Returns the same list it was given.
     */
    private List<SimpleContactObj> removeTeamMembersFromFriendsListIfNeeded(List<SimpleContactObj> contacts) {
        if (teamContact != null) {
            teamRosterJIDs = teamContact.getGroupRosterShallowClone();

            for (Iterator<SimpleContactObj> iterator = contacts.iterator(); iterator.hasNext(); ) {
                SimpleContactObj contact = iterator.next();
                if (teamRosterJIDs.contains(contact.getJid())) {
                    iterator.remove();
                }
            }

        }
        return contacts;
    }

    /**
     * Changes the given set in place: removes the current user and, when a channel is known, every
     * channel member, leaving team members who can still be added.
     */
    private void removeChannelMembersFromTeamRosterIfNeeded(Collection<String> teamRosterJIDs) {
        teamRosterJIDs.remove(MyInfo.getMyJID());

        if (contact != null) {
            Collection<String> channelRosterJIDs = contact.getGroupRosterShallowClone();
            teamRosterJIDs.removeAll(channelRosterJIDs);
        }
    }

    /**
     * Stops after the first match, so at most one bot entry is removed; returns the same list.
     */
    private List<SimpleContactObj> removeZalleriaBotFromFriends(List<SimpleContactObj> contacts) {
        for (Iterator<SimpleContactObj> iterator = contacts.iterator(); iterator.hasNext(); ) {
            SimpleContactObj contact = iterator.next();
            if (ChatViewActivity.ZALLERIA_BOT_JID.equals(contact.getJid())) {
                iterator.remove();
                break;
            }
        }

        return contacts;
    }

    /**
     * Loads the phone contacts from the intent string into nonZalleriaPhoneContacts and appends
     * them to the given list.
     */
    private void addAddressBookContactsToFriends(List<SimpleContactObj> friends) {
        String addressBookPhoneNumbersAndNames = getIntent().getStringExtra(ADDRESS_BOOK_PHONE_NUMBERS_AND_NAMES);
        // Also replaces nonZalleriaPhoneContacts, which lookupUsers searches.
        nonZalleriaPhoneContacts = ContactsStateManager.getNonZalleriaPhoneContacts(ContactSelectionActivity.this, addressBookPhoneNumbersAndNames);
        friends.addAll(nonZalleriaPhoneContacts);
    }

    /***
     * Handles the result of runtime permission requests.
     *
     * @param requestCode  - used to distinguish the different types of requests.
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All results must be granted; an empty result array also counts as a denial.
        boolean permissionsGranted = true;

        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        else {
            permissionsGranted = false;
        }

        switch (requestCode) {
            // Address-book access: clears stored address-book contacts and registers an observer.
            // Its completion stores the new phone-contact string in the intent, then reruns
            // onCreate on the UI thread so every section is rebuilt.
            case PermissionsHelper.PERMISSION_REQUEST_ADD_FRIENDS: {
                if (permissionsGranted) {
                    //Clear contacts that could already be there
                    ContactsSyncAdapterService.clearAddressBookContacts(this);

                    //Register observer in the address book to be notified when changes happen.
                    UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback addressBookSyncCompletionCallback
                            = new UpdateFromAddressBookTask.UpdateFromAddressBookCompletionCallback() {
                        @Override
                        public void onCompletion(String nonZalleriaContactsNumbersAndNames) {
                            getIntent().putExtra(ADDRESS_BOOK_PHONE_NUMBERS_AND_NAMES, nonZalleriaContactsNumbersAndNames);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCreate();
                                }
                            });
                        }
                    };

                    //The completion handler will actually call the onCreate, and do the heavy lifting.
                    MainActivity.setupAddressBookContactsObserver(this, addressBookSyncCompletionCallback);
                }
                else {
                    // On denial a dialog is shown for the same request code and permissions.
                    PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
                }
                break;
            }
            // Recent-calls access rebuilds the screen only when granted; a denial does nothing
            // here.
            case PermissionsHelper.PERMISSION_REQUEST_RECENT_CALLS: {
                if (permissionsGranted) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreate();
                        }
                    });
                }
                break;
            }
        }
    }

    /***
     * Finds the contacts matching recent phone calls and removes them from the provided list.
     *
     * @param contacts
     */
    private Set<SimpleContactObj> findRecentCallsContactsAndRemoveFromProvidedList(List<SimpleContactObj> contacts) {
        // LinkedHashSet keeps the contacts in the order of the recent calls.
        Set<SimpleContactObj> recentContacts = new LinkedHashSet<SimpleContactObj>();
        PhoneContactsManager phoneContactsManager = new PhoneContactsManager(this);
        ArrayList<String> recentPhoneCalls = phoneContactsManager.getRecentPhoneCalls();
        String defaultCountryCode = "+" + MyInfo.getMyCountryCode();

        if (recentPhoneCalls.size() > 0) {
            for (String recentPhoneNumber : recentPhoneCalls) {

                // Numbers without "+" get "+" and the user's country code; numbers with "+" lose
                // it. E.g. with code 1, "5551234" becomes "+15551234", and "+445551234" becomes
                // "445551234".
                if (!recentPhoneNumber.startsWith("+")) {
                    recentPhoneNumber = defaultCountryCode + recentPhoneNumber;
                }
                else {
                    recentPhoneNumber = recentPhoneNumber.substring(1);
                }

                for (Iterator<SimpleContactObj> iterator = contacts.iterator(); iterator.hasNext(); ) {
                    SimpleContactObj contact = iterator.next();

                    if (contact == null || contact.getPhoneNumber() == null) {
                        continue;
                    }

                    // Dots are removed from the contact's number before the exact comparison.
                    String currentPhoneNumber = contact.getPhoneNumber().replace(".", "");
                    if (currentPhoneNumber.equals(recentPhoneNumber)) {
                        recentContacts.add(contact);
                        iterator.remove();
                        // Each call number matches at most one contact, which is moved from the
                        // given list into the result.
                        break;
                    }
                }
            }
        }

        return recentContacts;
    }

    /**
     * A null JID gives false.
     */
    public boolean isNotZalleriaBot(ContactObj row) {
        return row.getJid() != null && !row.getJid().equals(ChatViewActivity.ZALLERIA_BOT_JID);
    }

    /***
     * Search is delayed by 250 ms when typing in the search filter.
     *
     * @param msg
     * @return
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the handler thread after SEARCH_DELAY with the text queued by
        // startDelayedSearch.
        String text = String.valueOf(msg.obj);
        search(text);
        return true;
    }

    private void search(String text) {
        // These two modes filter the adapter directly on every call; the other modes build search
        // sections through lookupUsers and skip text that did not change.
        if (mChooseBehaviour == BEHAVIOR_INVITE_PHONE_CONTACTS || mChooseBehaviour == BEHAVIOR_KICK_USERS) {
            mSectionedContactsAdapter.filter(text);
        }
        else {
            // do filtering only if text has really changed
            if (!lastSearchText.equals(text)) {
                // update adapter
                lookupUsers(text);
                // lastSearchText is updated only after lookupUsers runs, and is then passed to the
                // adapter as the filter string.
                lastSearchText = text;
                mSectionedContactsAdapter.updateFilterString(lastSearchText);
            }
        }
    }

    private void startDelayedSearch(String str) {
        // Message.obtain leaves what at 0, the code that cancelDelayedSearch removes.
        Message message = Message.obtain();
        message.obj = str;
        searchHandler.sendMessageDelayed(message, SEARCH_DELAY);
    }

    private void cancelDelayedSearch() {
        // Drops every queued search, so only the last keystroke within SEARCH_DELAY is searched.
        searchHandler.removeMessages(0);
    }

    private void initFastSearch() {

        // Dragging the list hides the keyboard.
        mContactRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

        });

        fastSearchEditText.addTextChangedListener(new TextWatcher() {

            // State carried from beforeTextChanged to afterTextChanged for the chip-deletion
            // check.
            private int lastPosition;
            private int leftComma;

            private boolean startTyping;
            private int prevLength;

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                prevLength = cs.length();
                lastPosition = start;
                leftComma = 0;
                // leftComma becomes the start of the name before the edit, two past the previous
                // comma. E.g. in "Ann, Bob, " with an edit at 9, the scan from 7 finds ',' at 3,
                // so leftComma is 5.
                if (cs.length() > 0 && lastPosition > 1) {
                    for (int i = lastPosition - 2; i >= 0; i--) {
                        if (cs.charAt(i) == ',') {
                            leftComma = i + 2;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Any pending search is cancelled first, so each change leaves at most one queued
                // search.
                cancelDelayedSearch();
                String str = "";
                if (cs != null && cs.length() > 0) {
                    str = cs.toString();
                    // The selected names are stripped, so only the text typed after them is
                    // searched. E.g. "Ann, Bob, ca" searches "ca".
                    String currentValues = getSelectedContactsAsString();
                    if (currentValues.length() > 0) { //if there are already selected chips
                        str = str.replace(currentValues, "").trim();
                    }
                    trackStartTypingIfNeeded();
                }
                else {
                    // An emptied field refreshes the menu.
                    invalidateOptionsMenu();
                }

                // Flag set: search now on this thread; otherwise queue the search for
                // SEARCH_DELAY.
                if (updateSearchImmediately) { //when result was selected refresh adapter immediately
                    updateSearchImmediately = false;
                    search(str);
                }
                else {//just wait a short delay before refreshing
                    startDelayedSearch(str);
                }
            }

            // Logs one analytics event per watcher, on the first non-empty change, and only in the
            // three listed modes.
            public void trackStartTypingIfNeeded() {
                if (!startTyping) {
                    switch (mChooseBehaviour) {
                        case BEHAVIOR_CREATE_TEAM:
                            AnalyticsUtils.track("Typed in Start Super Group With Search Bar");
                            break;
                        case BEHAVIOR_INVITE_TO_TEAM:
                            AnalyticsUtils.track("Typed in Add to Super Group Search Bar");
                            break;
                        case BEHAVIOR_INVITE_TO_CHANNEL:
                            AnalyticsUtils.track("Typed in Add to Subgroup Search Bar");
                            break;
                    }
                    startTyping = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Backspacing the space after a comma removes that whole contact. E.g. "Ann, Bob,
                // " losing the space at 9 becomes "Ann, Bob," (length 10 to 9, char 8 is ','), so
                // Bob is unselected and the field becomes "Ann, " with the cursor at leftComma 5.
                if (prevLength - s.length() == 1 &&                                   //if deleted symbol
                        fastSearchEditText.length() != 0 && lastPosition != 0 &&
                        fastSearchEditText.getText().charAt(lastPosition - 1) == ','  //and it's was ',' symbol
                        ) {
                    String currentValues = getSelectedContactsAsString();
                    if (currentValues.length() > 0) { // if we had already selected chips then deselect those with same index
                        SimpleContactObj contactObj = getContactByPositionInSelectedContactsString(lastPosition);
                        mSectionedContactsAdapter.toggleContactSelection(contactObj);
                        refreshSelectorsForVisibleRows();
                        String text = getSelectedContactsAsString();
                        int selection = leftComma;
                        updateSearchImmediately = true;
                        // setText fires the watcher again; the flag makes that pass search at
                        // once. The cursor is moved only when leftComma is not 0 and is clamped to
                        // the new length.
                        fastSearchEditText.setText(text);
                        if (selection != 0) {
                            if (selection > fastSearchEditText.length()) {
                                selection = fastSearchEditText.length();
                            }
                            fastSearchEditText.setSelection(selection);
                        }
                    }
                }
            }
        });

        fastSearchEditText.setInputType(655536);
        // No full-screen extract editor, and the keyboard shows a Done action.
        fastSearchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        fastSearchEditText.setTextIsSelectable(false);
        fastSearchEditText.setLongClickable(false);
        // Shows up to two lines of names with 1.25 line spacing.
        fastSearchEditText.setSingleLine(false);
        fastSearchEditText.setLines(2);
        fastSearchEditText.setMaxLines(2);

        fastSearchEditText.setLineSpacing(0.0f, 1.25f);
        // On an empty field the default touch handling runs. Otherwise a tap, unlike a drag, snaps
        // the cursor to a name boundary and shows the keyboard.
        fastSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            private int moveActionsCount;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (fastSearchEditText.length() == 0) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moveActionsCount = 0;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moveActionsCount++;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (moveActionsCount > MOVE_EVENT_COUNT_FOR_SCROLL_BEHAVIOR) {
                        return true;
                    }
                    int y = (int) event.getY();
                    int x = (int) event.getX();
                    // scrollY is added because the layout uses content coordinates while the event
                    // is relative to the view.
                    int line = fastSearchEditText.getLayout().getLineForVertical(fastSearchEditText.getScrollY() + y);
                    int offsetEstimate = fastSearchEditText.getLayout().getOffsetForHorizontal(line, x - fastSearchEditText.getPaddingLeft());
                    int offset = offsetEstimate;
                    if (offset < 0) {
                        offset = 0;
                    }
                    // The offset is clamped to the last character so the scans below index inside
                    // the text.
                    if (offset >= fastSearchEditText.length()) {
                        offset = fastSearchEditText.length() - 1;
                    }

                    String value = fastSearchEditText.getText().toString();
                    int left = 0;
                    // left is the start of the tapped name: two past the previous comma, or 0 when
                    // there is none.
                    for (int i = offset; i >= 0; i--) {
                        if (value.charAt(i) == ',') {
                            left = i + 2;
                            break;
                        }
                    }
                    // right is the next comma at or after the offset, or the text length when
                    // there is none.
                    int right = value.length();
                    for (int i = offset; i < value.length(); i++) {
                        if (value.charAt(i) == ',') {
                            right = i;
                            break;
                        }
                    }
                    // Snap the cursor to the nearest contact boundary.
                    int selection = right + 2;
                    // No comma to the right means the tap landed in the typed query after the
                    // names: a tap past the end puts the cursor at the end, otherwise at the
                    // tapped offset.
                    if (right == value.length()) {
                        if (offsetEstimate >= fastSearchEditText.length()) {
                            selection = fastSearchEditText.length();
                        }
                        else {
                            selection = offset;
                        }
                    }
                    else {
                        // Inside a name the cursor goes to the nearer of its start or the start of
                        // the next name. E.g. in "Ann, Bob, " offset 6 gives left 5 and right 8,
                        // so 5; offset 7 gives 10.
                        if (Math.abs(offset - left) <= Math.abs(offset - right)) {
                            selection = left;
                        }
                        if (selection > fastSearchEditText.length()) {
                            selection = fastSearchEditText.length();
                        }
                    }
                    fastSearchEditText.setSelection(selection);
                    showKeyboard();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Search through what user enters, on every key typed
     *
     * @param lookupText
     */
    public void lookupUsers(String lookupText) {

        // An empty query hides the nearby and people sections, shows all other sections with their
        // filters cleared, and retitles type-1 sections "Friends".
        if (TextUtils.isEmpty(lookupText)) {
            //Hide the search-only sections and restore the standard ones.
            for (SectionedContactRecyclerAdapter.Section section : mSectionedContactsAdapter.getSections()) {
                section.setHideSection(section.type == SectionedContactRecyclerAdapter.SECTION_NEARBY_AND_BUMPED_INTO || section.type == SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK);
                section.filter(lookupText);
                if (section.type == 1) {
                    ((SectionedContactRecyclerAdapter.ContactsSection) section).setTitle("Friends");
                }
            }
        }
        else {    //If user has started anything with typing, do not display standard rows

            // With text, the search sections and the team sections are shown; only the super-group
            // members section is filtered in place. All other sections are hidden and filtered,
            // and type 1 is retitled "People".
            for (SectionedContactRecyclerAdapter.Section section : mSectionedContactsAdapter.getSections()) {
                if (section.type == SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK || section.type == SectionedContactRecyclerAdapter.SECTION_SUPER_GROUP_MEMBERS || section.type == SectionedContactRecyclerAdapter.SECTION_NON_SUPER_GROUP_MEMBERS || section.type == SectionedContactRecyclerAdapter.SECTION_NEARBY_AND_BUMPED_INTO) {
                    section.setHideSection(false);

                    if (section.type == SectionedContactRecyclerAdapter.SECTION_SUPER_GROUP_MEMBERS) {
                        section.filter(lookupText);
                    }
                }
                else {
                    section.setHideSection(true);
                    section.filter(lookupText);

                    if (section.type == 1) {
                        ((SectionedContactRecyclerAdapter.ContactsSection) section).setTitle("People");
                    }
                }
            }

            // Channel modes rebuild the non-member section from name matches that are not the bot
            // and not in teamRosterJIDs, so that field must already be filled.
            if (mChooseBehaviour == BEHAVIOR_CREATE_CHANNEL || mChooseBehaviour == BEHAVIOR_INVITE_TO_CHANNEL) {
                List<ContactObj> matchingContacts = getContactsStateManager().loadChattableContactsWithMatchingNames(lookupText, true);
                ArrayList<SimpleContactObj> nonSuperGroupMembers = new ArrayList<SimpleContactObj>();
                for (ContactObj contact : matchingContacts) {
                    if (!contact.isZalleriaBot() && !teamRosterJIDs.contains(contact.getJid())) {
                        nonSuperGroupMembers.add(contact);
                    }
                }

                // The shared static comparator needs the match text set before each sort.
                ContactsStateManager.contactDisplayNameStringMatchComparator.setMatchText(lookupText.toLowerCase());
                Collections.sort(nonSuperGroupMembers, ContactsStateManager.contactDisplayNameStringMatchComparator);
                mSectionedContactsAdapter.updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_NON_SUPER_GROUP_MEMBERS, nonSuperGroupMembers);
            }
            else {
                // The team modes ask only for contacts that have a JID.
                boolean contactsNeedJID = mChooseBehaviour == BEHAVIOR_CREATE_TEAM || mChooseBehaviour == BEHAVIOR_INVITE_TO_TEAM;
                List<ContactObj> matchingContacts = getContactsStateManager().loadChattableContactsWithMatchingNames(lookupText, contactsNeedJID);
                //Matching contacts and non zalleria contacts from the address book

                ArrayList<SimpleContactObj> peopleAndAddressBook = new ArrayList<SimpleContactObj>();
                for (ContactObj contact : matchingContacts) {
                    //The bot can not be part of a multiple selection.
                    if (mMultipleSelection && contact.isZalleriaBot()) {
                        continue;
                    }

                    peopleAndAddressBook.add(contact);
                }

                // Phone contacts match by a case-insensitive substring of their display name.
                String lowerCaseLookupText = lookupText.toLowerCase();
                for (SimpleContactObj phoneContact : nonZalleriaPhoneContacts) {
                    if (phoneContact.getDisplayableName().toLowerCase().contains(lowerCaseLookupText)) {
                        peopleAndAddressBook.add(phoneContact);
                    }
                }
                ContactsStateManager.contactDisplayNameStringMatchComparator.setMatchText(lowerCaseLookupText);
                Collections.sort(peopleAndAddressBook, ContactsStateManager.contactDisplayNameStringMatchComparator);
                mSectionedContactsAdapter.updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK, peopleAndAddressBook);
            }
        }

        // The adapter is told to refresh after every search, empty or not.
        mSectionedContactsAdapter.notifyDataSetChanged();
    }

    /**
     * Forces the soft keyboard open and focuses the search field; nothing happens without an
     * InputMethodManager.
     */
    private void showKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (im != null) {
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            fastSearchEditText.requestFocus();
        }
    }

    /**
     * Hides the keyboard only when the input method is active.
     */
    private void hideKeyboard() {
        if (fastSearchEditText != null) {
            InputMethodManager imm = (InputMethodManager) fastSearchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(fastSearchEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Writing the text fires the text watcher, and the cursor goes after the names so typing
     * continues the query.
     */
    private void refreshFastSearch() {
        String text = getSelectedContactsAsString();
        fastSearchEditText.setText(text);
        fastSearchEditText.setSelection(fastSearchEditText.length());
    }

    /**
     * Each name is followed by ", ", so the result always ends in a separator or is empty. E.g.
     * Ann and Bob give "Ann, Bob, ".
     */
    @NonNull
    private String getSelectedContactsAsString() {
        Collection<SimpleContactObj> selectedContacts = mSectionedContactsAdapter.getSelectedContacts();
        StringBuilder stringBuilder = new StringBuilder();
        for (SimpleContactObj contactObj : selectedContacts) {
            stringBuilder.append(contactObj.getDisplayableName()).append(", ");
        }
        return stringBuilder.toString();
    }

    /**
     * Rebuilds the same string name by name and returns the first contact whose running length
     * reaches the position; returns null when the position is past the end. E.g. position 9 in
     * "Ann, Bob, " gives Bob (5, then 10).
     */
    private SimpleContactObj getContactByPositionInSelectedContactsString(int position) {
        Collection<SimpleContactObj> selectedContacts = mSectionedContactsAdapter.getSelectedContacts();
        StringBuilder stringBuilder = new StringBuilder();
        SimpleContactObj returnObj = null;
        for (SimpleContactObj contactObj : selectedContacts) {
            stringBuilder.append(contactObj.getDisplayableName()).append(", ");
            if (stringBuilder.length() >= position) {
                return contactObj;
            }
        }
        return returnObj;
    }

    /**
     * With a selection the action is enabled at full alpha, with Done icon and title in skip mode.
     * With none, skip mode shows an enabled Skip text, otherwise the icon is dimmed to alpha 127
     * and disabled.
     */
    private void refreshApplyButton(MenuItem doneItem) {
        if (doneItem == null || mSectionedContactsAdapter == null) {
            return;
        }

        if (mSectionedContactsAdapter.getSelectedContacts().size() > 0) {
            if (skipButton) {
                doneItem.setIcon(getResources().getDrawable(R.drawable.ic_done));
                doneItem.setTitle(R.string.action_done);
            }
            doneItem.getIcon().setAlpha(255);
            doneItem.setEnabled(true);
        }
        else {
            if (skipButton) {
                doneItem.setIcon(null);
                doneItem.setTitle(R.string.action_skip);
            }
            else {
                doneItem.getIcon().setAlpha(127);
                doneItem.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home in CREATE_GROUP sets RESULT_CANCELED with OPEN_SINGLE_CHAT_CREATION false; other
        // modes finish without setting a result here.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mChooseBehaviour == BEHAVIOR_CREATE_GROUP) {
                    Intent intent = new Intent();
                    intent.putExtra(OPEN_SINGLE_CHAT_CREATION, false);
                    setResult(RESULT_CANCELED, intent);
                }
                this.finish();
                break;
            case R.id.action_continue:
                returnSelectedContacts();
                break;
        }
        // Runs for every item, and every item counts as handled.
        hideKeyboard();
        return true;
    }

    /**
     * Builds the result for the current mode, then always finishes with RESULT_OK.
     */
    private void returnSelectedContacts() {
        Intent result = new Intent();
        ArrayList<Integer> selectedIds;
        switch (mChooseBehaviour) {
            // Only the first selected contact is used: a stub is turned into a stored contact, its
            // ID becomes the one-element result, and its public flag is logged.
            case BEHAVIOR_START_CHAT:
                selectedIds = null;
                for (Iterator<SimpleContactObj> iterator = mSectionedContactsAdapter.getSelectedContacts().iterator(); iterator.hasNext(); ) {
                    SimpleContactObj contact = iterator.next();
                    if (contact.isStubContact()) {
                        contact = createContactForStubContact((StubContactObj) contact);
                    }
                    selectedIds = new ArrayList<Integer>(1);
                    selectedIds.add(contact.getId());
                    result.putIntegerArrayListExtra(CONTACT_IDS_EXTRA, selectedIds);
                    Properties props = new Properties();
                    props.put("wasPublic", ((ContactObj) contact).isPublic());
                    AnalyticsUtils.track("Composed Chat", props);
                    break;
                }
                break;

            // Stubs that cannot be stored are skipped; the rest are split by whether their JID is
            // in teamRosterJIDs.
            case BEHAVIOR_CREATE_CHANNEL:
            case BEHAVIOR_INVITE_TO_CHANNEL:
                ArrayList<Integer> selectedMembersIds = new ArrayList<>();
                ArrayList<Integer> selectedNonMembersIds = new ArrayList<>();
                for (SimpleContactObj contact : mSectionedContactsAdapter.getSelectedContacts()) {
                    if (contact.isStubContact()) {
                        contact = createContactForStubContact((StubContactObj) contact);
                        if (contact == null)
                            continue;
                    }

                    if (teamRosterJIDs.contains(contact.getJid())) {
                        selectedMembersIds.add(contact.getId());
                    }
                    else {
                        selectedNonMembersIds.add(contact.getId());
                    }
                }

                result.putIntegerArrayListExtra(MEMBER_CONTACT_IDS_EXTRA, selectedMembersIds);
                result.putIntegerArrayListExtra(NON_MEMBER_CONTACT_IDS_EXTRA, selectedNonMembersIds);
                break;
            // Joins the selected numbers with ';' into one smsto: address, e.g. "smsto:111;222",
            // with the invite text as the body. No composer opens when nothing is selected.
            case BEHAVIOR_INVITE_PHONE_CONTACTS:
                String address = "";
                boolean first = true;
                Collection<SimpleContactObj> selectedContacts = mSectionedContactsAdapter.getSelectedContacts();

                if (selectedContacts.size() > 0) {
                    for (SimpleContactObj contact : selectedContacts) {
                        if (!first) {
                            address += ";";
                        }
                        address += contact.getPhoneNumber();
                        first = false;
                    }

                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address));
                    smsIntent.putExtra("sms_body", getResources().getString(R.string.invite_to_look_body));
                    startActivity(smsIntent);
                }
                break;

            // The other modes return every selected ID, with stubs stored first.
            default:
                selectedIds = new ArrayList<Integer>();
                for (SimpleContactObj contact : mSectionedContactsAdapter.getSelectedContacts()) {
                    if (contact.isStubContact()) {
                        contact = createContactForStubContact((StubContactObj) contact);
                    }
                    selectedIds.add(contact.getId());
                }
                result.putIntegerArrayListExtra(CONTACT_IDS_EXTRA, selectedIds);
                break;
        }

        // Also reached in phone-invite mode, whose result intent carries no extras.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reuses a stored contact with the stub's JID; otherwise writes a new one from the stub's JID,
     * number and name, adds it to the cached roster and flags a pending fragments update. Returns
     * null when the write returns null.
     */
    private ContactObj createContactForStubContact(StubContactObj stubContact) {

        String contactJID = stubContact.getJid();
        ContactsStateManager contactsStateManager = getContactsStateManager();
        ContactObj databaseContact = contactsStateManager.getContactByJIDOrPublicToken(contactJID);
        if (databaseContact == null) {
            databaseContact = contactsStateManager.writeBareAddressBookPhoneUserContact(contactJID, stubContact.getPhoneNumber(), stubContact.getDisplayableName());
            if (databaseContact != null) {
                ContactsStateManager.addCachedRosterContactIfNeeded(databaseContact);
                ContactsStateManager.setPendingFragmentsUpdate();
            }
        }

        return databaseContact;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The action state is refreshed each time the menu is prepared, which onStart and every
        // selection trigger.
        MenuItem doneItem = menu.findItem(R.id.action_continue);
        refreshApplyButton(doneItem);

        // Single-selection modes hide the action, since a tap already returns the result.
        if (mChooseBehaviour == BEHAVIOR_START_CHAT || mChooseBehaviour == BEHAVIOR_SELECT_USER) {
            doneItem.setVisible(false);
        }

        return true;
    }

    @Override
    public String getScreenName() {
        return "Contacts List Zalleria";
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished group creation is passed on to this activity's caller.
        if (requestCode == GROUP_CREATION_REQUEST_CODE && resultCode == RESULT_OK) {
            //user has performed group chat creation with selected users
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        invalidateOptionsMenu(); // Will trigger this.onPrepareOptionsMenu();
    }

    @Override
    public void finish() {
        // Every path that finishes the activity goes through here, so the keyboard is always
        // hidden first.
        hideKeyboard();
        super.finish();
    }
}
