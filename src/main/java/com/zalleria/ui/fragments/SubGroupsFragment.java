/*
 * Drives a side-drawer panel for one chat. For a group or super group it shows a header with an
 * editable name, a member count, and rows for the subgroups the user can join, mute or create. For
 * a solo chat it shows a prompt to create a group with that contact. The host sets contact, team
 * and drawerLayout. onCreateView resolves the team from the contact's teamIDs and builds the views
 * through initUI, which reuses existing row views each time it runs. Server replies and
 * context-menu actions call refresh, which reloads contact and team on the UI thread and calls
 * initUI again. While the right drawer is visible but not fully open, rebuilds are deferred
 * through waitingForRefresh and replayed by onDrawerOpened, which also fetches the team's data.
 * Subgroup creation is a chain of activity results that pass the chosen name and visibility from
 * step to step through fields.
 */
package com.zalleria.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.BodyObj;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.TeamObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatInfoActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ContactSelectionActivity;
import com.zalleria.ui.activities.CreateChannelActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MyGroupsActivity;
import com.zalleria.ui.activities.UsersListActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;

/**
 * contact is the chat this drawer belongs to and team is its super group. isSuperGroup is just
 * team != null, and that test picks the colors, the header hint, the cursor, and which object the
 * rename and settings act on.
 */
public class SubGroupsFragment extends BaseProximityFragment {
    private EditText groupHeaderName;
    private LinearLayout groupHeaderRoot;
    /**
     * The name and visibility returned by CreateChannelActivity. handleCreateChannel stores them
     * here, and handleCreateChannelMultipleContactsSelection reads them when the later
     * contact-selection result arrives.
     */
    private String lastChannelName;
    private boolean lastIsPublic;
    private ScrollView groupChatUIRoot;
    private LinearLayout groupItemsRoot;
    private LinearLayout unjoinedGroupItemsRoot;
    private LinearLayout root;
    /**
     * Built in the constructor and attached only to the solo-chat create button in initSoloChatUI.
     */
    View.OnClickListener createGroupClickListener;
    private int groupHeaderColor;
    private int groupMainColor;
    private int teamNameColor;
    private int groupHeaderDarkColor;
    private int teamNameHintColor;
    private int membersTextColor;
    private ImageView groupSettings;
    private LinearLayout soloUIRoot;
    private BaseProximityActionBarActivity activity;
    private TextView countTextView;
    /**
     * The group whose row last opened a context menu; onContextItemSelected acts on it.
     */
    private ContactObj contextMenuObject;
    private DrawerLayout drawerLayout;
    private FrameLayout addPeopleToGroupButton;
    private ContactObj contact;
    private ContactObj team;
    /**
     * haveCreatedSubgroup and haveTappedSuperGroupSettings only gate one-time preference writes.
     * Both start false in each new fragment instance.
     */
    private boolean haveCreatedSubgroup;
    private boolean haveTappedSuperGroupSettings;
    /**
     * The team's subgroups as last loaded by initTeamItems; refreshUIForNewSuperGroup counts
     * badged entries from this list.
     */
    private List<ContactObj> groupsList = new ArrayList<ContactObj>();
    /**
     * Created lazily with the activity by getBaseActivity or getTeamsHelper. It can still be null
     * before either has run, which is why markAsOpened checks it.
     */
    private TeamsHelper teamsHelper;
    private int numberBadgedSubgroupsCount = 0;
    /**
     * Set when a rebuild arrives while the right drawer is visible but not fully open.
     * onDrawerOpened clears it and refreshes; isWaitingForRefresh exposes it to the host.
     */
    private boolean waitingForRefresh;
    private FrameLayout createNewSubgroupButton;
    private View joinedUnjoinedSubgroupsSeparator;
    /**
     * Kept so that onDestroyView can detach this exact listener from the root's view tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Kept apart from the request codes 1201 and 1202 used for channel creation.
     */
    public static final int ADD_MEMBERS_TO_GROUP = 2001;
    /**
     * A gap at the bottom of the window larger than this many pixels is taken as an open soft
     * keyboard.
     */
    public static final int MIN_KEYBOARD_HEIGHT = 200;

