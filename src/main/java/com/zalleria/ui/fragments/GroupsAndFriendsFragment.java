package com.zalleria.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalleria.R;
import com.zalleria.dal.ChannelObj;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.TeamObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.CreateTeamActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MyGroupsActivity;
import com.zalleria.ui.activities.TeamsExplainerActivity;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Groups and friends list. The host adds the sections; this fragment fills the "Super Groups"
 * section (type 12) with the super groups I belong to, hides the first-super-group intro (type 10)
 * once there is one, and creates super groups. The super groups are a static cache that the state
 * managers and the drawer keep current through the static methods.
 */
public class GroupsAndFriendsFragment extends ContactListFragment {

    /**
     * Request codes of the screens started from here. The host activity passes their results to
     * this fragment.
     */
    private static final int CREATE_TEAM_RESULT = 1001;
    /**
     * Both codes are started through activity.startActivityForResult, and the switch in
     * onActivityResult tells the two results apart by them.
     */
    private static final int TEAMS_EXPLAINER_RESULT = 1002;

    private static final int SECTION_FIRST_TEAM_VIEW = SectionedContactRecyclerAdapter.SECTION_FIRST_TEAM_VIEW;
    private static final int SECTION_SUPER_GROUPS = SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS;

    /**
     * Null until loaded from the database. Guarded by the class lock; written from the XMPP
     * threads.
     */
    private static List<ContactObj> cachedTeams = null;
    /**
     * The set is replaced, never edited in place, so a set returned earlier by getUnopenedTeamJIDs
     * does not change under its caller when it is read again.
     */
    private static Set<String> unopenedTeamJIDs = new HashSet<>();
    /**
     * Starts true so that the first refreshTeams reads the preferences even though the set starts
     * empty.
     */
    private static boolean unopenedTeamJIDsChanged = true;

    /**
     * The instance that triggerUpdate reaches from the static methods. A newer fragment overwrites
     * it in onCreate.
     */
    private static GroupsAndFriendsFragment liveFragment;

    private TeamsHelper teamsHelper;

