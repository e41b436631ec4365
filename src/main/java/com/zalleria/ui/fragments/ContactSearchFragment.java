/*
 * Debounces typed search text, matches it against locally stored contacts, groups and teams, and
 * also asks the server for matching users. onSearchTextChanged cancels any pending search and
 * posts the text to searchHandler 250 ms later. handleMessage then runs lookupUsers to fill the
 * local sections and filter to update the adapter's filter string. lookupGlobalSearchUsers answers
 * asynchronously, and each result is appended only while lastSearchText still equals the query it
 * was started for. setMainActivity must be called before show, adjustShowingSections or any
 * search, because the current tab and the query hint are read through mainActivity.
 */
package com.zalleria.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.xmpp.IQPacketCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;

public class ContactSearchFragment extends ContactListFragment implements Handler.Callback{

    /**
     * Latest text typed into the search box. addLookupContact compares server results against it
     * to drop replies for older queries, and hideIfNeeded resets it to empty.
     */
    protected  String lastSearchText="";
    private Handler searchHandler;
    /**
     * Address-book contacts that are not on the service. They are reloaded each time show makes
     * the overlay visible, and outside the chats tab they are matched by substring in lookupUsers.
     */
    private ArrayList<SimpleContactObj> nonZalleriaPhoneContacts;

    private MainActivity mainActivity;

    /**
     * Milliseconds between the last keystroke and the search that runs for it.
     */
    public static final int SEARCH_DELAY=250;
    private View rootContainer;

