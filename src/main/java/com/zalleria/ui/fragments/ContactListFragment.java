/*
 * Shows contacts in a sectioned RecyclerView and decides what a row tap does from an integer
 * behavior mode set with setBehavior. Sections and special view builders are cached in fields, so
 * callers can configure them before onCreate builds the adapter. Calls made after that go to the
 * cached copies and also to the live adapter. A tap reads the contact from the row view's tag,
 * then opens a profile, a chat, the forward flow or a super group drawer, depending on the mode.
 * An optional empty-state view is added next to the list, and only one of the two is visible at a
 * time. Several public methods use the adapter or RecyclerView directly, so they may only be
 * called after onCreate or onCreateView.
 */
package com.zalleria.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.Searchable;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ForwardContentActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MyGroupsActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Implementing Searchable lets the host send search text through onSearchTextChanged, which
 * filters the adapter.
 */
public class ContactListFragment extends BaseProximityFragment implements Searchable{

    /**
     * The click listener switches on these mode values. Only BEHAVIOR_GROUPS_AND_FRIENDS also
     * builds a context menu.
     */
    public static final int BEHAVIOR_GROUPS_AND_FRIENDS = 0;
    public static final int BEHAVIOR_FORWARDING = 1;
    public static final int BEHAVIOR_NEARBY = 2;
    public static final int BEHAVIOR_SHOW_USERS = 3;
    public static final int BEHAVIOR_SHOW_USERS_AND_OPEN_CHAT = 4;
    public static final int BEHAVIOR_UNIVERSAL_SEARCH = 5;

    protected RecyclerView mRecyclerView;
    protected SectionedContactRecyclerAdapter mSectionedContactRecyclerAdapter;
    protected ViewGroup mRootView;
    /**
     * Defaults to 0, which is BEHAVIOR_GROUPS_AND_FRIENDS, when setBehavior is never called.
     */
    private int behavior;
    /**
     * Kept even when there is no empty-state view yet, so a view inflated later in onCreateView or
     * setEmptyStateLayoutID starts with the right visibility.
     */
    private boolean showEmptyState = false;
    /**
     * -1 means no empty-state layout was set, and onCreateView checks for it before inflating
     * anything.
     */
    @LayoutRes private int emptyStateLayoutID = -1;
    private View emptyStateView;
    private ContactsStateManager contactsStateManager;

    /**
     * Cache of sections added before or after the adapter exists. It is handed to the adapter in
     * onCreate and stays in step with it through addSection and removeSection.
     */
    private List<SectionedContactRecyclerAdapter.Section> sections = new ArrayList<>();
    /**
     * Maps a section type to the builder for that section's special rows. A later put for the same
     * type replaces the earlier builder.
     */
    private SparseArray<SectionedContactRecyclerAdapter.SpecialViewBuilder> sectionTypeToSpecialViewBuilderMap = new SparseArray<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement BaseProximityInterface, or this cast throws
        // ClassCastException.
        contactsStateManager = ((BaseProximityInterface) getActivity()).getContactsStateManager();

