/*
 * Shows and edits the settings of one chat contact, picked by the "CONTACT_ID" intent extra, and
 * adapts the screen to its kind: solo chat, group, channel (subgroup) or team (super group).
 * onCreate binds the views, wires the click handlers, sets the title and theme, and calls
 * initGroupData to show or hide sections for that kind; onStart reloads the contact and applies
 * the same setup again. The member grid is built in updateUIRunnable, which is handed to a
 * UIUpdater whose remoteUpdate is called from triggerUpdate; that runnable fills the shared
 * contacts list that the add-member flows read. Edits go through other activities started for a
 * result, and onActivityResult saves them through ContactsStateManager and queues XMPP actions.
 * The progress dialog and waitingForRoster flag are shared between addMembersToGroup, gotRoster
 * and triggerUpdate.
 */
package com.zalleria.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.GroupInfoUser;
import com.zalleria.ui.widget.GroupInfoUsers;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.XMPPBinder;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Uses getContactsStateManager, getChatViewStateManager, addXMPPAction and the UIUpdater
 * accessors, which it inherits rather than declares.
 */
public class ChatInfoActivity extends BaseProximityActionBarActivity {
    /**
     * Request codes passed to startActivityForResult and matched in the switch of
     * onActivityResult; each value must differ from the others in that switch, or results would
     * reach the wrong branch.
     */
    public static final int RENAME_GROUP = 1;
    public static final int CREATE_NEW_GROUP = 2;
    public static final int ADD_MEMBERS_TO_GROUP = 166;
    public static final int REMOVE_MEMBERS_FROM_GROUP = 167;
    public static final int TEAM_COLOR_RESULT = 4;
    public static final int TEAM_DESCRIPTION_RESULT = 5;
    /**
     * Extra key set to true on the result intent, with RESULT_CANCELED, when updateUIRunnable
     * finds that a channel's membership status is 0.
     */
    public static final String KICKED_FROM_SUBGROUP = "kicked_from_subgroup";
    /**
     * Extra key set to true on a RESULT_OK result by showTeam, when the parent super-group row of
     * a channel is tapped.
     */
    public static final String SUPER_GROUP_PRESSED = "super_group_pressed";
    /**
     * Request code for a picked photo; its branch in onActivityResult copies the image and starts
     * a square crop.
     */
    private static final int RESULT_PICK_PHOTO = 1242;
    /**
     * Members currently shown in the grid. It is null until updateUIRunnable first runs, is
     * replaced on each run, and getCurrentContactIDs and addMembersToGroup use it directly.
     */
    List<ContactObj> contacts;
    /**
     * Set by addMembersToGroup when more than one contact is added and cleared by gotRoster; while
     * true, triggerUpdate leaves the progress dialog open.
     */
    boolean waitingForRoster = false;
    /**
     * The chat whose settings are shown. onStart and updateUIRunnable reassign it with the stored
     * copy, so the handlers always read the latest version.
     */
    ContactObj contact;
    private LinearLayout singleUserMainContainer;
    private GroupInfoUser singleUserContainer;
    private ImageView singleUserAvatar;
    private ImageView colorView;
    private TextView singleUserName;
    private FrameLayout singleUserAddUserButton;
    private TextView groupName;
    private TextView groupDescription;
    private TextView hideChatTitle;
    private TextView hideChatExplanation;
    private LinearLayout users1Container;
    private LinearLayout users2Container;
    private LinearLayout groupColorContainer;
    private LinearLayout groupNameContainer;
    private TextView groupNameLabel;
    private LinearLayout groupDescriptionContainer;
    private TextView groupDescriptionLabel;
    private GroupInfoUsers groupInfoUsers;
    private Switch hideSwitch;
    private LinearLayout notificationSwitchContainer;
    private Switch notificationSwitch;
    private LinearLayout hideContainer;
    private LinearLayout mediaContainer;
    private TextView mediaCount;
    private LinearLayout groupInviteLinkContainer;
    private TextView groupInviteLinkText;
    private TextView groupInviteLinkLabel;
    private TextView groupInviteLink;
    private FrameLayout leaveGroupDivider;
    private LinearLayout leaveGroupContainer;
    private TextView leaveGroup;
    private LayoutInflater inflater;
    /**
     * Cache file that holds the copied photo and serves as both input and output of the crop.
     */
    private File tmpCropFile = null;
    private TeamsHelper teamsHelper;
    /**
     * Created by showProgressDialog and cancelled and reset to null by stopProgressDialog.
     */
    ProgressDialog progressDialog;
    /**
     * Handles the notification switch. For a solo chat with no public token it flips the switch
     * back, so no preference is stored. Otherwise it stores the new state locally, uploads the
     * whole preferences JSON through an XMPP action and then recolors the switches.
     */
    CompoundButton.OnCheckedChangeListener notificationChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (contact.isSoloChat() && contact.getPublictoken() == null) {
                notificationSwitch.setChecked(!isChecked);//revert changes
            } else {
                PreferenceUtils.setChatNotificationEnabled(getApplicationContext(), contact, isChecked);
                addXMPPAction(new XMPPActions.UploadPreferencesAction(PreferenceUtils.generatePreferencesJson(ChatInfoActivity.this)));
                refreshSwitchColors();
            }
        }
    };

    public ChatInfoActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.chatinfo);
        // The member section is not drawn here; it is drawn by updateUIRunnable whenever the
        // UIUpdater runs it.
        setUIUpdater(new UIUpdater(updateUIRunnable));

        singleUserMainContainer = (LinearLayout) findViewById(R.id.single_user_main_container);
        singleUserAddUserButton = (FrameLayout) findViewById(R.id.single_newGroupUser);
        singleUserContainer = (GroupInfoUser) findViewById(R.id.single_user_container);
        singleUserAvatar = (ImageView) findViewById(R.id.single_user_avatar_left);
        singleUserName = (TextView) findViewById(R.id.single_user_name);

        users1Container = (LinearLayout) findViewById(R.id.users_1_container);
        users2Container = (LinearLayout) findViewById(R.id.users_2_container);
        groupColorContainer = (LinearLayout) findViewById(R.id.groupinfo_color_container);
        colorView = (ImageView) findViewById(R.id.team_color);
        // With the swatch not clickable, taps on it reach groupColorContainer, whose listener
        // opens the color chooser.
        colorView.setClickable(false);
        groupNameContainer = (LinearLayout) findViewById(R.id.groupinfo_name_container);
        groupNameLabel = (TextView) findViewById(R.id.groupinfo_name_label);
        groupDescriptionContainer = (LinearLayout) findViewById(R.id.groupinfo_description_container);
        groupDescriptionLabel = (TextView) findViewById(R.id.groupinfo_description_label);
        groupDescription = (TextView) findViewById(R.id.groupinfo_description);
        groupName = (TextView) findViewById(R.id.groupinfo_name);
        groupInviteLinkContainer = (LinearLayout) findViewById(R.id.groupinfo_invite_link_container);
        groupInviteLinkText = (TextView) findViewById(R.id.groupinfo_invite_link_text);
        groupInviteLinkLabel = (TextView) findViewById(R.id.groupinfo_invite_link_label);
        groupInviteLink = (TextView) findViewById(R.id.groupinfo_invite_link);
        hideContainer = (LinearLayout) findViewById(R.id.chatinfo_hide_container);
        hideChatTitle = (TextView) findViewById(R.id.chatinfo_hide_title);
        hideChatExplanation = (TextView) findViewById(R.id.chatinfo_hide_explanation);
        hideSwitch = (Switch) findViewById(R.id.chatinfo_hide_switch);
        notificationSwitchContainer = (LinearLayout) findViewById(R.id.chatinfo_notification_container);
        mediaContainer = (LinearLayout) findViewById(R.id.chatinfo_media_container);
        mediaCount = (TextView) findViewById(R.id.chatinfo_media_count);
        leaveGroupDivider = (FrameLayout) findViewById(R.id.groupinfo_leave_group_divider);
        leaveGroupContainer = (LinearLayout) findViewById(R.id.groupinfo_leave_group_container);
        leaveGroup = (TextView) findViewById(R.id.groupinfo_leave_group);

        groupInfoUsers = (GroupInfoUsers) findViewById(R.id.groupinfo_users_root);

        // Registers this instance through a static setter on ContactsStateManager.
        ContactsStateManager.setGroupProfileActivity(ChatInfoActivity.this);

        // A missing extra gives 0, and getContactByID may then return null; the title,
        // initGroupData and analytics steps skip on null, and updateUIRunnable finishes the
        // activity on null.
        int contactId = getIntent().getIntExtra("CONTACT_ID", 0);
        contact = getContactsStateManager().getContactByID(contactId);
        // Listeners are attached before the null checks below, and most of them read contact only
        // when tapped.
        initClickEvents();

        removeToolbarElevation();
        teamsHelper = new TeamsHelper(this);

        // The title is chosen by kind in this order: channel, then team, then solo; anything else
        // counts as a plain group. Channels and teams are also themed in their own color.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            if (contact != null) {
                String title;
                if (contact.isChannel()) {
                    title = getResources().getString(R.string.action_show_subgroup_settings);
                    TeamsHelper.initChannelTheme(this, contact);
                } else if (contact.isTeam()) {
                    title = getResources().getString(R.string.action_show_super_group_settings);
                    TeamsHelper.initChannelTheme(this, contact);
                } else if (contact.isSoloChat()) {
                    title = getResources().getString(R.string.action_show_chat_settings);
                } else {
                    title = getResources().getString(R.string.action_show_group_settings);
                }
                getSupportActionBar().setTitle(title);
            }
        }

        initGroupData(contact);

        if (contact != null) {
            if (contact.isTeam()) {
                AnalyticsUtils.track("Viewed Super Group Settings Screen");
            } else if (contact.isChannel()) {
                AnalyticsUtils.track("Viewed Subgroup Settings Screen");
            }
        }
    }

    /**
     * Sets up the sections for the contact's kind and does nothing on null. For example, a solo
     * chat hides the name, leave, invite-link and hide rows and shows the notification switch. The
     * media count at the end is set for every kind.
     */
    private void initGroupData(ContactObj contact) {
        if (contact != null) {
            // For a channel the name is read-only and grey. The description row is reused to show
            // the parent super group's name in its color, and tapping it goes to showTeam because
            // of the isChannel check in its listener.
            if (contact.isChannel()) { //SUB-GROUP
                groupName.setText(contact.getDisplayableName());
                groupName.setTextColor(getResources().getColor(R.color.zalleria_text_grey));
                groupNameContainer.setClickable(false);

                if (contact.getTeamNameForChannel() != null) {
                    groupDescriptionContainer.setVisibility(View.VISIBLE);
                    groupDescriptionLabel.setText(R.string.super_group);
                    groupDescription.setText(contact.getTeamNameForChannel());
                    groupDescription.setTextColor(contact.getResolvedColor(getResources()));
                } else {
                    groupDescriptionContainer.setVisibility(View.GONE);
                }

                groupNameLabel.setText(R.string.subgroup_name);
                groupInviteLinkContainer.setVisibility(View.VISIBLE);
                groupInviteLinkText.setText(R.string.subgroup_invite_link);
                groupInviteLinkLabel.setText(R.string.share_subgroup);
                // Channels and plain groups build the link without a state manager; the team
                // branch passes one.
                groupInviteLink.setText(contact.getGroupInviteUrl(null));

                hideContainer.setVisibility(View.VISIBLE);
                notificationSwitchContainer.setVisibility(View.GONE);
                // The general channel cannot be left, so its leave row and divider are hidden.
                if (contact.isGeneralChannel()) {
                    leaveGroupDivider.setVisibility(View.GONE);
                    leaveGroupContainer.setVisibility(View.GONE);
                } else {
                    leaveGroup.setText(R.string.leave_this_subgroup);
                }

                // Only channels set up the hide switch; the other kinds keep hideContainer hidden.
                initHideTextAndSwitch();

            } else if (contact.isTeam()) { //SUPER-GROUP
                groupName.setText(contact.getDisplayableName());
                groupColorContainer.setVisibility(View.VISIBLE);
                // Tints the swatch and applies the team theme with the resolved color int.
                updateTeamColorUI(contact.getResolvedColor(getResources()));

                groupDescriptionContainer.setVisibility(View.VISIBLE);
                // A null description is shown as empty text.
                groupDescription.setText(contact.getDescription() == null ? "" : contact.getDescription());

                groupNameLabel.setText(R.string.name);
                groupInviteLinkContainer.setVisibility(View.VISIBLE);
                groupInviteLinkText.setText(R.string.super_group_invite_link);
                groupInviteLinkLabel.setText(R.string.share_super_group);
                groupInviteLink.setText(contact.getGroupInviteUrl(getContactsStateManager()));

                hideContainer.setVisibility(View.GONE);
                notificationSwitchContainer.setVisibility(View.GONE);
                mediaContainer.setVisibility(View.GONE);
                leaveGroup.setText(R.string.leave_this_super_group);

            } else if (contact.isSoloChat()) {
                groupNameContainer.setVisibility(View.GONE);

                leaveGroupDivider.setVisibility(View.GONE);
                leaveGroupContainer.setVisibility(View.GONE);
                groupInviteLinkContainer.setVisibility(View.GONE);

                hideContainer.setVisibility(View.GONE);

                notificationSwitchContainer.setVisibility(View.VISIBLE);
                initNotificationSwitch();
            } else { //GROUP CHAT
                groupName.setText(contact.getDisplayableName());

                groupInviteLinkContainer.setVisibility(View.VISIBLE);
                groupInviteLinkText.setText(R.string.group_invite_link);
                groupInviteLinkLabel.setText(R.string.share_group);
                groupInviteLink.setText(contact.getGroupInviteUrl(null));

                hideContainer.setVisibility(View.GONE);

                notificationSwitchContainer.setVisibility(View.VISIBLE);
                initNotificationSwitch();
            }

            // The count comes from the chat view state manager and is shown for every kind.
            mediaCount.setText(String.valueOf(getChatViewStateManager().getImagesCount(contact)));
        }
    }

    /**
     * Shows the contact's full avatar, or a large placeholder when none is loaded, and its compact
     * name.
     */
    private void updateSingleUser(ContactObj contact) {
        Bitmap bm = contact.getFullAvatar();
        if (bm != null) {
            singleUserAvatar.setImageBitmap(bm);
        } else {
            singleUserAvatar.setImageBitmap(contact.getBigPlaceholderAvatar(ChatInfoActivity.this));
        }
        singleUserName.setText(GroupInfoUser.getCompactName(contact));
    }

    /**
     * The rename, notification and leave rows check connectivity first and show a toast when
     * offline; addNewUser does the same check itself.
     */
    private void initClickEvents() {
        groupColorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColor();
            }
        });

        groupNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtil.isConnectedToInternet(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    renameGroup();
                }
            }
        });

        // The row has two roles: for a channel it goes back to the parent super group, and
        // otherwise it edits the description.
        groupDescriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact.isChannel()) {
                    showTeam();
                } else {
                    changeDescription();
                }
            }
        });

        groupInviteLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the link, then records a team event or a group event that carries a
                // subgroup flag.
                IntentHelper.shareInviteLink(ChatInfoActivity.this, contact);
                if (contact.isTeam()) {
                    AnalyticsUtils.track("Share Super Group Invite Link Tapped");
                } else {
                    AnalyticsUtils.track("Share Group Invite Link Tapped", "wasSubgroup", contact.isChannel());
                }
            }
        });

        // The analytics events below are sent even when addNewUser returned early because the
        // device is offline.
        singleUserAddUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewUser();
                if (contact.isTeam()) {
                    AnalyticsUtils.track("Add Friends to Super Group Plus Button Pressed");
                } else if (contact.isChannel()) {
                    AnalyticsUtils.track("Add Friends to Subgroup Plus Button Pressed");
                }
            }
        });

        // Opens ProfileActivity with the id of the chat contact itself, not the id of a roster
        // entry.
        singleUserContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    Intent intent = new Intent(ChatInfoActivity.this, ProfileActivity.class);
                    intent.putExtra("CONTACT_ID", contact.getId());
                    startActivity(intent);
                }
            }
        });

        // Adding, removing, listing all members and opening one member's profile all go through
        // this listener; a member's profile uses that member's own id.
        groupInfoUsers.setOnUserItemClickedListener(new GroupInfoUsers.OnUserItemClickedListener() {
            @Override
            public void onAddGroupUserClicked() {
                addNewUser();
            }

            @Override
            public void onRemoveGroupUserClicked() {
                removeUser();
            }

            @Override
            public void onAllGroupUsersClicked() {
                Intent intent = new Intent(ChatInfoActivity.this, UsersListActivity.class);
                intent.putExtra("CONTACT_ID", contact.getId());
                startActivity(intent);
            }

            @Override
            public void onGroupUserClicked(GroupInfoUser groupInfoUser) {
                Intent intent = new Intent(ChatInfoActivity.this, ProfileActivity.class);
                intent.putExtra("CONTACT_ID", groupInfoUser.getContact().getId());
                startActivity(intent);
            }
        });

        // Tapping anywhere on the row toggles the switch, which runs the listener set in
        // initHideTextAndSwitch.
        hideContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSwitch.performClick();
            }
        });

        // The row only toggles the switch when online; the toggle itself runs
        // notificationChangeListener.
        notificationSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtil.isConnectedToInternet(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    notificationSwitch.performClick();
                }
            }
        });

        mediaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatInfoActivity.this, MediaGridActivity.class);
                intent.putExtra("CONTACT_ID", contact.getId());
                startActivity(intent);
            }
        });

        // Asks for confirmation before leaving. Only the team event is tracked here; other leave
        // events are tracked when the dialog is confirmed.
        leaveGroupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AndroidUtil.isConnectedToInternet(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    confirmDeleteConversation(contact);
                    if (contact.isTeam()) {
                        AnalyticsUtils.track("Leave this Super Group Button Pressed");
                    }
                }
            }
        });
    }

    /**
     * Returns to the caller with RESULT_OK and SUPER_GROUP_PRESSED set, and lets the caller open
     * the super group.
     */
    private void showTeam() {
        Intent data = new Intent();
        data.putExtra(SUPER_GROUP_PRESSED, true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Shows a long toast saying the current location is unavailable.
     */
    private void showLocationUnavailableToast() {
        Toast.makeText(getApplicationContext(), R.string.current_location_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens ContactSelectionActivity in a mode that depends on contact.type. A solo chat
     * preselects and locks its own contact and expects CREATE_NEW_GROUP. A group excludes current
     * members. Teams and channels also pass the contact id and theme color, and all three expect
     * ADD_MEMBERS_TO_GROUP. Other types start nothing.
     */
    private void addNewUser() {
        if (!AndroidUtil.isConnectedToInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(ChatInfoActivity.this, ContactSelectionActivity.class);

        switch (contact.type) {
            case ContactObj.TYPE_SOLO:
                //new group
                intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_EXPAND_SOLO_CHAT_TO_GROUP);
                ArrayList<Integer> currentContact = new ArrayList<>();
                currentContact.add(contact.getId());
                // The solo contact goes in as a preselected id, and the extra below keeps it from
                // being unselected, so the new group always includes this person.
                intent.putIntegerArrayListExtra("selected", currentContact);
                intent.putExtra("dontallowunselectingselectedextra", true);
                startActivityForResult(intent, CREATE_NEW_GROUP);
                break;
            case ContactObj.TYPE_GROUP:
                //add users to group
                intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_TO_GROUP);
                // The excluded ids come from the contacts list drawn by the last update, so
                // members already shown cannot be picked again.
                intent.putIntegerArrayListExtra("excluded", getCurrentContactIDs());
                startActivityForResult(intent, ADD_MEMBERS_TO_GROUP);
                break;
            case ContactObj.TYPE_TEAM:
                AnalyticsUtils.track("Viewed Add to Super Group Screen");

                if (contact != null) {
                    intent.putExtra("contactid", contact.getId());
                    intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_TO_TEAM);
                    intent.putIntegerArrayListExtra("excluded", getCurrentContactIDs());
                    if (contact.getColor() != null) {
                        intent.putExtra("theme_color", contact.getColor());
                    }
                    //add users to teams
                    startActivityForResult(intent, ADD_MEMBERS_TO_GROUP);
                }
                break;
            case ContactObj.TYPE_PUBLIC_CHANNEL:
            case ContactObj.TYPE_PRIVATE_CHANNEL:
                AnalyticsUtils.track("Viewed Add to Subgroup Screen");

                if (contact != null) {
                    intent.putExtra("contactid", contact.getId());
                    intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_TO_CHANNEL);
                    intent.putIntegerArrayListExtra("excluded", getCurrentContactIDs());
                    if (contact.getColor() != null) {
                        intent.putExtra("theme_color", contact.getColor());
                    }
                    //add users to channels
                    startActivityForResult(intent, ADD_MEMBERS_TO_GROUP);
                }
                break;
        }
    }

    /**
     * Opens the picker in kick mode for this chat; the chosen ids come back under "ids" with
     * REMOVE_MEMBERS_FROM_GROUP.
     */
    public void removeUser() {
        Intent intent = new Intent(this, ContactSelectionActivity.class);
        intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_KICK_USERS);
        intent.putExtra("contactid", contact.getId());
        if (contact.getColor() != null) {
            intent.putExtra("theme_color", contact.getColor());
        }
        startActivityForResult(intent, REMOVE_MEMBERS_FROM_GROUP);
    }

    @NonNull
    private ArrayList<Integer> getCurrentContactIDs() {
        ArrayList<Integer> currentContacts = new ArrayList<>();
        for (ContactObj contact : contacts) {
            currentContacts.add(contact.getId());
        }
        return currentContacts;
    }

    /**
     * Opens the color chooser seeded with the current color string, which may be null.
     */
    private void changeColor() {
        Intent intent = new Intent(this, ColorChooserActivity.class);
        intent.putExtra("INITIAL_COLOR", contact.getColor());
        startActivityForResult(intent, TEAM_COLOR_RESULT);
    }

    /**
     * Color.parseColor runs first, so a string it cannot parse throws before anything is saved or
     * sent. After that the team is saved, its cached copy is updated, the avatar cache is cleared
     * and the change is queued for the server. Then each channel of the team takes the same color.
     */
    private void updateTeamColor(String color) {
        updateTeamColorUI(Color.parseColor(color));

        contact.setColor(color);
        getContactsStateManager().save(contact);
        GroupsAndFriendsFragment.addOrUpdateCachedTeam(contact);
        GroupAvatarHelper.clearCache(this);
        String jid = contact.getJid();
        // Only the color argument is filled; the description update uses the last slot instead.
        addXMPPAction(new XMPPActions.UpdateSuperGroupAction(jid, null, color, null));

        List<ContactObj> teamChannels = getContactsStateManager().loadChannels(contact);
        for (ContactObj channel : teamChannels) {
            // When setColor reports a change, the channel's cached group avatar is removed. Every
            // channel is saved either way, but only channels with a chat are refreshed in the chat
            // list.
            if (channel.setColor(color)) {
                GroupAvatarHelper.removeGroupAvatar(this, channel);
            }
            getContactsStateManager().save(channel);
            if (channel.hasChat()) {
                ChatListFragment.updateChatContact(channel);
            }
        }
    }

    /**
     * Updates the label, saves the description locally and queues the change with only the
     * description argument filled. Unlike the color change, nothing is passed on to channels.
     */
    private void updateTeamDescription(String newDescription) {
        groupDescription.setText(newDescription);

        contact.setDescription(newDescription);
        getContactsStateManager().save(contact);
        String jid = contact.getJid();
        addXMPPAction(new XMPPActions.UpdateSuperGroupAction(jid, null, null, newDescription));
    }

    /**
     * Tints the swatch and re-themes the screen with the same color int.
     */
    private void updateTeamColorUI(int color) {
        colorView.setColorFilter(color);
        TeamsHelper.initChannelTheme(this, color);
    }

    /**
     * Prefills the editor with the name on screen and does not allow an empty value. The result
     * comes back as RENAME_GROUP.
     */
    private void renameGroup() {
        Intent intent = new Intent(this, EditValueActivity.class);
        intent.putExtra("current_value", groupName.getText().toString());
        intent.putExtra("is_empty_value_not_allowed", true);
        if (contact!=null && contact.getColor() != null) {
            intent.putExtra("theme_color", contact.getColor());
        }
        startActivityForResult(intent, RENAME_GROUP);
    }

    /**
     * Prefills the current description, or an empty string when it is null, and allows an empty
     * value, so a description can be cleared.
     */
    private void changeDescription() {
        Intent intent = new Intent(this, EditValueActivity.class);
        intent.putExtra("current_value", contact.getDescription() == null ? "" : contact.getDescription());
        intent.putExtra("is_empty_value_not_allowed", false);
        if (contact!=null && contact.getColor() != null) {
            intent.putExtra("theme_color", contact.getColor());
        }
        startActivityForResult(intent, TEAM_DESCRIPTION_RESULT);
    }

    /**
     * Shows the cached small avatar, or a placeholder when no cached bitmap exists.
     */
    private void initAvatar(ImageView groupProfileAvatar, ContactObj tempGroupContact) {
        Bitmap bm = tempGroupContact.getCachedSmallAvatar();
        if (bm != null) {
            groupProfileAvatar.setImageBitmap(bm);
        } else {
            groupProfileAvatar.setImageBitmap(tempGroupContact.getPlaceholderAvatar(getApplicationContext()));
        }
    }

    /**
     * The listener is removed before setChecked so that setting the initial state does not hide or
     * unhide the channel. Checked means shown. The new listener branches on the stored hidden flag
     * rather than on isChecked. For example, a hidden channel starts unchecked; turning it on
     * finds isChatHidden true and calls unHideChannel.
     */
    private void initHideTextAndSwitch() {
        hideSwitch.setOnCheckedChangeListener(null);

        CompoundButton.OnCheckedChangeListener switchChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contact.isChatHidden()) {
                    getContactsStateManager().unHideChannel(contact);
                    hideChatTitle.setText(R.string.show_and_notify);
                    hideChatExplanation.setText(R.string.show_in_chat_list);
                } else {
                    getContactsStateManager().hideChannel(contact);
                    hideChatTitle.setText(R.string.hide_and_mute);
                    hideChatExplanation.setText(R.string.hide_from_chat_list);
                    AnalyticsUtils.track("Muted Subgroup", "fromScreen", "Subgroup Settings");
                }
                refreshSwitchColors();
                AnalyticsUtils.track("Toggled Include In Chat List Button");
            }
        };

        // The starting state is the inverse of the hidden flag, and the texts describe the current
        // state.
        if (contact.isChatHidden()) {
            hideSwitch.setChecked(false);
            hideChatTitle.setText(R.string.hide_and_mute);
            hideChatExplanation.setText(R.string.hide_from_chat_list);
        } else {
            hideSwitch.setChecked(true);
            hideChatTitle.setText(R.string.show_and_notify);
            hideChatExplanation.setText(R.string.show_in_chat_list);
        }

        hideSwitch.setOnCheckedChangeListener(switchChange);
        refreshSwitchColors();
    }

    /**
     * The switch is looked up here, so notificationSwitch stays null for kinds that never call
     * this method, which refreshSwitchColors checks for. Removing the listener first keeps the
     * stored preference from being written again while the switch is seeded.
     */
    private void initNotificationSwitch() {
        notificationSwitch = (Switch) findViewById(R.id.chatinfo_notification_switch);
        notificationSwitch.setOnCheckedChangeListener(null);
        notificationSwitch.setChecked(PreferenceUtils.getChatNotificationEnabled(getApplicationContext(), contact));
        notificationSwitch.setOnCheckedChangeListener(notificationChangeListener);
        refreshSwitchColors();
    }

    /**
     * Only channels are recolored: a checked switch takes the contact's color, and an unchecked
     * one takes the fixed color string.
     */
    private void refreshSwitchColors() {
        if (contact.isChannel()) {
            if (hideSwitch != null) {
                AndroidUtil.applyColorForView(hideSwitch, hideSwitch.isChecked() ? contact.getColor() : "#ECECEC");
            }
            if (notificationSwitch != null) {
                AndroidUtil.applyColorForView(notificationSwitch, notificationSwitch.isChecked() ? contact.getColor() : "#ECECEC");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored entirely.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The label is updated at once, and the subject change is handed to
                // ContactsStateManager for group and super group alike.
                case RENAME_GROUP:
                    if (data != null) {
                        String newSubject = data.getStringExtra("new_value");
                        groupName.setText(newSubject);
                        getContactsStateManager().updateGroupOrSuperGroupSubject(contact, newSubject);
                        if (contact.isTeam()) {
                            AnalyticsUtils.track("Super Group Settings Name Changed", "teamName", newSubject);
                            AnalyticsUtils.track("Edited Super Group Name", "fromScreen", "Super Group Settings", "name", newSubject);
                        } else if (contact.isChannel()) {
                            AnalyticsUtils.track("Subgroup Settings Name Changed", "channelName", newSubject);
                        }
                    }
                    break;
                // A missing or empty id list is ignored. Otherwise a new group JID is generated
                // locally and a CreateGroupAction is queued with the chosen ids.
                case CREATE_NEW_GROUP:
                    if (data != null) {
                        ArrayList<Integer> newGroupContactIds = data.getIntegerArrayListExtra("ids");

                        if (newGroupContactIds != null && newGroupContactIds.size() > 0) {
                            String groupJID = ContactsStateManager.generateGroupJID();
                            addXMPPAction(new XMPPActions.CreateGroupAction(groupJID, newGroupContactIds, this));
                        }
                    }
                    break;
                // Teams read "ids" and call addMembersToTeam with empty callbacks. Channels read
                // members_ids and non_members_ids separately for addUsersToSubGroup. Plain groups
                // go through addMembersToGroup.
                case ADD_MEMBERS_TO_GROUP:
                    if (data != null) {
                        if (contact.isTeam()) {
                            ArrayList<Integer> contactIds = data.getIntegerArrayListExtra("ids");
                            teamsHelper.addMembersToTeam(contact.getJid(), contactIds, new TeamsHelper.OnInvitedToTeamCallback() {
                                @Override
                                public void onInvited() {
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                            AnalyticsUtils.track("Added Users to Super Group", "zalleriaContactSelected", TeamsHelper.generateUsersString(contactIds, getContactsStateManager()));
                        } else if (contact.isChannel()) {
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
                // Teams use the super-group kick action, and groups and channels share the other;
                // one action is queued per member.
                case REMOVE_MEMBERS_FROM_GROUP:
                    if (data != null) {
                        ArrayList<Integer> contactIds = data.getIntegerArrayListExtra("ids");
                        if (contact.isTeam()) {
                            kickMembersFromSuperGroup(contactIds);
                            AnalyticsUtils.track("Kicked Someone from Super Group", "superGroupMembersCount", contact.getGroupRosterCount());
                        } else {
                            kickMembersFromGroupOrSubgroup(contactIds);
                            AnalyticsUtils.track("Kicked Someone from Group", "wasSubgroup", contact.isChannel(), "groupMembersCount", contact.getGroupRosterCount());
                        }
                    }
                    break;
            // The color is applied only when the chooser returns a non-null value that differs
            // from the current color.
            case TEAM_COLOR_RESULT:
                    String newColor = data.getStringExtra("COLOR_RESULT");
                    if (newColor != null && !newColor.equals(contact.getColor())) {
                        updateTeamColor(newColor);
                        AnalyticsUtils.track("Super Group Settings Color Changed", "teamColor", newColor);
                    }
                    break;
                // As with color, an unchanged or null description is not saved or sent.
                case TEAM_DESCRIPTION_RESULT:
                    if (data != null) {
                        String newDescription = data.getStringExtra("new_value");
                        if (newDescription != null && !newDescription.equals(contact.getDescription())) {
                            updateTeamDescription(newDescription);
                            if (contact.isTeam()) {
                                AnalyticsUtils.track("Super Group Settings Description Changed", "teamDescription", newDescription);
                            }
                        }
                    }
                    break;
                // Copies the picked content into a new temp file in the cache dir, fixes its
                // rotation when the read rotation is above 0, and crops it square. Any exception
                // is printed and no crop starts.
                case RESULT_PICK_PHOTO:
                    if (data != null) {
                        Uri avatarUri = data.getData();

                        if (avatarUri != null) {
                            File outputDir = getCacheDir();
                            tmpCropFile = null;
                            try {
                                tmpCropFile = File.createTempFile("editgroupavatar", null, outputDir);

                                ImageUtils.copyStreamToFile(getContentResolver().openInputStream(data.getData()), tmpCropFile);

                                int rotation = ImageUtils.getImageRotation(tmpCropFile);

                                if (rotation > 0) {
                                    ImageUtils.fixRotation(tmpCropFile, rotation);
                                }

                                // Source and destination are the same file, so the crop overwrites
                                // the copied image.
                                Crop.of(Uri.fromFile(tmpCropFile), Uri.fromFile(tmpCropFile)).asSquare().start(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * An empty list shows a toast and stops. Otherwise invites are sent and the new contacts are
     * added to the grid at once. For 3 ids, a roster request is queued, waitingForRoster becomes
     * true and a blocking dialog stays up until gotRoster and then triggerUpdate run; for 1 id, no
     * dialog is shown.
     */
    private void addMembersToGroup(List<Integer> contactIds) {
        if (contactIds.size() < 1) {
            Toast.makeText(this, R.string.expandGroupPeopleRequired, Toast.LENGTH_SHORT).show();
            return;
        }

        getContactsStateManager().sendGroupInvites(contact.getJid(), contactIds);
        AnalyticsUtils.track("Added Members to Group Chat");


        if (contactIds.size() > 1) {
            addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
            waitingForRoster = true;
            showProgressDialog();
        }

        if (contactIds.size() > 0) {
            List<ContactObj> addedContacts = getContactsStateManager().loadContacts(contactIds);
            // Adding to the shared list keeps the grid and the excluded ids for later pickers
            // current before the roster arrives.
            contacts.addAll(addedContacts);
            groupInfoUsers.setContacts(contacts, contact.isGeneralChannel());
        }
    }

    /**
     * Each call creates a new spinner dialog that cannot be cancelled and stores it in
     * progressDialog, replacing any earlier reference.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.adding_members_in_progress));
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is stored, so repeated calls are harmless.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Non-members are first invited to the parent super group; only after onInvited are all ids,
     * members and non-members together, invited to the channel. A failure just closes the dialog.
     * With no non-members, the members are invited to the channel directly.
     */
    private void addUsersToChannel(Intent data) {
        showProgressDialog();
        ArrayList<Integer> membersContactsIds = data.getIntegerArrayListExtra("members_ids");
        final ArrayList<Integer> nonMembersContactsIds = data.getIntegerArrayListExtra("non_members_ids");

        if (nonMembersContactsIds.size() > 0) {
            final ArrayList<Integer> allContactsIDs = new ArrayList<>();
            allContactsIDs.addAll(membersContactsIds);
            allContactsIDs.addAll(nonMembersContactsIds);

            // contact.teamIDs is the key used to look up the parent team, and it is also passed
            // below as the team JID.
            ContactObj team = getContactsStateManager().getContactByJIDOrPublicToken(contact.teamIDs);
            teamsHelper.addMembersToTeam(team.getJid(), nonMembersContactsIds, new TeamsHelper.OnInvitedToTeamCallback() {
                @Override
                public void onInvited() {
                    addMembersToChannel(contact.teamIDs, allContactsIDs);
                }

                @Override
                public void onFailure() {
                    stopProgressDialog();
                }
            });
        } else {
            addMembersToChannel(contact.teamIDs, membersContactsIds);
        }

        AnalyticsUtils.track("Added Users to Subgroup", "nonZalleriaContactsSelected", TeamsHelper.generateUsersString(nonMembersContactsIds, getContactsStateManager()));
        AnalyticsUtils.track("Added Users to Subgroup", "zalleriaContactsSelected", TeamsHelper.generateUsersString(membersContactsIds, getContactsStateManager()));
    }

    /**
     * Loads the contacts for the ids and queues one invite for all of them with the channel's
     * subject. Whatever packet comes back, the callback tracks the event and closes the dialog.
     */
    public void addMembersToChannel(String teamJid, ArrayList<Integer> allContactsIDs) {
        final List<ContactObj> invitees = getContactsStateManager().loadContacts(allContactsIDs);
        addXMPPAction(new XMPPActions.InviteToSubgroupAction(teamJid, contact.getSubject(), invitees, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                AnalyticsUtils.track("Added Members to Subgroup");
                stopProgressDialog();
            }
        }));
    }

    /**
     * Queues one kick action for each loaded member, addressed by the chat JID and the member's
     * JID username.
     */
    public void kickMembersFromGroupOrSubgroup(ArrayList<Integer> memberIdsToKick) {
        List<ContactObj> membersToKick = getContactsStateManager().loadContacts(memberIdsToKick);
        for (ContactObj member : membersToKick) {
            addXMPPAction(new XMPPActions.KickFromGroupOrSubgroupAction(contact.getJid(), member.getJidUsername()));
        }
    }

    /**
     * Same as kickMembersFromGroupOrSubgroup, but uses the super-group kick action.
     */
    public void kickMembersFromSuperGroup(ArrayList<Integer> memberIdsToKick) {
        List<ContactObj> membersToKick = getContactsStateManager().loadContacts(memberIdsToKick);
        for (ContactObj member : membersToKick) {
            addXMPPAction(new XMPPActions.KickFromSuperGroupAction(contact.getJid(), member.getJidUsername()));
        }
    }

    /**
     * Reloads the contact by id before applying the layout again, so edits made in other screens
     * show up on return. A null contact stays null.
     */
    @Override
    public void onStart() {
        if (contact != null) {
            contact = getContactsStateManager().getContactByID(contact.getId());
        }
        initGroupData(contact);
        super.onStart();
    }

    /**
     * Only clears the flag; the dialog closes at the next triggerUpdate.
     */
    public void gotRoster() {
        waitingForRoster = false;
    }

    /**
     * Asks the UIUpdater to redraw when a contact exists, and closes the progress dialog unless a
     * roster is still awaited.
     */
    @Override
    public void triggerUpdate() {
        if (getUIUpdater() != null && contact != null) {
            getUIUpdater().remoteUpdate();
        }
        if (!waitingForRoster) {
            stopProgressDialog();
        }
    }

    /**
     * Once the XMPP service is bound, asks for a fresh roster: groups and channels queue
     * GetGroupRosterAction, and teams go through refreshTeamRoster. Solo chats request nothing.
     */
    @Override
    public void onServiceConnected(XMPPBinder binder) {
        if (contact != null) {
            switch (contact.type) {
                case ContactObj.TYPE_GROUP:
                case ContactObj.TYPE_PUBLIC_CHANNEL:
                case ContactObj.TYPE_PRIVATE_CHANNEL:
                    addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
                    break;
                case ContactObj.TYPE_TEAM:
                    getContactsStateManager().refreshTeamRoster(contact);
                    break;
            }
        }
    }

    /**
     * Finishes when there is no contact or when reload returns null. A channel with membership
     * status 0 ends with the kicked result. Otherwise it picks the single-user or multi-user
     * layout and rebuilds contacts.
     */
    Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            if (contact == null) {
                finish();
                return;
            }

            contact = getContactsStateManager().reload(contact);

            if (contact == null) {
                finish();
                return;
            }

            if (contact.getContactOrMembershipStatus() == 0 && contact.isChannel()) {
                //kicked from subgroup
                Intent data = new Intent();
                data.putExtra(KICKED_FROM_SUBGROUP, true);
                setResult(RESULT_CANCELED, data);
                finish();
                return;
            }

            // A solo chat, or a group whose roster count is exactly 1, uses the single-user layout
            // with that one person.
            if (contact.isSoloChat() || contact.getGroupRosterCount() == 1) {
                singleUserMainContainer.setVisibility(View.VISIBLE);
                users1Container.setVisibility(View.GONE);
                users2Container.setVisibility(View.GONE);

                ContactObj shownContact;
                if (contact.isSoloChat()) {
                    shownContact = contact;
                } else {
                    // The roster set holds one entry here, and that JID or token is resolved to
                    // its contact.
                    shownContact = getContactsStateManager().getContactByJIDOrPublicToken(contact.getGroupRosterShallowClone().iterator().next());
                }

                updateSingleUser(shownContact);

                contacts = new LinkedList<>();
                contacts.add(shownContact);
                groupInfoUsers.setContacts(contacts, contact.isGeneralChannel());
            } else {
                singleUserMainContainer.setVisibility(View.GONE);
                users1Container.setVisibility(View.VISIBLE);
                users2Container.setVisibility(View.VISIBLE);

                // Works on a shallow clone of the roster set, then resolves every entry to a
                // contact.
                Set<String> rosterJIDs = contact.getGroupRosterShallowClone();
                contacts = getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
                groupInfoUsers.setContacts(contacts, contact.isGeneralChannel());
            }
        }
    };

    /**
     * The confirmation text depends on the contact's kind, and Cancel does nothing. On OK, a team
     * is left through LeaveSuperGroupAction and its local conversation is deleted only after a
     * response without an error. Other kinds queue LeaveGroupAction.
     */
    private void confirmDeleteConversation(final ContactObj contact) {
        String message;
        if (contact.isChannel()) {
            message = getString(R.string.chat_list_confirm_delete_subgroup);
        } else if (contact.isTeam()) {
            message = getString(R.string.chat_list_confirm_delete_super_group);
        } else {
            message = getString(R.string.chat_list_confirm_delete_group);
        }

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (contact.isTeam()) {
                            // The JID is kept in a final local so that the callback deletes the
                            // same conversation.
                            final String superGroupJid = contact.getJid();
                            addXMPPAction(new XMPPActions.LeaveSuperGroupAction(contact.getJid(), new IQPacketCallback() {
                                @Override
                                public void onReceive(final Packet packet) {
                                    // A packet counts as failed when it carries an error or is an
                                    // IQ of type error.
                                    if (packet.getError() != null || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                                        // The error is shown through runOnUiThread, and skipped if
                                        // the activity is already finishing.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (!isFinishing()) {
                                                    AndroidUtil.showErrorMessage(ChatInfoActivity.this, "Server error");
                                                }
                                            }
                                        });
                                    } else {
                                        getContactsStateManager().deleteAndOrLeaveConversation(superGroupJid);
                                    }
                                }
                            }));

                            AnalyticsUtils.trackLeftTeamAction(contact);
                        } else {
                            addXMPPAction(new XMPPActions.LeaveGroupAction(contact));

                            AnalyticsUtils.track("Left Group", "wasKicked", false, "wasSubgroup", contact.isChannel());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The home button finishes the activity; other items go to the superclass, and its return
     * value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    /**
     * Returns the same screen name for every kind of chat.
     */
    @Override
    public String getScreenName() {
        return "Group Chat Info View";
    }
}