    private Location lastLocation;
    private int locationUpdateCount=0;
    private int usersCountToLookup=0;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ContactSearchFragment(){
        // Handler(Callback) binds to the looper of the thread that constructs the fragment and
        // routes every message to handleMessage.
        searchHandler =new Handler(this);
        nonZalleriaPhoneContacts=new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBehavior(BEHAVIOR_UNIVERSAL_SEARCH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootContainer= super.onCreateView(inflater,container, savedInstanceState);
        // Returning true consumes every touch on the root, so taps on empty parts of the overlay
        // do not reach the views underneath it.
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addShadow(inflater);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag on the results closes the keyboard and takes focus off the
                // search view, which leaves more room for the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    mainActivity.getSearchView().clearFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
        // Hides the overlay if the inflated root is visible, so it stays hidden until show is
        // called.
        hideIfNeeded();

        rootContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setEmptyStateLayoutID(R.layout.blankview);
        // The blank layout is shown as the empty state until there is text or there are rows to
        // display.
        showEmptyState(true);
        return rootContainer;
    }

    /**
     * When true, adjustShowingSections keeps only the global search and add-friends sections,
     * whatever tab is current. The setter reapplies the sections at once.
     */
    private boolean onlyNewUsersSearch;
    public void setOnlyNewUsersSearch(boolean onlyNewUsersSearch) {
        this.onlyNewUsersSearch = onlyNewUsersSearch;
        adjustShowingSections();
    }

    public void show() {
        // Acts only when the root is GONE, which is the state hideIfNeeded leaves it in. Calling
        // show again while the overlay is visible does nothing.
        if(rootContainer.getVisibility()==View.GONE) {
            adjustShowingSections();
            rootContainer.setVisibility(View.VISIBLE);
            mRecyclerView.scrollToPosition(0);
            nonZalleriaPhoneContacts=ContactsStateManager.getNonZalleriaPhoneContacts(mainActivity,null);

        }
    }

    /**
     * Picks the visible sections for one of three modes: anyone search, chats tab, or the other
     * tabs. For example, on the chats tab without anyone mode, only the global search, people and
     * groups sections stay visible.
     */
    public void adjustShowingSections() {
        if(onlyNewUsersSearch) {
            System.out.println("### SEARCH FOR ANYONE");
            setSearchQueryHint("Search for anyone");
            for (SectionedContactRecyclerAdapter.Section section : getSections()) {
                switch (section.type) {
                    case SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH:
                    case SectionedContactRecyclerAdapter.SECTION_ADD_FRIENDS:
                        section.setHideSection(false);
                        break;

                    default:
                        section.setHideSection(true);
                }
            }
            // In anyone mode the blank empty state is never shown, even before any text is
            // entered.
            showEmptyState(false);
        }
        else {
            if ( getCurrentTabPosition() == MainActivity.CHATS_TAB_INDEX) {
                System.out.println("### CHATS SEARCH");
                setSearchQueryHint("Chats search");
                for (SectionedContactRecyclerAdapter.Section section : getSections()) {
                    switch (section.type) {
                        case SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH:
                        case SectionedContactRecyclerAdapter.SECTION_PEOPLE:
                        case SectionedContactRecyclerAdapter.SECTION_GROUPS:
                            section.setHideSection(false);
                            break;

                        default:
                            section.setHideSection(true);
                    }
                }
            }
            else {
                setSearchQueryHint("Groups & Friends search");
                for (SectionedContactRecyclerAdapter.Section section : getSections()) {
                    switch (section.type) {
                        case SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH:
                        case SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS:
                        case SectionedContactRecyclerAdapter.SECTION_GROUPS:
                        case SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK:
                        case SectionedContactRecyclerAdapter.SECTION_NEARBY_AND_BUMPED_INTO:
                            section.setHideSection(false);
                            break;

                        default:
                            section.setHideSection(true);
                    }
                }
            }
        }
        // Applies the hidden flags set above to the list.
        updateShowingSections();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void hideIfNeeded(){
        if(searchIsVisible()) {
            // Clearing lastSearchText makes addLookupContact discard any server replies that are
            // still on their way for the old query.
            clearSection(SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH);
            lastSearchText = "";
            rootContainer.setVisibility(View.GONE);
        }
    }

    public boolean searchIsVisible(){
        return rootContainer!=null && rootContainer.getVisibility()==View.VISIBLE;
    }

    /**
     * Empty text clears every section and skips the server lookup. Any other text rebuilds the
     * local sections for the current tab, then starts the global lookup.
     */
    public void lookupUsers(String lookupText) {
        if (TextUtils.isEmpty(lookupText)) {
            clearAllSections();
        }
        else {
            if ( getCurrentTabPosition() == MainActivity.CHATS_TAB_INDEX) {
                List<ContactObj> chatsMatchingContacts = getContactsStateManager().loadContactsAndGroupsAndSuperGroupsWithMatchingNames(lookupText);
                ArrayList<SimpleContactObj> contactRows = new ArrayList<SimpleContactObj>();
                ArrayList<SimpleContactObj> groupRows = new ArrayList<SimpleContactObj>();
                ArrayList<ContactObj> tempSubscribedChannels = new ArrayList<>();
                for (ContactObj contact : chatsMatchingContacts) {
                    // Solo chats go to people. Teams are not listed themselves; their channels are
                    // loaded instead. Everything else goes to groups.
                    if (contact.isSoloChat()) {
                        contactRows.add(contact);
                    }
                    else if (contact.isTeam()) {
                        List<ContactObj> subChannels = getContactsStateManager().loadChannels(contact);
                        tempSubscribedChannels.addAll(subChannels);
                    }
                    else {
                        groupRows.add(contact);
                    }
                }

                // A channel can match by name and also belong to a matching team. The contains
                // check (which uses equals) keeps it from being listed twice.
                for (SimpleContactObj contact : tempSubscribedChannels) {
                    if (!groupRows.contains(contact)) {
                        groupRows.add(contact);
                    }
                }

                // The comparator is a shared static, so its match text must be set before these
                // sorts.
                ContactsStateManager.contactDisplayNameStringMatchComparator.setMatchText(lookupText);
                Collections.sort(contactRows, ContactsStateManager.contactDisplayNameStringMatchComparator);
                Collections.sort(groupRows, ContactsStateManager.contactDisplayNameStringMatchComparator);

                updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_PEOPLE, contactRows);
                updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_GROUPS, groupRows);
            }
            else {
                List<ContactObj> tabMatchingContacts = getContactsStateManager().loadContactsAndGroupsAndSuperGroupsWithMatchingNames(lookupText);
                ArrayList<SimpleContactObj> groupRows = new ArrayList<SimpleContactObj>();
                ArrayList<SimpleContactObj> superGroupRows = new ArrayList<SimpleContactObj>();
                ArrayList<SimpleContactObj> friendRows = new ArrayList<SimpleContactObj>();

                for (ContactObj contact : tabMatchingContacts) {
                    if (contact.isSoloChat()) {
                        // A solo chat counts as a friend if any one of these holds: membership
                        // status 2, a connection status other than "0", an existing chat, or a
                        // chat history status of "in" or "both". Solo chats that meet none of
                        // these are left out.
                        if (contact.getContactOrMembershipStatus() == 2 || !contact.getConnectionStatus().equals("0")||
                                contact.hasChat() ||"in".equals(contact.getChatHistoryStatus())|| "both".equals(contact.getChatHistoryStatus())) {
                            friendRows.add(contact);
                        }
                    }
                    else if (contact.isTeam()) {
                        superGroupRows.add(contact);
                    }
                    else {
                        groupRows.add(contact);
                    }
                }

                for(SimpleContactObj contactObj:nonZalleriaPhoneContacts) {
                    // Case-insensitive substring match. For example, "ann" matches "Joanna".
                    if(contactObj.getDisplayableName().toLowerCase().contains(lookupText.toLowerCase()))
                    friendRows.add(contactObj);
                }

                ContactsStateManager.contactDisplayNameStringMatchComparator.setMatchText(lookupText);
                Collections.sort(groupRows, ContactsStateManager.contactDisplayNameStringMatchComparator);
                Collections.sort(superGroupRows, ContactsStateManager.contactDisplayNameStringMatchComparator);
                Collections.sort(friendRows, ContactsStateManager.contactDisplayNameStringMatchComparator);

                updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_GROUPS, groupRows);
                updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS, superGroupRows);
                updateSectionWithSimpleContacts(SectionedContactRecyclerAdapter.SECTION_PEOPLE_AND_ADDRESS_BOOK, friendRows);
            }
            // The local sections are filled synchronously. Server results come later through the
            // callbacks.
            lookupGlobalSearchUsers(lookupText);
        }
        notifyDataSetChanged();
    }

    public void lookupGlobalSearchUsers(final String lookupStr) {
            Log.d(TAG, "START LOOKUP");
        if (!TextUtils.isEmpty(lookupStr)) {
            // The lowercased text is both the server query and the key that addLookupContact
            // compares with lastSearchText.
            final String str=lookupStr.toLowerCase();
        addXMPPAction(new XMPPActions.LookupGlobalSearchUsersAction(str, new IQPacketCallback() {
                @Override
                public void onReceive(Packet packet) {
                        Log.d(TAG,"SERVER RESPONSE LOOKUP");
                    List<String> users = new ArrayList<>();
                    try {
                        XPacket result = (XPacket) packet;
                        String strResult = result.getBody();
                        // Each pass takes the text between the first "jid='" and the quote after
                        // it, then cuts the string at that quote so the next pass finds the
                        // following jid. For example, a body of <i jid='a'/><i jid='b'/> yields a,
                        // then b. An exception stops parsing but keeps the jids already found.
                        while (strResult.contains("jid=")) {
                            String prefix = "jid='";
                            int startIndex = strResult.indexOf(prefix) + prefix.length();
                            int endIndex = strResult.indexOf("'", startIndex);
                            String jid = strResult.substring(startIndex, endIndex);
                            users.add(jid);
                            strResult = strResult.substring(endIndex);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (users.size() != 0) {
                        for (final String jid : users) {
                            // Known contacts are added at once. Unknown ones trigger a vCard
                            // request, and the contact is looked up again in that reply and added
                            // only if it now exists.
                            final ContactObj contact = lookupContact(jid);
                            if (contact == null) {
                                Log.d(TAG,"SERVER 1 USER REQUEST LOOKUP: "+jid);
                                addXMPPAction(new XMPPActions.LookUpVCardAction(jid, null, new IQPacketCallback() {
                                    @Override
                                    public void onReceive(Packet packet) {
                                        Log.d(TAG,"SERVER 1 USER RESPONSE LOOKUP: "+jid);
                                        ContactObj contact = lookupContact(jid);
                                        if (contact!=null) {
                                            addLookupContact(contact,str);
                                        }
                                    }
                                }));
                            } else {
                                addLookupContact(contact,str);
                            }
                        }
                    }

                }
            }
        ));
        }
    }

    /**
     * Posts to the view's thread so the adapter is changed on the UI thread. The contact is
     * appended only if lastSearchText still equals searchStr exactly at run time.
     */
    private void addLookupContact(final ContactObj contact,final String searchStr) {
            rootContainer.post(new Runnable() {
                @Override
                public void run() {
                    if(lastSearchText.equals(searchStr)) {
                        mSectionedContactRecyclerAdapter.addContactToSectionEnd(SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH, contact);
                        mSectionedContactRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            });

    }

    /**
     * Returns null when there is no state manager or nothing matches the id or public token.
     */
    private ContactObj lookupContact(String id){
        ContactObj contact = null;
        if (getContactsStateManager() != null) {
            contact = getContactsStateManager().getContactByJIDOrPublicToken(id);
        }
        return contact;
    }


    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj holds the text queued by startDelayedSearch. Returning true marks the message as
        // handled.
        String text = String.valueOf(msg.obj);
        lookupUsers(text);
        filter(text);
        return true;
    }

    private void startDelayedSearch(String str){
        // Clears old server results right away, so they do not stay on screen during the delay.
        clearSection(SectionedContactRecyclerAdapter.SECTION_GLOBAL_SEARCH);
        Message msg = Message.obtain();
        msg.obj = str;
        searchHandler.sendMessageDelayed(msg, SEARCH_DELAY);
    }

    private void cancelDelayedSearch() {
        // Removes queued messages with what 0. That is the default value for messages from
        // Message.obtain, which startDelayedSearch posts.
        searchHandler.removeMessages(0);
    }



    @Override
    public void onSearchTextChanged(String undelimitedString) {
        // Cancelling first means only the text from the last keystroke within the delay is
        // searched. Updating lastSearchText makes pending server replies for earlier text get
        // dropped.
        cancelDelayedSearch();
        startDelayedSearch(undelimitedString);
        lastSearchText = undelimitedString;
    }

    @Override
    public void filter(String str){
        // The empty state shows only when the text is empty and the list has no rows other than
        // headers.
        if(TextUtils.isEmpty(str) && getCountWithoutHeaders()==0) {
            showEmptyState(true);
        }
        else {
            showEmptyState(false);
        }
        super.updateFilterString(str);
        super.updateShowingSections();
    }

    private int getCurrentTabPosition() {
        return mainActivity.getCurrentTabPosition();
    }

    private void setSearchQueryHint(String hint) {
        mainActivity.setSearchQueryHint(hint);
    }

}