    /**
     * The create-group listener is built here so it exists before any view is built. The two JIDs
     * it remembers last as long as this fragment instance.
     */
    public SubGroupsFragment() {
        createGroupClickListener = new View.OnClickListener() {
            // lastContactCreatedGroupForJID is the chat a group was last requested from, and
            // lastAttemptedCreatedGroupJID is the JID generated for that request. Both start null.
            String lastContactCreatedGroupForJID = null;
            String lastAttemptedCreatedGroupJID = null;

            @Override
            public void onClick(View v) {
                if (contact != null) {
                    // A request is sent at once on the first tap, or when the chat has changed
                    // since the last request. Example: after a request from chat A, another tap in
                    // chat A shows the confirm dialog, while a tap after switching to chat B sends
                    // straight away.
                    if (lastAttemptedCreatedGroupJID == null || lastContactCreatedGroupForJID == null || !lastContactCreatedGroupForJID.equals(contact.getJid())) {
                        sendCreateGroupToServer();
                    } else {
                        String s;
                        // Whether the generated JID now resolves to a local contact sets the
                        // dialog title. Found means the group already exists; not found means the
                        // earlier request has not shown up yet.
                        ContactObj contactByJIDOrPublicToken = getContactsStateManager().getContactByJIDOrPublicToken(lastAttemptedCreatedGroupJID);
                        if (contactByJIDOrPublicToken != null) {
                            s = getString(R.string.group_already_created);
                        } else {
                            s = getString(R.string.already_trying_to_create_group);
                        }

                        new AlertDialog.Builder(getContext())
                                .setTitle(s)
                                .setMessage(R.string.create_another_group)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendCreateGroupToServer();
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                }
            }

            private void sendCreateGroupToServer() {
                // A fresh JID is generated for each request and recorded before sending, so the
                // next tap can detect a repeat.
                lastAttemptedCreatedGroupJID = ContactsStateManager.generateGroupJID();
                lastContactCreatedGroupForJID = contact.getJid();

                // The new group's id list starts with only the solo contact's id.
                ArrayList<Integer> contactIds = new ArrayList<Integer>();
                contactIds.add(contact.getId());

                // Queued as an XMPP action together with the activity; nothing in this listener
                // waits for its result.
                addXMPPAction(new XMPPActions.CreateGroupAction(lastAttemptedCreatedGroupJID, contactIds, activity));
                AnalyticsUtils.track("Create Group Tapped", "button", "Right Bar Button");
            }
        };
    }


    /**
     * onCreateView reads contact. setContact and setTeam do not rebuild the UI on their own, so a
     * change shows only after refresh or refreshUIForNewSuperGroup.
     */
    public void setContact(ContactObj contact) {
        this.contact = contact;
    }

    public void setTeam(ContactObj team) {
        this.team = team;
    }

    /**
     * initUI and the load callbacks use the drawer without a null check, so it must be set before
     * they run. closeDrawer does check for null.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the contact id survives recreation. The contact is looked up again here, and team
        // is then derived again below from its teamIDs.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CONTACT_ID")) {
                int contactId = savedInstanceState.getInt("CONTACT_ID");
                contact = getBaseActivity().getContactsStateManager().getContactByID(contactId);
            }
        }

        root = (LinearLayout) inflater.inflate(R.layout.subgroups, container, false);

        groupHeaderName = (EditText) root.findViewById(R.id.group_header_name);
        groupHeaderRoot = (LinearLayout) root.findViewById(R.id.group_header_root);

        groupSettings = (ImageView) root.findViewById(R.id.group_header_settings);
        countTextView = (TextView) root.findViewById(R.id.group_header_members_count);
        soloUIRoot = (LinearLayout) root.findViewById(R.id.solo_add_user_root);
        groupChatUIRoot = (ScrollView) root.findViewById(R.id.group_chat_ui_root);
        groupItemsRoot = (LinearLayout) root.findViewById(R.id.group_items_root);

        createNewSubgroupButton = (FrameLayout) root.findViewById(R.id.create_new_subgroup);

        addPeopleToGroupButton = (FrameLayout) root.findViewById(R.id.add_people_to_group_button);
        // Opens the picker with the current roster ids passed under "excluded". The picker's
        // result comes back as ADD_MEMBERS_TO_GROUP, and contact must be set when the button is
        // tapped.
        addPeopleToGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ContactSelectionActivity.class);
                i.putExtra("contactid", contact.getId());
                i.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_TO_GROUP);
                i.putIntegerArrayListExtra("excluded", getCurrentContactIDs());
                startActivityForResult(i, ADD_MEMBERS_TO_GROUP);
            }
        });

        joinedUnjoinedSubgroupsSeparator = root.findViewById(R.id.joined_unjoined_subgroups_separator);
        unjoinedGroupItemsRoot = (LinearLayout) root.findViewById(R.id.unjoined_group_items_root);

        // Without a contact nothing is built here; refreshUIForNewSuperGroup or refresh can build
        // the views later.
        if (contact != null) {
            if (contact.teamIDs != null) {
                // this is a subgroup in a team
                team = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(contact.teamIDs);
            }

            initColors();
            initUI();
        }

        // Installed whether or not a contact exists, so the header cursor follows the keyboard in
        // every case.
        initKeyboardHideShowHandling(root);

        return root;
    }

    /**
     * Watches every layout pass, infers whether the soft keyboard is open from the visible window
     * frame, and shows the header cursor only while it is.
     */
    private void initKeyboardHideShowHandling(final ViewGroup root) {
        if (root != null) {
            root.getViewTreeObserver().addOnGlobalLayoutListener
                    (
                            keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                private boolean isKeyBoardVisible;

                                @Override
                                public void onGlobalLayout() {
                                    Rect r = new Rect();
                                    root.getWindowVisibleDisplayFrame(r);
                                    // The full height of the root view; the bottom of the visible
                                    // frame and the button bar are subtracted from it below.
                                    int screenHeight = root.getRootView().getHeight();

                                    // r.bottom is the position above soft keypad or device button.
                                    // if keypad is shown, the r.bottom is smaller than that before.
                                    int keypadHeight = 0;
                                    int softwareButtonsBarHeight = 0;

                                    final DisplayMetrics metrics = new DisplayMetrics();
                                    final Display display = getBaseActivity().getWindowManager().getDefaultDisplay();
                                    display.getMetrics(metrics);
                                    // heightPixels from getMetrics excludes the navigation bar, so
                                    // its difference to the real height below is the height of the
                                    // software button bar.
                                    final int usableHeight = metrics.heightPixels;

                                    // API 17 and later offer getRealMetrics. Older releases are
                                    // probed for getRawHeight by reflection, and any failure
                                    // leaves the bar height at 0.
                                    if (Build.VERSION.SDK_INT >= 17) {
                                        display.getRealMetrics(metrics);
                                        final int realHeight = metrics.heightPixels;
                                        if (realHeight > usableHeight)
                                            softwareButtonsBarHeight = realHeight - usableHeight;
                                    } else {
                                        try {
                                            Method mGetRawH = Display.class.getMethod("getRawHeight");
                                            int realHeight = (Integer) mGetRawH.invoke(display);
                                            if (realHeight > usableHeight)
                                                softwareButtonsBarHeight = realHeight - usableHeight;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Example: real height 1920 and usable height 1794 give a 126
                                    // px bar. With a root height of 1920 and r.bottom 1794, the
                                    // keypad is 1920 - 1794 - 126 = 0, so closed. With r.bottom
                                    // 1000 it is 794, above 200, so open.
                                    keypadHeight = screenHeight - r.bottom - softwareButtonsBarHeight;

                                    if (keypadHeight > MIN_KEYBOARD_HEIGHT) { // if more than 200, means keyboard is open
                                        isKeyBoardVisible = true;
                                        // setCursorVisible also moves the selection to the end of
                                        // the header text on every layout pass.
                                        setCursorVisible(true);
                                    } else {
                                        isKeyBoardVisible = false;
                                        setCursorVisible(false);
                                    }
                                }
                            }
                    );
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener so it stops firing for the destroyed view. Resetting the field to
        // null means a second call does nothing.
        if (root != null && keyboardLayoutListener != null) {
            root.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (contact != null) {
            // Only the id is saved; onCreateView reads it back under the same key.
            outState.putInt("CONTACT_ID", contact.getId());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Checked because teamsHelper exists only once getBaseActivity or getTeamsHelper has run.
     */
    public void markAsOpened(ContactObj selectedContact) {
        if (selectedContact != null && teamsHelper != null) {
            teamsHelper.markAsOpened(selectedContact);
        }
    }

    /**
     * Switches the panel to the super group with this JID and rebuilds it. Then it brings the
     * unopened-team set and the team's unread count in line with its subgroups.
     */
    public void refreshUIForNewSuperGroup(String superGroupJID) {
        team = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(superGroupJID);
        // Runs before the badge count so that initTeamItems, on the group-chat path, has reloaded
        // groupsList for this team.
        initUI();

        if (team != null) {
            Set<String> unopenedTeamJIDs = ProximityPreferenceUtils.getUnopenedTeamJIDs(getBaseActivity());
            // Set.remove returns true only when the JID was listed, so the preference and the
            // teams list are touched only on the team's first open.
            if (unopenedTeamJIDs.remove(team.getJid())) {
                ProximityPreferenceUtils.setUnopenedTeamJIDs(getBaseActivity(), unopenedTeamJIDs);
                GroupsAndFriendsFragment.setRefreshTeamsContentChanged();
                waitingForRefresh = true;
            }

            // Counts subgroups that have unread messages and also a badge marker. Example: of 4
            // subgroups, 3 are unread but only 2 carry the marker, so the count is 2.
            numberBadgedSubgroupsCount = 0;
            for (ContactObj subgroup : groupsList) {
                if (subgroup.getUnreadCount() > 0 && subgroup.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                    numberBadgedSubgroupsCount++;
                }
            }

            // The team's unread count is overwritten only when it differs from that count. The
            // team is then saved, pushed into the teams cache, and flagged for a list refresh.
            if (team.getUnreadCount() != numberBadgedSubgroupsCount) {
                team.setUnreadCount(numberBadgedSubgroupsCount);
                getContactsStateManager().save(team);
                GroupsAndFriendsFragment.addOrUpdateCachedTeam(team);

                GroupsAndFriendsFragment.setRefreshTeamsContentChanged();
                waitingForRefresh = true;
            }
        }
    }

    /**
     * Sends two independent requests, one for the team's members and one for its subgroups. Either
     * reply may arrive first, and each triggers its own rebuild.
     */
    protected void loadDataFromServer(final String teamJID) {
        addXMPPAction(new XMPPActions.FetchSuperGroupMembersAction(teamJID, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                // Only non-error XPacket replies are parsed; errors and other packet types are
                // dropped without notice.
                if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error) && packet instanceof XPacket) {
                    XPacket response = (XPacket) packet;
                    String body = response.getBody();

                    // Cuts from the first <members> to the end of the last </members>, tags
                    // included. Example: the body <r><members><m/></members></r> yields
                    // <members><m/></members>. If either tag is missing, nothing happens.
                    int membersStartIndex = body.indexOf("<members>");
                    int membersEndIndex = body.lastIndexOf("</members>");
                    if (membersStartIndex != -1 && membersEndIndex != -1) {
                        String substring = body.substring(membersStartIndex, membersEndIndex + "</members>".length());
                        List<BodyObj> teamMembers = ParseHelper.getTeamMembers(substring);
                        getContactsStateManager().updateTeamRoster(teamMembers, teamJID);

                        // While the right drawer is sliding (visible but not fully open), the
                        // rebuild waits for onDrawerOpened; otherwise refresh posts it to the UI
                        // thread.
                        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                            waitingForRefresh = true;
                        } else {
                            refresh();
                        }
                    }
                }
            }
        }));

        addXMPPAction(new XMPPActions.FetchSubgroupsAction(teamJID, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                // Unlike the member reply, any non-error packet is accepted here and handed to
                // ParseHelper.getTeam.
                if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                    TeamObj team = ParseHelper.getTeam(packet);
                    // Uses the teamsHelper field directly, so getBaseActivity or getTeamsHelper
                    // must have created it before the reply arrives.
                    teamsHelper.processSubgroups(team);

                    if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                        waitingForRefresh = true;
                    } else {
                        refresh();
                    }
                }
            }
        }));
    }

    public boolean isWaitingForRefresh() {
        return waitingForRefresh;
    }

    /**
     * Super groups take their palette from the team's color, with a darker shade behind the name
     * field and light text. Plain groups use fixed colors with dark text. This must run after team
     * is settled, because isSuperGroup reads it.
     */
    private void initColors() {
        groupMainColor = isSuperGroup() ? team.getResolvedColor(getResources()) : Color.parseColor("#1194F6");
        groupHeaderColor = isSuperGroup() ? groupMainColor : Color.parseColor("#DDE2E7");
        groupHeaderDarkColor = isSuperGroup() ? AndroidUtil.calcStatusBarColor(groupMainColor) : Color.parseColor("#A6FFFFFF");
        teamNameColor = isSuperGroup() ? Color.parseColor("#FFFFFF") : Color.parseColor("#A6000000");
        teamNameHintColor = isSuperGroup() ? Color.parseColor("#AAFFFFFF") : Color.parseColor("#4C000000");
        membersTextColor = isSuperGroup() ? Color.WHITE : Color.BLACK;
    }

    /**
     * Rebuilds every view for the current contact and team. It can run repeatedly because rows are
     * reused and trimmed instead of piling up.
     */
    private void initUI() {
        initColors();

        // A solo chat gets the create-a-group prompt. Every other case, including a null contact
        // with a team, gets the group header and list.
        if (contact != null && contact.isSoloChat()) {
            initSoloChatUI();
        } else {
            initGroupChatUI();
        }

        if (team != null) {
            // Showing the panel clears the team's badge marker once: the team is saved, the cached
            // team is updated, and the team's new-dot id is removed from preferences.
            if (team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = null;
                getContactsStateManager().save(team);
                GroupsAndFriendsFragment.updateUnreadCountForCachedTeam(team);

                // Only MainActivity gets an immediate triggerUpdate, and a drawer that is
                // mid-slide defers it through waitingForRefresh.
                if (getBaseActivity() instanceof MainActivity) {
                    if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                        waitingForRefresh = true;
                    } else {
                        getBaseActivity().triggerUpdate();
                    }
                }

                ProximityPreferenceUtils.removeNewDotBadgeTeamId(getBaseActivity(), team.getJid());
            }
        }
    }

    /**
     * Shows a read-only header with the contact's name and an illustrated button that starts
     * creating a group with this contact.
     */
    private void initSoloChatUI() {
        groupHeaderRoot.setBackgroundColor(groupHeaderColor);
        // Focus, background, input type and key listener are all cleared, so the EditText shows
        // the name as plain text that cannot be edited.
        groupHeaderName.setFocusable(false);
        groupHeaderName.setBackgroundDrawable(null);
        groupHeaderName.setTextColor(Color.parseColor("#999ca0"));
        groupHeaderName.setText(contact.getDisplayableName());
        groupHeaderName.setInputType(InputType.TYPE_NULL);
        groupHeaderName.setKeyListener(null);

        groupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupInfo();
                AnalyticsUtils.track("Subgroup Settings Pressed");
            }
        });
        groupSettings.setColorFilter(Color.parseColor("#4C000000"));

        countTextView.setVisibility(View.GONE);

        // The image is 5/8 of the screen wide and keeps the drawable's aspect ratio. Example: a
        // 1080 px screen gives 675; a drawable measured at 400 x 300 gets 675 * 300 / 400 = 506.
        final int desiredImageWidth = 5 * ViewUtils.getScreenWidth(getBaseActivity()) / 8;
        ImageView soloImageView = (ImageView) soloUIRoot.findViewById(R.id.solo_add_user_image);

        // The default drawable is set only if the layout left the view empty, so the measuring
        // below has something to size.
        if (soloImageView.getDrawable() == null) {
            soloImageView.setImageDrawable(getResources().getDrawable(R.drawable.solo_group_add));
        }
        final LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) soloImageView.getLayoutParams();

        // Unspecified measure specs yield the drawable's natural size, which is used only for the
        // ratio.
        soloImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        imageParams.width = desiredImageWidth;
        imageParams.height = desiredImageWidth * soloImageView.getMeasuredHeight() / soloImageView.getMeasuredWidth();
        soloImageView.setLayoutParams(imageParams);

        ((TextView) soloUIRoot.findViewById(R.id.add_people_to_group_text)).setText(getResources().getString(R.string.create_a_group_with, contact.getFirstName()));
        // The same listener instance is attached on every rebuild, so its remembered JIDs carry
        // over.
        soloUIRoot.findViewById(R.id.solo_add_user_button).setOnClickListener(createGroupClickListener);

        soloUIRoot.setVisibility(View.VISIBLE);
        groupChatUIRoot.setVisibility(View.GONE);
    }

    /**
     * The header and count come first, then the rows: the team's subgroups when a team exists,
     * otherwise one row for the group itself.
     */
    private void initGroupChatUI() {
        initGroupHeader();
        initGroupCount();

        soloUIRoot.setVisibility(View.GONE);
        groupChatUIRoot.setVisibility(View.VISIBLE);

        if (team != null) {
            initTeamItems();
        } else if (contact != null) {
            initGroupItems();
        }
    }

    private void initGroupHeader() {
        groupHeaderRoot.setBackgroundColor(groupHeaderColor);
        // Makes the name focusable again so it can be edited in place.
        groupHeaderName.setFocusable(true);
        groupHeaderName.setFocusableInTouchMode(true);
        groupHeaderName.setBackgroundDrawable(getResources().getDrawable(R.drawable.subgroups_shape));
        ViewUtils.initBackgroundColor(groupHeaderName, groupHeaderDarkColor);

        initGroupHeaderHint();
        initGroupHeaderName();

        // The cursor starts hidden; the keyboard listener turns it on only while the soft keyboard
        // is open.
        groupHeaderName.setCursorVisible(false);

        initCorrectCursor(groupHeaderName);

        groupHeaderName.setTextColor(teamNameColor);
        groupHeaderName.setHintTextColor(teamNameHintColor);
        groupHeaderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action renames, acting on team for a super group and on contact
                // otherwise. A name that is blank after trimming is skipped, but the analytics
                // event is still sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ContactObj obj;
                    if (isSuperGroup()) {
                        obj = team;
                    } else {
                        obj = contact;
                    }

                    String newName = groupHeaderName.getText().toString().trim();
                    if (newName.length() != 0) {
                        getBaseActivity().getContactsStateManager().updateGroupOrSuperGroupSubject(obj, newName);
                        // When the host is a chat screen, its title is refreshed right after the
                        // subject update is requested.
                        if (getBaseActivity() instanceof ChatViewActivity) {
                            ((ChatViewActivity) getBaseActivity()).triggerTitleUpdate();
                        }
                    }

                    AnalyticsUtils.track("Edited Super Group Name", "fromScreen", "Super Group Drawer", "name", newName);
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });

        groupHeaderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private String lastValue;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                System.out.println("### onFocusChange: " + hasFocus);
                String newValue = groupHeaderName.getText().toString();

                if (hasFocus) {
                    groupHeaderName.setSelection(groupHeaderName.getText().length());
                    lastValue = newValue;
                } else if (!newValue.equals(lastValue)) {
                    System.out.println("### UPDATE NAME: " + newValue);
                }
            }
        });

        groupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupInfo();
            }
        });

        // Plain groups tint the settings icon dark to match the light header; super groups show it
        // untinted over the team color.
        if (!isSuperGroup()) {
            groupSettings.setColorFilter(Color.parseColor("#4C000000"));
        } else {
            groupSettings.clearColorFilter();
        }
    }

    private void initGroupHeaderName() {
        // Text is set only when a name exists, so a nameless group keeps any previous text or
        // shows the hint.
        if (isSuperGroup()) {
            if (team.getDisplayableName() != null) {
                groupHeaderName.setText(team.getDisplayableName());
            }
        } else {
            if (contact != null && contact.getDisplayableName() != null) {
                groupHeaderName.setText(contact.getDisplayableName());
            }
        }
    }

    private void initGroupHeaderHint() {
        if (team != null) {
            groupHeaderName.setHint(R.string.name_your_super_group);
        } else {
            groupHeaderName.setHint(R.string.name_your_group);
        }
    }

    /**
     * Points TextView's private cursor drawable field at a white or a dark cursor by reflection.
     * If the field is missing or blocked, the exception is ignored and the default cursor stays.
     */
    private void initCorrectCursor(EditText textView) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(textView, isSuperGroup() ? R.drawable.white_cursor : R.drawable.dark_cursor);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the singular text for exactly 1 member and the formatted plural otherwise, including
     * for 0. Example: a roster of 5 shows the members string with 5.
     */
    private void initGroupCount() {
        if (root != null) {
            countTextView.setVisibility(View.VISIBLE);
            // With neither team nor contact the text is left as it was, but the view is still
            // shown and made clickable.
            if (team == null) {
                if (contact != null) {
                    int rosterJidsCount = contact.getGroupRosterCount();
                    if (rosterJidsCount == 1) {
                        countTextView.setText(R.string.member_in_group);
                    } else {
                        countTextView.setText(getResources().getString(R.string.members_in_group, rosterJidsCount));
                    }
                }
            } else {
                int rosterJidsCount = team.getGroupRosterCount();
                if (rosterJidsCount == 1) {
                    countTextView.setText(R.string.member_in_super_group);
                } else {
                    countTextView.setText(getResources().getString(R.string.members_in_super_group, rosterJidsCount));
                }
            }
            countTextView.setBackgroundColor(groupHeaderColor);
            countTextView.setTextColor(membersTextColor);
            countTextView.setClickable(true);
            countTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllSuperGroupUsers();
                }
            });
        }
    }

    /**
     * Opens the user list for the team if there is one, otherwise for the contact, passing the id
     * as CONTACT_ID.
     */
    private void showAllSuperGroupUsers() {
        Intent intent = new Intent(getContext(), UsersListActivity.class);
        if (team != null) {
            intent.putExtra("CONTACT_ID", team.getId());
        } else {
            intent.putExtra("CONTACT_ID", contact.getId());
        }
        startActivity(intent);
    }

    /**
     * Loads the team's subgroups and splits them into joined and unjoined, each sorted by display
     * name. It then fills the two containers, reusing the row views already there.
     */
    private void initTeamItems() {
        if (groupItemsRoot != null) {
            groupsList = getBaseActivity().getContactsStateManager().loadChannels(team);

            List<ContactObj> joinedSubgroups = new LinkedList<ContactObj>();
            List<ContactObj> unJoinedSubgroups = new LinkedList<ContactObj>();

            for (ContactObj group : groupsList) {
                if (group.isMemberOf()) {
                    joinedSubgroups.add(group);
                } else {
                    unJoinedSubgroups.add(group);
                }
            }

            Collections.sort(joinedSubgroups, ContactsStateManager.contactDisplayNameComparator);
            Collections.sort(unJoinedSubgroups, ContactsStateManager.contactDisplayNameComparator);

            // Rows are reused in order. Existing children are refreshed, extra subgroups get new
            // rows appended, and leftover children are removed from the end. Example: 5 old rows
            // and 3 joined subgroups refresh rows 0 to 2 and remove 2; 5 old rows and 7 subgroups
            // refresh 5 and add 2.
            int oldChildrenCount = groupItemsRoot.getChildCount();
            int newChildCount = 0;

            for (ContactObj group : joinedSubgroups) {
                if (newChildCount < oldChildrenCount) {
                    refreshGroupItem(group, (FrameLayout) groupItemsRoot.getChildAt(newChildCount));
                } else {
                    addGroupItem(groupItemsRoot, group);
                }
                newChildCount++;
            }

            while (newChildCount < groupItemsRoot.getChildCount()) {
                groupItemsRoot.removeViewAt(groupItemsRoot.getChildCount() - 1);
            }

            // Super groups hide the add-people button and show the create-subgroup row and the
            // unjoined section instead.
            addPeopleToGroupButton.setVisibility(View.GONE);
            refreshCreateNewGroupItem();

            joinedUnjoinedSubgroupsSeparator.setVisibility(View.VISIBLE);
            unjoinedGroupItemsRoot.setVisibility(View.VISIBLE);

            oldChildrenCount = unjoinedGroupItemsRoot.getChildCount();
            newChildCount = 0;
            for (ContactObj group : unJoinedSubgroups) {
                if (newChildCount < oldChildrenCount) {
                    refreshGroupItem(group, (FrameLayout) unjoinedGroupItemsRoot.getChildAt(newChildCount));
                } else {
                    addGroupItem(unjoinedGroupItemsRoot, group);
                }
                newChildCount++;
            }
            while (newChildCount < unjoinedGroupItemsRoot.getChildCount()) {
                unjoinedGroupItemsRoot.removeViewAt(unjoinedGroupItemsRoot.getChildCount() - 1);
            }
        }
    }

    /**
     * A plain group shows exactly one row, for itself. The first child is reused or created, and
     * any extra children left by an earlier team view are dropped.
     */
    private void initGroupItems() {
        int childrenCount = groupItemsRoot.getChildCount();
        if (childrenCount == 0) {
            addGroupItem(groupItemsRoot, contact);
        } else if (childrenCount >= 1) {
            refreshGroupItem(contact, (FrameLayout) groupItemsRoot.getChildAt(0));
            while (groupItemsRoot.getChildCount() > 1) {
                groupItemsRoot.removeViewAt(groupItemsRoot.getChildCount() - 1);
            }
        }
        refreshCreateNewGroupItem();
        addPeopleToGroupButton.setVisibility(View.VISIBLE);
        joinedUnjoinedSubgroupsSeparator.setVisibility(View.GONE);
        unjoinedGroupItemsRoot.setVisibility(View.GONE);
    }

    /**
     * Holds the views of one row. It is filled fresh on each use and never stored on the view.
     */
    class ChannelItem {
        ImageView icon;
        EmojiconTextView title;
        Button joinButton;
        ImageView iconZ;
        ImageView iconZBorder;
        TextView unreadBadge;
    }

    /**
     * Inflates the row without attaching it, fills it, then adds it at the end of root; a null
     * group adds nothing.
     */
    private void addGroupItem(LinearLayout root, final ContactObj group) {
        if (group != null) {
            FrameLayout channelView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.grouplistrow, root, false);
            refreshGroupItem(group, channelView);
            root.addView(channelView);
        }
    }

    private void refreshGroupItem(final ContactObj group, FrameLayout channelView) {
        if (group != null) {
            // Status 0 shows a join button in the subgroup's own color; any other status shows the
            // unread badge instead.
            boolean joinButtonNeeded = group.getContactOrMembershipStatus() == 0;

            ChannelItem channelItem = new ChannelItem();
            channelItem.icon = (ImageView) channelView.findViewById(R.id.group_icon);
            channelItem.iconZ = (ImageView) channelView.findViewById(R.id.group_z);
            channelItem.iconZBorder = (ImageView) channelView.findViewById(R.id.group_z_border);
            channelItem.title = (EmojiconTextView) channelView.findViewById(R.id.group_name);
            channelItem.joinButton = (Button) channelView.findViewById(R.id.user_right_button);
            channelItem.unreadBadge = (TextView) channelView.findViewById(R.id.unread_badge);

            channelView.setClickable(true);
            channelView.setLongClickable(true);
            // The row for the chat this drawer belongs to gets a light tint of the main color;
            // other rows get a background that reacts to presses.
            if (group.equals(contact)) {
                channelView.setBackgroundColor(AndroidUtil.calcLightSubColor(groupMainColor));
            } else {
                channelView.setBackgroundDrawable(AndroidUtil.generateClickableDrawable(getContext()));
            }

            channelItem.title.setText(group.getDisplayableName());
            // Private channels get the closed icon and every other type gets the open one.
            if (group.type == ContactObj.TYPE_PRIVATE_CHANNEL) {
                channelItem.icon.setImageDrawable(getResources().getDrawable(R.drawable.group_close));
            } else {
                channelItem.icon.setImageDrawable(getResources().getDrawable(R.drawable.group_open));
            }

            // Muted subgroups show the Z icon, tinted with the main color, inside its border.
            if (group.isChatHidden()) {
                channelItem.iconZ.setVisibility(View.VISIBLE);
                channelItem.iconZ.setColorFilter(groupMainColor, PorterDuff.Mode.SRC_ATOP);
                channelItem.iconZBorder.setVisibility(View.VISIBLE);
            } else {
                channelItem.iconZ.setVisibility(View.GONE);
                channelItem.iconZBorder.setVisibility(View.GONE);
            }

            channelItem.icon.setColorFilter(groupMainColor);
            channelItem.joinButton.setVisibility(joinButtonNeeded ? View.VISIBLE : View.GONE);
            if (joinButtonNeeded) {
                int color = group.getResolvedColor(getResources());
                // mutate keeps the tint off other views that share the same background drawable
                // state.
                channelItem.joinButton.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC);
            } else {
                getTeamsHelper().updateUnreadBadgeView(channelItem.unreadBadge, group);
            }

            // The listeners are replaced on every refresh, so a reused row always acts on its
            // current group.
            channelItem.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTeamsHelper().joinChannel(team, group);
                    AnalyticsUtils.trackJoinButtonPressed(team);
                }
            });

            channelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current chat only closes the drawer; other rows open only when a
                    // team is known.
                    if (group.equals(contact)) {
                        // Already opened
                        closeDrawer(true);
                    } else {
                        if (team != null) {
                            String teamJID = team.getJid();
                            getTeamsHelper().showChannel(group, teamJID);
                            AnalyticsUtils.track("Opened Subgroup", "fromScreen", "Super Group Drawer");
                        }
                    }
                }
            });

            // The tag carries the group to onCreateContextMenu.
            registerForContextMenu(channelView);
            channelView.setTag(group);
        }
    }

    /**
     * Shows mute or unmute depending on the group's hidden state and remembers the group for
     * onContextItemSelected. Views without a ContactObj tag get only what the superclass adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getTag() != null && v.getTag() instanceof ContactObj) {
            ContactObj contactObj = (ContactObj) v.getTag();

            getBaseActivity().getMenuInflater().inflate(R.menu.subgroup_menu, menu);

            menu.findItem(R.id.mute).setVisible(!contactObj.isChatHidden());
            menu.findItem(R.id.unmute).setVisible(contactObj.isChatHidden());

            this.contextMenuObject = contactObj;
        }
    }

    /**
     * Mute and unmute change the channel's hidden state and ask the host to update. Other ids, or
     * no remembered group, return false so other handlers can take the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextMenuObject == null) {
            return false;
        } else {
            switch (item.getItemId()) {
                case R.id.mute:
                    getContactsStateManager().hideChannel(contextMenuObject);
                    getBaseActivity().triggerUpdate();
                    AnalyticsUtils.track("Muted Subgroup", "fromScreen", "Super Group Drawer");
                    break;
                case R.id.unmute:
                    getContactsStateManager().unHideChannel(contextMenuObject);
                    getBaseActivity().triggerUpdate();
                    break;
                default:
                    return false;
            }

            // This runs only for the handled item ids, and also reloads the open chat's intro when
            // hosted in ChatViewActivity.
            refresh();
            if (getBaseActivity() instanceof ChatViewActivity) {
                ((ChatViewActivity) getBaseActivity()).reloadContact();
                ((ChatViewActivity) getBaseActivity()).initIntro();
            }

            return true;
        }
    }

    private void addSuggestedSubgroupItem(LinearLayout root, final String title) {
        final int disabledColor = Color.parseColor("#9c9ea1");

        LinearLayout channelView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.grouplistrow, root, false);

        ChannelItem channelItem = new ChannelItem();
        channelItem.icon = (ImageView) channelView.findViewById(R.id.group_icon);
        channelItem.title = (EmojiconTextView) channelView.findViewById(R.id.group_name);
        channelItem.joinButton = (Button) channelView.findViewById(R.id.user_right_button);

        channelItem.icon.setImageDrawable(getResources().getDrawable(R.drawable.group_open));
        channelItem.icon.setColorFilter(disabledColor);
        channelItem.title.setText(title);
        channelItem.title.setTextColor(disabledColor);
        channelItem.joinButton.setVisibility(View.VISIBLE);
        channelItem.joinButton.setText(R.string.create);
        channelItem.joinButton.getBackground().mutate().setColorFilter(Color.parseColor("#0092f9"), PorterDuff.Mode.SRC);

        channelView.setClickable(false);
        channelView.setLongClickable(false);
        channelView.setBackgroundDrawable(AndroidUtil.generateClickableDrawable(getContext()));
        channelItem.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AndroidUtil.isConnectedToInternet(getContext())) {
                    if (contact != null) {
                        getTeamsHelper().transformToSuperGroup(contact, title, true);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        root.addView(channelView);
    }

    /**
     * Refills the fixed create-subgroup row with the main color each time, so its tint follows a
     * switch between group and super group.
     */
    private void refreshCreateNewGroupItem() {
        ChannelItem channelItem = new ChannelItem();
        channelItem.icon = (ImageView) createNewSubgroupButton.findViewById(R.id.group_icon);
        channelItem.title = (EmojiconTextView) createNewSubgroupButton.findViewById(R.id.group_name);
        channelItem.joinButton = (Button) createNewSubgroupButton.findViewById(R.id.user_right_button);

        channelItem.icon.setImageDrawable(getResources().getDrawable(R.drawable.group_create));
        channelItem.icon.setColorFilter(groupMainColor);
        channelItem.title.setText(R.string.create_a_new_subgroup);
        channelItem.title.setTextColor(groupMainColor);
        channelItem.joinButton.setVisibility(View.GONE);

        createNewSubgroupButton.setClickable(true);
        createNewSubgroupButton.setLongClickable(true);
        createNewSubgroupButton.setBackgroundDrawable(AndroidUtil.generateClickableDrawable(getContext()));
        createNewSubgroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AndroidUtil.isConnectedToInternet(getContext())) {
                    // The first subgroup creation from a group chat is written to preferences once
                    // per fragment instance.
                    if (!haveCreatedSubgroup && contact != null && contact.isGroupChat()) {
                        PreferenceUtils.setBooleanPreference(getBaseActivity(), "have_created_subgroup", true);
                        haveCreatedSubgroup = true;
                    }

                    // Passes the ARGB color as eight hex digits; for example, 0xFF1194F6 formats
                    // as #FF1194F6.
                    String hexColor = String.format("#%08X", groupMainColor);
                    Intent intent = new Intent(getContext(), CreateChannelActivity.class);
                    intent.putExtra("theme_color", hexColor);
                    // CREATE_CHANNEL_RESULT brings the name and visibility back to handleCreateChannel.
                    startActivityForResult(intent, TeamsHelper.CREATE_CHANNEL_RESULT);
                } else {
                    Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }

                // Tracked on every tap, including when there is no connection.
                AnalyticsUtils.track("Create Subgroup Pressed", "groupType", team != null ? "super group" : "group");
            }
        });

        createNewSubgroupButton.setVisibility(View.VISIBLE);
    }

    @NonNull
    private ArrayList<Integer> getCurrentContactIDs() {
        // Collects local ids for the roster of the team if there is one, otherwise of the contact.
        // The add-people picker receives them as its exclusion list.
        ArrayList<Integer> currentContacts = new ArrayList<Integer>();

        ContactObj contactObj = team != null ? team : contact;
        Set<String> rosterJIDs = contactObj.getGroupRosterShallowClone();

        List<ContactObj> contacts = getBaseActivity().getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
        for (ContactObj contact : contacts) {
            currentContacts.add(contact.getId());
        }
        return currentContacts;
    }

    /**
     * The settings-tapped preference is written once, and only when a team is shown.
     */
    private void showGroupInfo() {
        if (!haveTappedSuperGroupSettings) {
            if (team != null) {
                PreferenceUtils.setBooleanPreference(getBaseActivity(), "have_tapped_settings", true);
                haveTappedSuperGroupSettings = true;
            }
        }

        ContactObj obj = team != null ? team : contact;
        Intent intent = new Intent(getContext(), ChatInfoActivity.class);
        intent.putExtra("CONTACT_ID", obj.getId());
        startActivity(intent);
    }

    /**
     * Results are handled only when they are OK and carry data. Creating a subgroup runs
     * CREATE_CHANNEL_RESULT first, then MULTIPLE_CONTACTS_SELECTED_RESULT for super groups.
     * ADD_MEMBERS_TO_GROUP comes from the add-people button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case TeamsHelper.MULTIPLE_CONTACTS_SELECTED_RESULT:
                    handleCreateChannelMultipleContactsSelection(data);
                    break;
                case TeamsHelper.CREATE_CHANNEL_RESULT:
                    handleCreateChannel(data);
                    break;
                case ADD_MEMBERS_TO_GROUP:
                    if (contact != null) {
                        // Channels receive separate member and non-member id lists, while plain
                        // groups receive a single ids list.
                        if (contact.isChannel()) {
                            // adds members and non-members of the team to the subgroup
                            ArrayList<Integer> membersContactsIds = data.getIntegerArrayListExtra("members_ids");
                            ArrayList<Integer> nonMembersContactsIds = data.getIntegerArrayListExtra("non_members_ids");
                            teamsHelper.addUsersToSubGroup(membersContactsIds, nonMembersContactsIds, contact);

                            AnalyticsUtils.trackAddedUsers(getContactsStateManager(), membersContactsIds, nonMembersContactsIds);
                        } else {
                            ArrayList<Integer> contactIds = data.getIntegerArrayListExtra("ids");
                            addMembersToGroup(contactIds);
                            AnalyticsUtils.trackAddedUsers(getContactsStateManager(), contactIds);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * An empty selection only shows a toast. Otherwise invites are sent and a fresh roster fetch
     * for the contact is queued.
     */
    private void addMembersToGroup(List<Integer> contactIds) {
        if (contactIds.size() < 1) {
            Toast.makeText(getBaseActivity(), R.string.expandGroupPeopleRequired, Toast.LENGTH_SHORT).show();
        } else {
            getContactsStateManager().sendGroupInvites(contact.getJid(), contactIds);
            AnalyticsUtils.track("Added Members to Group Chat");
            addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
        }
    }

    private void closeDrawer(boolean anim) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT, anim);
        }
    }

    /**
     * Needs lastChannelName and lastIsPublic from handleCreateChannel, and a non-null team.
     * Non-members are invited to the team first, and the channel is created in onInvited with
     * everyone. Example: members [3, 4] and non-members [9] invite [9], then create with [3, 4,
     * 9]; with no non-members it creates with [3, 4] at once.
     */
    protected void handleCreateChannelMultipleContactsSelection(Intent data) {
        getTeamsHelper().showProgressDialog(getResources().getString(R.string.creating_subgroup));

        ArrayList<Integer> membersContactsIds = data.getIntegerArrayListExtra("members_ids");
        ArrayList<Integer> nonMembersContactsIds = data.getIntegerArrayListExtra("non_members_ids");

        if (nonMembersContactsIds.size() > 0) {
            final ArrayList<Integer> allContactsIDs = new ArrayList<Integer>();
            allContactsIDs.addAll(membersContactsIds);
            allContactsIDs.addAll(nonMembersContactsIds);

            getTeamsHelper().inviteToTeam(team.getJid(), nonMembersContactsIds, new TeamsHelper.OnInvitedToTeamCallback() {
                @Override
                public void onInvited() {
                    getTeamsHelper().createChannel(team.getJid(), lastChannelName, lastIsPublic ? ContactObj.TYPE_PUBLIC_CHANNEL : ContactObj.TYPE_PRIVATE_CHANNEL, contact, allContactsIDs);
                }

                @Override
                public void onFailure() {
                    // On failure only the progress dialog is closed, and no channel is created.
                    getTeamsHelper().stopProgressDialog();
                }
            });
        } else {
            getTeamsHelper().createChannel(team.getJid(), lastChannelName, lastIsPublic ? ContactObj.TYPE_PUBLIC_CHANNEL : ContactObj.TYPE_PRIVATE_CHANNEL, contact, membersContactsIds);
        }
    }

    /**
     * A missing visibility extra defaults to public. A super group goes on to pick members; a
     * plain group is passed to transformToSuperGroup with this name and visibility.
     */
    protected void handleCreateChannel(Intent data) {
        lastChannelName = data.getStringExtra("channel_name");
        lastIsPublic = data.getBooleanExtra("channel_public", true);

        if (isSuperGroup()) {
            Intent intent = new Intent(getContext(), ContactSelectionActivity.class);
            intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_CREATE_CHANNEL);
            intent.putExtra("skip_button", true);
            if (team.getColor() != null) {
                intent.putExtra("theme_color", team.getColor());
            }
            intent.putExtra("contactid", team.getId());
            startActivityForResult(intent, TeamsHelper.MULTIPLE_CONTACTS_SELECTED_RESULT);
        } else {
            getTeamsHelper().transformToSuperGroup(contact, lastChannelName, lastIsPublic);
        }
    }

    /**
     * Caches the host activity on first use and creates teamsHelper with it. getTeamsHelper does
     * the same from its side, so either call sets up both.
     */
    protected BaseProximityActionBarActivity getBaseActivity() {
        if (activity == null) {
            activity = (BaseProximityActionBarActivity) getActivity();
            teamsHelper = new TeamsHelper(activity);
        }
        return activity;
    }

    protected TeamsHelper getTeamsHelper() {
        if (teamsHelper == null) {
            activity = (BaseProximityActionBarActivity) getActivity();
            teamsHelper = new TeamsHelper(activity);
        }
        return teamsHelper;
    }

    /**
     * Also moves the selection to the end of the text, so a visible cursor sits after the last
     * character.
     */
    public void setCursorVisible(boolean visible) {
        if (groupHeaderName != null) {
            groupHeaderName.setCursorVisible(visible);
            groupHeaderName.setSelection(groupHeaderName.length());
        }
    }

    private ContactsStateManager getContactsStateManager() {
        return getBaseActivity().getContactsStateManager();
    }

    /**
     * Reloads the contact and derives team again from its teamIDs, clearing team when there are
     * none. With no contact, only the team is reloaded.
     */
    private void reloadContact() {
        if (contact != null) {
            contact = getBaseActivity().getContactsStateManager().reload(contact);

            if (contact != null && contact.teamIDs != null) {
                team = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(contact.teamIDs);
            } else {
                team = null;
            }
        } else if (team != null) {
            team = getBaseActivity().getContactsStateManager().reload(team);
        }
    }

    /**
     * Posted to root so it runs on the UI thread after current work. isAdded skips the rebuild if
     * the fragment has been detached by then, and if both contact and team are gone the drawer
     * closes.
     */
    public void refresh() {
        if (root != null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        reloadContact();
                        if (contact == null && team == null) {
                            closeDrawer(true);
                        } else {
                            initUI();
                        }
                    }
                }
            });
        }
    }

    /**
     * Replays a deferred rebuild and asks MainActivity or MyGroupsActivity to update. It then
     * refetches team data on every open and asks root for focus, hiding the header cursor.
     */
    public void onDrawerOpened() {
        if (waitingForRefresh) {
            waitingForRefresh = false;
            refresh();

            if (getBaseActivity() instanceof MainActivity) {
                getBaseActivity().triggerUpdate();
            } else if (getBaseActivity() instanceof MyGroupsActivity) {
                getBaseActivity().triggerUpdate();
            }
        }

        if (team != null) {
            String teamJID = team.getJid();
            loadDataFromServer(teamJID);
        }

        if (root != null) {
            root.requestFocus();
        }

        setCursorVisible(false);
    }

    private boolean isSuperGroup() {
        return team != null;
    }

    @Override
    public String getScreenName() {
        return "Subgroups View Fragment";
    }

    /**
     * Starts from the host activity. Together with startActivityForResult below, results are
     * delivered to the host's onActivityResult under the plain request code.
     */
    @Override
    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        getActivity().startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

}