    public GroupsAndFriendsFragment() {
        setBehavior(BEHAVIOR_GROUPS_AND_FRIENDS);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseProximityActionBarActivity; any other host fails with a
        // ClassCastException here.
        teamsHelper = new TeamsHelper((BaseProximityActionBarActivity) getActivity());
        setUIUpdater(new UIUpdater(new Runnable() {
            @Override
            public void run() {
                refreshTeams();
            }
        }));
        synchronized (GroupsAndFriendsFragment.class) {
            liveFragment = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (GroupsAndFriendsFragment.class) {
            // Clears the field only if it still points here, so an older fragment destroyed after
            // a newer one was created keeps the newer one registered.
            if (liveFragment == this) {
                liveFragment = null;
            }
        }
    }

    /**
     * JIDs of the super groups not opened yet (they show "new"). Read from the preferences on the
     * list's next update after a change.
     */
    public static synchronized Set<String> getUnopenedTeamJIDs() {
        // Returns the shared set itself, not a copy.
        return unopenedTeamJIDs;
    }

    /**
     * The super groups or their unopened state changed in the database: both are read again on the
     * next update.
     */
    public static void setRefreshTeamsContentChanged() {
        synchronized (GroupsAndFriendsFragment.class) {
            // Setting null rather than clearing the list makes refreshTeams load it again from the
            // database, and the static mutators skip their edits until then.
            cachedTeams = null;
            unopenedTeamJIDsChanged = true;
        }
        refreshLiveFragment();
    }

    public static void addOrUpdateCachedTeam(ContactObj team) {
        if (team == null) {
            return;
        }
        synchronized (GroupsAndFriendsFragment.class) {
            // While the cache is unloaded the edit is skipped; the next refreshTeams builds the
            // list from loadTeams instead.
            if (cachedTeams != null) {
                int index = indexOfCachedTeam(team);
                if (index != -1) {
                    cachedTeams.set(index, team);
                } else {
                    cachedTeams.add(team);
                }
                // Re-sorts after each insert or replace so the list keeps the display-name order
                // refreshTeams set up.
                Collections.sort(cachedTeams, ContactsStateManager.contactDisplayNameComparator);
            }
            // Set even while the cache is null, so the unopened marks are read from the
            // preferences again on the next refresh.
            unopenedTeamJIDsChanged = true;
        }
        refreshLiveFragment();
    }

    public static void removeCachedTeam(ContactObj team) {
        if (team == null) {
            return;
        }
        synchronized (GroupsAndFriendsFragment.class) {
            if (cachedTeams != null) {
                int index = indexOfCachedTeam(team);
                if (index != -1) {
                    cachedTeams.remove(index);
                }
            }
        }
        refreshLiveFragment();
    }

    /**
     * Copies the unread count and the dot badge of the given team object into the cached one.
     */
    public static void updateUnreadCountForCachedTeam(ContactObj team) {
        if (team == null) {
            return;
        }
        synchronized (GroupsAndFriendsFragment.class) {
            if (cachedTeams != null) {
                int index = indexOfCachedTeam(team);
                if (index != -1) {
                    ContactObj cachedTeam = cachedTeams.get(index);
                    // When the cached entry is the same object its fields are already current, and
                    // only the redraw is needed.
                    if (cachedTeam != team) {
                        cachedTeam.setUnreadCount(team.getUnreadCount());
                        cachedTeam.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids;
                    }
                }
            }
        }
        refreshLiveFragment();
    }

    /**
     * Call with the class lock held and the cache loaded.
     */
    private static int indexOfCachedTeam(ContactObj team) {
        for (int i = 0; i < cachedTeams.size(); i++) {
            ContactObj cachedTeam = cachedTeams.get(i);
            // Matches by identity or equal JID; a team whose JID is null matches only itself.
            if (cachedTeam == team || (team.getJid() != null && team.getJid().equals(cachedTeam.getJid()))) {
                return i;
            }
        }
        return -1;
    }

    private static void refreshLiveFragment() {
        GroupsAndFriendsFragment fragment;
        // The reference is copied under the lock and triggerUpdate runs outside it, so UI
        // scheduling never holds the lock the XMPP threads also take.
        synchronized (GroupsAndFriendsFragment.class) {
            fragment = liveFragment;
        }
        if (fragment != null) {
            fragment.triggerUpdate();
        }
    }

    /**
     * Fills the super groups section, if the host added one, and shows the first-super-group intro
     * only while there is none.
     */
    private void refreshTeams() {
        // While detached or before the view exists nothing is loaded; a later update fills the
        // list.
        if (!isAdded() || mRootView == null) {
            return;
        }
        List<ContactObj> teams;
        synchronized (GroupsAndFriendsFragment.class) {
            if (cachedTeams == null) {
                // Loading inside the lock keeps two refreshes from both loading. The returned list
                // is sorted in place and later edited, so it must be mutable.
                cachedTeams = getContactsStateManager().loadTeams();
                Collections.sort(cachedTeams, ContactsStateManager.contactDisplayNameComparator);
            }
            if (unopenedTeamJIDsChanged) {
                unopenedTeamJIDs = ProximityPreferenceUtils.getUnopenedTeamJIDs(getActivity());
                unopenedTeamJIDsChanged = false;
            }
            // The adapter gets a snapshot, so edits from other threads after this point do not
            // change the rows it is showing.
            teams = new ArrayList<>(cachedTeams);
        }

        if (containSection(SECTION_SUPER_GROUPS)) {
            updateSectionWithContacts(SECTION_SUPER_GROUPS, teams);
        }
        SectionedContactRecyclerAdapter.Section firstTeamSection = getSection(SECTION_FIRST_TEAM_VIEW);
        if (firstTeamSection != null) {
            // With one super group, isEmpty() is false and the intro is hidden; with none it is
            // shown.
            firstTeamSection.setHideSection(!teams.isEmpty());
        }
        updateShowingSections();
    }

    /**
     * The explainer comes first, once; creating continues when it returns.
     */
    public void startCreatingTeamActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Until the explainer has been viewed, its request code makes onActivityResult open the
        // create screen when it returns.
        if (!isTeamExplainerViewed()) {
            activity.startActivityForResult(new Intent(activity, TeamsExplainerActivity.class), TEAMS_EXPLAINER_RESULT);
        } else {
            activity.startActivityForResult(new Intent(activity, CreateTeamActivity.class), CREATE_TEAM_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results that arrive after the fragment left its activity, start
        // nothing and create nothing.
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }
        switch (requestCode) {
            case TEAMS_EXPLAINER_RESULT:
                getActivity().startActivityForResult(new Intent(getActivity(), CreateTeamActivity.class), CREATE_TEAM_RESULT);
                break;
            case CREATE_TEAM_RESULT:
                // A create result without data creates nothing.
                if (data != null) {
                    createTeam(data.getStringExtra(CreateTeamActivity.NAME_EXTRA),
                            data.getStringExtra(CreateTeamActivity.COLOR_EXTRA),
                            data.getStringExtra(CreateTeamActivity.DESCRIPTION_EXTRA),
                            data.getIntegerArrayListExtra(CreateTeamActivity.CONTACT_IDS_EXTRA));
                }
                break;
        }
    }

    /**
     * Sends the new super group to the server. On success the super group and its subgroups are
     * stored and its drawer opens.
     */
    private void createTeam(final String name, final String color, final String description, ArrayList<Integer> memberIds) {
        // The JID is made here, before the request, and serves as the fallback when the reply
        // carries none.
        final String teamJID = ContactsStateManager.generateGroupJID();
        final ContactsStateManager contactsStateManager = getContactsStateManager();
        // A null id list means no invitees rather than a load with null ids.
        List<ContactObj> invitees = memberIds == null ? new ArrayList<ContactObj>() : contactsStateManager.loadContacts(memberIds);
        final BaseProximityActionBarActivity activity = (BaseProximityActionBarActivity) getActivity();

        // The dialog is stopped only inside the packet callback's UI runnable, so it stays up
        // until a reply packet arrives.
        teamsHelper.showProgressDialog(getString(R.string.creating_supergroup));
        addXMPPAction(new XMPPActions.CreateSuperGroupAction(teamJID, name, color, description, invitees, new IQPacketCallback() {
            @Override
            public void onReceive(final Packet packet) {
                // Failure is either an error element on the packet or an IQ of type error.
                final boolean failed = packet.getError() != null || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error);
                ContactObj team = null;
                if (!failed) {
                    TeamObj teamObj = ParseHelper.getTeam(packet);
                    // The server's JID wins; writing it back into teamObj gives processSubgroups
                    // the same JID that is stored.
                    String jid = teamObj.teamJID != null ? teamObj.teamJID : teamJID;
                    teamObj.teamJID = jid;
                    team = contactsStateManager.getContactByJIDOrPublicToken(jid);
                    // An existing contact with this JID is reused; otherwise a bare team is
                    // written with the channel JIDs from the reply.
                    if (team == null) {
                        // The array follows channelsList in order; a reply with three channels
                        // gives an array of three JIDs.
                        String[] channelJIDs = new String[teamObj.channelsList.size()];
                        int i = 0;
                        for (ChannelObj channel : teamObj.channelsList) {
                            channelJIDs[i++] = channel.getJid();
                        }
                        team = contactsStateManager.writeBareTeam(jid, name, color, description, channelJIDs, true, true);
                    }
                    teamsHelper.processSubgroups(teamObj);
                    // Runs on the callback thread; the class lock inside makes this safe to call
                    // here, and it schedules the list redraw.
                    addOrUpdateCachedTeam(team);
                }

                final ContactObj createdTeam = team;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        teamsHelper.stopProgressDialog();
                        // The dialog is stopped before the finishing check so it is dismissed even
                        // when the activity is going away.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // On success the drawer opens only for a MainActivity or MyGroupsActivity
                        // host; other hosts see just the updated list.
                        if (failed) {
                            AndroidUtil.showErrorMessage(activity, activity.getString(R.string.cant_create_a_super_group, name));
                        } else if (activity instanceof MainActivity) {
                            ((MainActivity) activity).openDrawerForSuperGroup(createdTeam);
                        } else if (activity instanceof MyGroupsActivity) {
                            ((MyGroupsActivity) activity).openDrawerForSuperGroup(createdTeam);
                        }
                    }
                });
            }
        }));
        // Tracked when the request is queued, whatever the server later answers.
        AnalyticsUtils.trackTeamCreateAction(color, name, description, invitees);
    }

    @Override
    public String getScreenName() {
        return "Groups And Friends View";
    }
}