        // The adapter constructor needs a BaseProximityActionBarActivity, so the host must be one
        // of those as well.
        mSectionedContactRecyclerAdapter = new SectionedContactRecyclerAdapter((BaseProximityActionBarActivity)getActivity());
        mSectionedContactRecyclerAdapter.setOnClickListener(rowClickListener);
        mSectionedContactRecyclerAdapter.setOnCreateContextMenuListener(rowCreateContextMenuListener);
        // Hands over the sections and builders gathered before onCreate, so earlier addSection and
        // setSpecialViewHolderForSectionType calls take effect.
        mSectionedContactRecyclerAdapter.setSections(sections);
        mSectionedContactRecyclerAdapter.setSpecialViewBuildersMap(sectionTypeToSpecialViewBuilderMap);
    }

    /**
     * Each row view's tag must hold a SimpleContactObj. The mode is read at tap time, so a later
     * setBehavior changes what the next tap does.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final SimpleContactObj contact = (SimpleContactObj)v.getTag();

            switch (behavior) {
                // Taps in the nearby mode do nothing.
                case BEHAVIOR_NEARBY:
                    break;
                case BEHAVIOR_FORWARDING:
                {
                    // A phone user who cannot be reached here gets an SMS invite instead, and no
                    // chat is opened.
                    if(contact.isNonSMSSupportedPhoneUser()){
                        IntentHelper.sendSMSInvite(getActivity(), contact);
                        return;
                    }
                    SimpleContactObj contactToGo = contact;
                    // A stub contact has no database row yet. It is looked up by JID first, and if
                    // that fails a bare address-book contact is written, cached in the roster and
                    // flagged for a fragment refresh. If the write returns null the tap is dropped
                    // with no message.
                    if(contact.isStubContact()){
                        ContactObj databaseContact = contactsStateManager.getContactByJIDOrPublicToken(contact.getJid());
                        if(databaseContact == null){
                            databaseContact = contactsStateManager.writeBareAddressBookPhoneUserContact(contact.getJid(), contact.getPhoneNumber(), contact.getDisplayableName());
                            if(databaseContact == null){
                                return;
                            }
                            ContactsStateManager.addCachedRosterContactIfNeeded(databaseContact);
                            ContactsStateManager.setPendingFragmentsUpdate();
                        }
                        contactToGo = databaseContact;
                    }
                    // The forward payload comes from the host activity's own intent and is copied
                    // onto the chat intent under the same keys. Missing string and list extras
                    // stay null.
                    Intent intent = getActivity().getIntent();
                    ArrayList<String> forwardedMessagesXMPPIDs = intent.getStringArrayListExtra("forwardedMessagesXMPPIDs");
                    String forwardText = intent
                            .getStringExtra("proximity.forwardtext");
                    String forwardedImage = intent
                            .getStringExtra("proximity.forwardimage");
                    String forwardCustomCameraData = intent
                            .getStringExtra("proximity.forwardcustomcamera");
                    // Missing time extra defaults to 0 and is boxed into an Integer.
                    Integer forwardCustomCameraDisappearingTime = intent
                            .getIntExtra(
                                    "proximity.forwardcustomcameratime",
                                    0);
                    ArrayList<Parcelable> forwardedImages = intent
                            .getParcelableArrayListExtra("proximity.forwardimages");
                    Intent chatIntent = new Intent(getActivity(), ChatViewActivity.class);
                    // CLEAR_TOP removes activities above an existing ChatViewActivity, so the
                    // forward lands in that instance instead of stacking a new one.
                    chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    chatIntent.putStringArrayListExtra("forwardedMessagesXMPPIDs",
                            forwardedMessagesXMPPIDs);
                    chatIntent
                            .putExtra("CONTACT_ID", contactToGo.getId());
                    chatIntent.putExtra("proximity.forwardtext", forwardText);
                    chatIntent.putExtra("proximity.forwardimage",
                            forwardedImage);
                    chatIntent.putExtra("proximity.forwardimages", forwardedImages);
                    chatIntent.putExtra("proximity.forwardcustomcamera",
                            forwardCustomCameraData);
                    chatIntent.putExtra("proximity.forwardcustomcameratime",
                            forwardCustomCameraDisappearingTime);
                    startActivity(chatIntent);

                    // The chat is started first. The host activity is finished only when
                    // ForwardContentActivity decides so from this payload.
                    if (ForwardContentActivity.isActivityFinishedAfterSelection(
                            forwardedMessagesXMPPIDs, forwardText, forwardedImage, forwardedImages,
                            forwardCustomCameraData)) {
                        getActivity().finish();
                    }
                } break;
                case BEHAVIOR_SHOW_USERS:
                    // Solo contacts open their profile. Any other type goes through MainActivity
                    // with CLEAR_TOP: teams carry contact_is_super_group and everything else
                    // carries opening_chat_from_nonchat.
                    if(contact.getType() == ContactObj.TYPE_SOLO)
                    {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        if (contact.getType() == ContactObj.TYPE_TEAM) {
                            intent.putExtra("contact_is_super_group",
                                    true);
                        } else {
                            intent.putExtra("opening_chat_from_nonchat", true);
                        }
                        startActivity(intent);
                    }
                    break;
                case BEHAVIOR_SHOW_USERS_AND_OPEN_CHAT:

                    //Show the profile first for non-stub contacts that shouldn't open a chat yet,
                    // otherwise open the chat
                    if(contact.isStubContact() || !shouldNotOpenChatForContact((ContactObj) contact)){

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        intent.putExtra("opening_chat_from_nonchat", true);
                        startActivity(intent);

                    }
                    else {

                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);

                    }

                    break;
                case BEHAVIOR_GROUPS_AND_FRIENDS:
                    // Team contacts open the super group drawer only when the host is MainActivity
                    // or MyGroupsActivity; on any other host the tap does nothing. Non-team
                    // contacts open their profile.
                    if(contact.getType() == ContactObj.TYPE_TEAM) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).openDrawerForSuperGroup((ContactObj) contact);
                        } else if (getActivity() instanceof MyGroupsActivity) {
                            ((MyGroupsActivity) getActivity()).openDrawerForSuperGroup((ContactObj) contact);
                        }
                    }
                    else{
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);
                    }

                    break;
                case BEHAVIOR_UNIVERSAL_SEARCH:
                {
                    // Rows in this mode must also carry a section type tag. An absent tag makes
                    // the unboxing cast throw NullPointerException.
                    int sectionType = (int) v.getTag(R.id.TAG_SECTION_TYPE);
                    switch (sectionType){
                        case SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH:
                        case SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK:
                            // Global search and address-book rows first turn a stub into a stored
                            // contact, as in forwarding, and then open its profile by the stored
                            // id.
                            SimpleContactObj contactToGo = contact;
                            if(contact.isStubContact()){
                                ContactObj databaseContact = contactsStateManager.getContactByJIDOrPublicToken(contact.getJid());
                                if(databaseContact == null){
                                    databaseContact = contactsStateManager.writeBareAddressBookPhoneUserContact(contact.getJid(), contact.getPhoneNumber(), contact.getDisplayableName());
                                    if(databaseContact == null){
                                        return;
                                    }
                                    ContactsStateManager.addCachedRosterContactIfNeeded(databaseContact);
                                    ContactsStateManager.setPendingFragmentsUpdate();
                                }
                                contactToGo = databaseContact;
                            }
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            intent.putExtra("CONTACT_ID", contactToGo.getId());
                            startActivity(intent);
                        break;
                        case SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS:
                            // Rows in the super group section react only to team contacts.
                            if(contact.getType() == ContactObj.TYPE_TEAM){
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).openDrawerForSuperGroup((ContactObj) contact);
                                } else if (getActivity() instanceof MyGroupsActivity) {
                                    ((MyGroupsActivity) getActivity()).openDrawerForSuperGroup((ContactObj) contact);
                                }
                            }
                            break;
                        case SectionedContactRecyclerAdapter.SECTION_PEOPLE:
                            // Same chat-or-profile rule as BEHAVIOR_SHOW_USERS_AND_OPEN_CHAT, but
                            // the chat opens in ChatViewActivity directly instead of through
                            // MainActivity.
                            if(!contact.isStubContact() && shouldNotOpenChatForContact((ContactObj) contact)){
                                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                                profileIntent.putExtra("CONTACT_ID", contact.getId());
                                startActivity(profileIntent);
                            }
                            else{
                                Intent chatIntent = new Intent(getActivity(), ChatViewActivity.class);
                                chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                chatIntent.putExtra("CONTACT_ID", contact.getId());
                                startActivity(chatIntent);
                            }
                            break;
                        case SectionedContactRecyclerAdapter.SECTION_GROUPS:
                            // Group rows always open the chat directly, with no profile check.
                            Intent intentFF = new Intent(getActivity(), ChatViewActivity.class);
                            intentFF.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentFF.putExtra("CONTACT_ID", contact.getId());
                            startActivity(intentFF);
                            break;
                    }
                        // Runs after every universal search tap, including taps on section types
                        // that match no case, unless an earlier return ended the tap.
                        hideKeyboard();
                }
                    break;
            }
        }
    };

    /**
     * A context menu item is added only for team rows in BEHAVIOR_GROUPS_AND_FRIENDS. Every other
     * mode or contact type gets an empty menu from this listener.
     */
    private View.OnCreateContextMenuListener rowCreateContextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final SimpleContactObj contact = (SimpleContactObj) v.getTag();
            switch (behavior){
                case BEHAVIOR_GROUPS_AND_FRIENDS:
                    if(contact.getType() == ContactObj.TYPE_TEAM) {
                        MenuItem menuItem = menu.add(R.string.leave_this_super_group);
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Connectivity is checked when the item is clicked, not when the
                                // menu is built. When offline, a toast is shown and the confirm
                                // dialog is skipped.
                                if (AndroidUtil.isConnectedToInternet(ContactListFragment.this.getContext())) {

                                    confirmLeaveTeam((ContactObj) contact);

                                } else {

                                    Toast.makeText(ContactListFragment.this.getContext(),
                                            R.string.no_internet_connection,
                                            Toast.LENGTH_SHORT).show();
                                }

                                // Returning true marks the click as handled.
                                return true;
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only when all four hold: no existing chat, messages shown as pending, not in
     * the roster, and a status other than 6. A false result lets callers open the chat.
     */
    private boolean shouldNotOpenChatForContact(ContactObj contactObj) {
        return !contactObj.hasChat()
                && contactObj.shouldShowMessagesAsPending()
                && !contactObj.isInRoster()
                && contactObj.getContactOrMembershipStatus() != 6;
    }

    /**
     * Asks for confirmation. Only the OK button builds the leave request and queues it with
     * addXMPPAction, and cancel just dismisses the dialog.
     */
    private void confirmLeaveTeam(final ContactObj contact) {

        String message = getString(R.string.chat_list_confirm_delete_super_group);

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        XMPPActions.LeaveSuperGroupAction action =
                                new XMPPActions.LeaveSuperGroupAction(contact.getJid(),
                                        new IQPacketCallback() {
                            @Override
                            public void onReceive(Packet packet) {
                                // The reply counts as a failure if it carries an error element or
                                // is an IQ of type error.
                                if(packet.getError() != null ||
                                        ((packet instanceof IQ) && ((IQ)packet).getType() == IQ.Type.error)){
                                    // Posting to the RecyclerView runs the message on the UI
                                    // thread. The activity check skips it once the screen is gone
                                    // or finishing.
                                    mRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(getActivity() != null && !getActivity().isFinishing()){
                                                AndroidUtil.showErrorMessage(ContactListFragment.this.getContext(), "Server error");
                                            }
                                        }
                                    });
                                }
                                else{
                                    // On success the local conversation for this super group is
                                    // deleted or left through the state manager.
                                    contactsStateManager.deleteAndOrLeaveConversation(contact.getJid());

                                }
                            }
                        });

                        addXMPPAction(action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Reads the stored boolean preference under "isTeamExplainerViewed". It needs an attached
     * activity for the application context.
     */
    public boolean isTeamExplainerViewed() {
        return PreferenceUtils.getBooleanPreference(getActivity().getApplicationContext(), "isTeamExplainerViewed");
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view. It does
     * nothing when the input method is inactive, the activity is gone or finishing, or nothing has
     * focus.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        if(imm.isActive()){
            if(getActivity() != null && !getActivity().isFinishing()) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Stores the tap mode, normally one of the BEHAVIOR_ constants. It can be called at any time,
     * since it is only read when rows are tapped or long-pressed.
     */
    public void setBehavior(int behavior)
    {
        this.behavior = behavior;
    }

    /**
     * Sections are unique by type: adding a different object with a type already cached is
     * ignored. Example: adding type 2 twice keeps only the first section.
     */
    public void addSection(SectionedContactRecyclerAdapter.Section section){
        boolean shouldAdd = true;
        for(SectionedContactRecyclerAdapter.Section s : sections){
            if(s.type == section.type){
                shouldAdd = false; //this section is already added
            }
        }
        if(shouldAdd) {
            sections.add(section); //cache the sections so we can add them to the SectionerRecyclerAdapter in onCreate()
            if(mSectionedContactRecyclerAdapter != null){
                mSectionedContactRecyclerAdapter.addSection(section); //SectionerRecyclerAdapter already exists, so add it right away
            }
        }
    }

    @Nullable
    public SectionedContactRecyclerAdapter.Section getSection(int sectionType){
        return mSectionedContactRecyclerAdapter.getSection(sectionType);
    }

    /**
     * Before the view exists, this only records the layout for onCreateView. Afterwards it swaps
     * any old empty-state view for a newly inflated one and reapplies the stored flag to both
     * views.
     */
    public void setEmptyStateLayoutID(@LayoutRes int emptyStateLayoutID) {
        this.emptyStateLayoutID = emptyStateLayoutID;
        if (this.mRootView != null && getActivity() != null) {
            if (emptyStateView != null) {
                this.mRootView.removeView(emptyStateView);
            }
            emptyStateView = getActivity().getLayoutInflater()
                                          .inflate(this.emptyStateLayoutID, this.mRootView, false);
            emptyStateView.setVisibility(showEmptyState ? View.VISIBLE : View.GONE);
            mRecyclerView.setVisibility(showEmptyState ? View.GONE : View.VISIBLE);
            this.mRootView.addView(emptyStateView);
        }
    }

    @LayoutRes
    public int getEmptyLayoutID() {
        return this.emptyStateLayoutID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container is passed only for layout params, and attachToRoot is false because the
        // fragment framework attaches the returned view.
        mRootView = (ViewGroup)inflater.inflate(R.layout.contactlist, container, false);

        //Get the RecyclerView
        mRecyclerView = (RecyclerView)mRootView.findViewById(R.id.contactListRecyclerView);

        //Setup the RecyclerView
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mSectionedContactRecyclerAdapter);
        // Nested scrolling is turned off, so the list does not take part in nested scrolling with
        // a scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);

        //draw empty layout if provided
        if(emptyStateLayoutID != -1){
            //inflate layout and add to root view below RecyclerView
            emptyStateView = getActivity().getLayoutInflater().inflate(emptyStateLayoutID, mRootView, false);
            mRootView.addView(emptyStateView);

            //set visibility
            if(showEmptyState){
                emptyStateView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
            else{
                emptyStateView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        return mRootView;
    }

    /**
     * Copies the ContactObj list into a SimpleContactObj list for the shared update path. A null
     * list is ignored and an empty one clears the section.
     */
    public void updateSectionWithContacts(int type, List<ContactObj> contacts){
        if(contacts != null){
            ArrayList<SimpleContactObj> simpleContacts = new ArrayList<>(contacts.size());
            for(SimpleContactObj obj : contacts){
                simpleContacts.add(obj);
            }
            updateSectionWithSimpleContacts(type, simpleContacts);
        }
    }

    /**
     * Updates the first cached section whose type matches and that is a contacts section, then the
     * live adapter if it exists. When no cached section matches, only the adapter gets the
     * contacts.
     */
    public void updateSectionWithSimpleContacts(int type, ArrayList<SimpleContactObj> contacts){
        if(contacts != null){
            //cache the contacts so we can use them to fill in the data for RecyclerView when it's created later
            for(SectionedContactRecyclerAdapter.Section section : sections){
                if(section.type == type && section.isContactsSection()){
                    ((SectionedContactRecyclerAdapter.ContactsSection)section).setContacts(contacts);
                    break;
                }
            }
            if(mSectionedContactRecyclerAdapter != null){
                mSectionedContactRecyclerAdapter.updateSectionWithSimpleContacts(type, contacts); //RecyclerView already exists, so set it
            }
        }
    }

    @Override
    public void onSearchTextChanged(String text) {
        if(mSectionedContactRecyclerAdapter != null){
            mSectionedContactRecyclerAdapter.filter(text);
        }
    }

    @Override
    public String getScreenName() {
        // Fixed screen name returned through getScreenName.
        return "Contacts List View";
    }

    /**
     * Visibility changes only when the empty-state view is in the opposite state. The flag is
     * stored regardless, so a view inflated later picks it up.
     */
    public void showEmptyState(boolean show) {

        if (null != emptyStateView) {

            if (show && emptyStateView.getVisibility() == View.GONE) {
                emptyStateView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
            else if (!show && emptyStateView.getVisibility() == View.VISIBLE) {
                emptyStateView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        this.showEmptyState = show;
    }

    /**
     * Delegates to the adapter directly, so it needs onCreate to have run.
     */
    public void filter(String text){
        mSectionedContactRecyclerAdapter.filter(text);
    }

    public void updateShowingSections() {
        // Delegates to the adapter, so it needs onCreate to have run.
        mSectionedContactRecyclerAdapter.updateShowingSections();
    }

    /**
     * Updates the filter string.
     *
     * But does not filter the displayed results
     *
     * @param newFilter
     */
    public void updateFilterString(String newFilter) {
        mSectionedContactRecyclerAdapter.updateFilterString(newFilter);
    }

    public void clearSection(int sectionType) {
        // Clears through the adapter only. The cached section and its cached contacts are left as
        // they are.
        mSectionedContactRecyclerAdapter.clearSection(sectionType);
    }

    public void clearAllSections() {
        // Clears through the adapter only. The cached sections list is not emptied.
        mSectionedContactRecyclerAdapter.clear();
    }

    /**
     * Checks the cached list only, which can include sections added before the adapter existed.
     */
    public boolean containSection(int sectionType) {
        boolean containsSection = false;
        for (SectionedContactRecyclerAdapter.Section section : sections) {
            if (section.type == sectionType) {
                containsSection = true;
                break;
            }
        }

        return containsSection;
    }

    /**
     * Drops the first cached section of this type, then removes it from the adapter if the adapter
     * exists.
     */
    public void removeSection(int sectionType) {
        // Remove it if it currently exists
        for (Iterator<SectionedContactRecyclerAdapter.Section> iter = sections.iterator(); iter.hasNext();) {
            SectionedContactRecyclerAdapter.Section section = iter.next();

            if (section.type == sectionType) {
                iter.remove();
                break;
            }
        }

        if(mSectionedContactRecyclerAdapter != null){
            mSectionedContactRecyclerAdapter.removeSection(sectionType); //RecyclerView already exists, so set it
        }
    }

    public void notifyDataSetChanged() {
        // Delegates the refresh to the adapter, so it needs onCreate to have run.
        mSectionedContactRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Needs onCreateView to have run, since the RecyclerView is created there.
     */
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        mRecyclerView.addOnScrollListener(listener);
    }

    /**
     * Attaches the shadow layout to the root view, after the RecyclerView and any empty-state view
     * already there.
     */
    protected void addShadow(LayoutInflater inflater){
        inflater.inflate(R.layout.shadow, mRootView);
    }

    /**
     * Recorded in the map so the adapter created in onCreate receives it, and forwarded at once
     * when the adapter already exists.
     */
    public void setSpecialViewHolderForSectionType(int sectionType, SectionedContactRecyclerAdapter.SpecialViewBuilder specialViewBuilder){
        this.sectionTypeToSpecialViewBuilderMap.put(sectionType, specialViewBuilder);
        if(mSectionedContactRecyclerAdapter != null){
            mSectionedContactRecyclerAdapter.setSpecialViewBuilderForSectionType(sectionType, specialViewBuilder);
        }
    }

    public ContactsStateManager getContactsStateManager() {
        return contactsStateManager;
    }

    public int getCountWithoutHeaders() {
        // Delegates to the adapter, so it needs onCreate to have run.
        return mSectionedContactRecyclerAdapter.getCountWithoutHeaders();
    }

    /**
     * Returns the cached list itself rather than a copy, so subclass edits change what addSection,
     * containSection and removeSection see.
     */
    protected List<SectionedContactRecyclerAdapter.Section> getSections() {
        return this.sections;
    }
}
