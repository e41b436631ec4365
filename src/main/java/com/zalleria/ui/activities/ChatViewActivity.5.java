package com.zalleria.ui.activities;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener {
    /**
     * This field is static, so every instance of this activity shares the same current chat.
     */
    static ContactObj contact;
    protected TextView introChatTitle;
    protected LinearLayout introContainer;
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    SoftKeyboard mSoftKeyboard;
    private SubGroupsFragment subGroupsFragment;
    private int subgroupPreviewMode;

    public void initIntro() {
        if (introContainer != null) {
            // init views
            final ImageView channelIcon = (ImageView) introContainer.findViewById(R.id.intro_channel_icon);
            TextView channelCount = (TextView) introContainer.findViewById(R.id.intro_channel_count);
            TextView teamName = (TextView) introContainer.findViewById(R.id.intro_team_name);
            TextView chatPrivacyDescription = (TextView) introContainer.findViewById(R.id.into_chat_privacy_description);
            TextView introLink = (TextView) introContainer.findViewById(R.id.intro_link);
            LinearLayout introNotificationContainer = (LinearLayout) introContainer.findViewById(R.id.intro_notification);
            FrameLayout addUserRoot = (FrameLayout) introContainer.findViewById(R.id.add_user_button);
            View avatarsFirstTagView = channelIcon; // use icon view as tag for removing avtars first group
            View avatarsSecondTagView = introChatTitle; // use title view as tag for removing avatars second group

            // Rows added by an earlier call are found through the tags and removed first. Without
            // this, every call of initIntro would stack another set of avatars into the container.
            Object avatarsFirstView = channelIcon.getTag();
            if (avatarsFirstView != null) {
                introContainer.removeView((View) avatarsFirstView);
            }
            Object avatarsSecondView = introChatTitle.getTag();
            if (avatarsSecondView != null) {
                introContainer.removeView((View) avatarsSecondView);
            }
            Set<String> roster = contact.getGroupRosterShallowClone();
            if (contact.isChannel()) { // channel
                final int color = contact.getResolvedColor(getResources());
                channelIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                introChatTitle.setText(contact.getDisplayableName());
                updateComplexEllipsize(introChatTitle);
                // A null roster counts as zero members, which gives "0 members".
                final int usersCount = (roster != null) ? roster.size() : 0;
                if (usersCount == 1) {
                    channelCount.setText(usersCount + " member");
                } else {
                    channelCount.setText(usersCount + " members");
                }
                String teamNameTitle = contact.getTeamNameForChannel();
                teamName.setText(teamNameTitle);
                teamName.setTextColor(color);
                introChatTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDrawer(true);
                    }
                });
                teamName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openDrawer(true);
                    }
                });
                if (contact.type == 4) {
                    channelIcon.setImageDrawable(getResources().getDrawable(R.drawable.team_lock_lightweight));
                } else {
                    channelIcon.setImageDrawable(getResources().getDrawable(R.drawable.team_channel));
                }
                chatPrivacyDescription.setVisibility(View.GONE);
                // In preview mode 1, the switch is left without a listener or initial state.
                if (subgroupPreviewMode != 1) {
                    introNotificationContainer.setVisibility(View.VISIBLE);
                    initNotificationTextAndSwitch(introNotificationContainer);
                }
                addUserRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddUserToSubgroupScreen();
                    }
                });
                channelIcon.setVisibility(View.VISIBLE);
                channelCount.setVisibility(View.VISIBLE);
                teamName.setVisibility(View.VISIBLE);
                introNotificationContainer.setVisibility(View.VISIBLE);
                addUserRoot.setVisibility(View.VISIBLE);
                chatPrivacyDescription.setVisibility(View.GONE);
                introLink.setVisibility(View.GONE);
            } else if (!contact.isSoloChat()) { // group chat
                List<ContactObj> contacts = getContactsStateManager().getContactsByJIDOrPublicToken(roster);
                // show 2 lines with 4 items on each line
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                int i = 0;
                RoundedImageView imageView;
                imageView = null;
                // This loop variable shadows the static contact field. Inside the loop, contact is
                // the member, so the profile click opens that member. Outside the loop, contact is
                // the chat again.
                for (final ContactObj contact : contacts) {
                    imageView = prepareIntroAvatar(contact, i % 4);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatViewActivity.this, ProfileActivity.class);
                            intent.putExtra("CONTACT_ID", contact.getId());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(imageView);
                    i++;
                    // Avatars are added to the container only at the row break or after the loop.
                    // The first row goes to index 0 only when a second row will follow; otherwise
                    // it is added below as the single row.
                    if (i == 4) { // next row if total number of contacts is bigger than 4
                        if (contacts.size() > 4) {
                            introContainer.addView(linearLayout, 0);
                            avatarsFirstTagView.setTag(linearLayout);
                            linearLayout = new LinearLayout(this);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        }
                    } else if (i == 7) { // if users more than 7 - show "+n"
                        break;
                    }
                }
                if (contacts.size() > 7) { // if users more than 7 - show "+n"
                    // Example: 10 members show 7 avatars and "+3". The cast of imageView's layout
                    // params below depends on this branch being reached only after seven avatars
                    // exist, so imageView is never null here.
                    int additionalCount = contacts.size() - 7;
                    TextView additionalCountTextView = new TextView(this);
                    LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    // Size and left/bottom margins are copied from the seventh avatar, which sits
                    // in column 2. The right margin stays 0, matching what prepareIntroAvatar
                    // gives column 3, so the "+n" cell lines up as the last slot.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageLayoutParams.width, imageLayoutParams.height);
                    layoutParams.leftMargin = imageLayoutParams.leftMargin;
                    layoutParams.bottomMargin = imageLayoutParams.bottomMargin;
                    additionalCountTextView.setLayoutParams(layoutParams);
                    additionalCountTextView.setTextColor(Color.parseColor("#737373"));
                    additionalCountTextView.setTextSize(30);
                    additionalCountTextView.setText("+" + additionalCount);
                    additionalCountTextView.setGravity(Gravity.CENTER);
                    additionalCountTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_light_gray_normal));
                    additionalCountTextView.setClickable(true);
                    additionalCountTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatViewActivity.this, UsersListActivity.class);
                            // Unlike the member clicks, this is the static chat contact, so the
                            // users list opens for the whole group.
                            intent.putExtra("CONTACT_ID", contact.getId());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(additionalCountTextView);
                }
                // With more than four members, the first row already sits at index 0, so this
                // second row goes directly below it at index 1.
                if (contacts.size() > 4) {
                    introContainer.addView(linearLayout, 1);
                    avatarsSecondTagView.setTag(linearLayout);
                } else {
                    introContainer.addView(linearLayout, 0);
                    avatarsFirstTagView.setTag(linearLayout);
                }
                String namesTitle = TeamsHelper.getNamesTitle(contacts, 7);
                introChatTitle.setText(namesTitle);
                SpannableStringBuilder ssb = new SpannableStringBuilder("Group invite link: " + ChatViewActivity.contact.getGroupInviteUrl(null));
                // The span starts after the prefix, so only the URL is coloured and the label
                // keeps the default text colour.
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#1194f6")),
                        "Group invite link: ".length(),
                        ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                introLink.setText(ssb);
                introLink.setVisibility(View.VISIBLE);
                introLink.setClickable(true);
                introLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.shareInviteLink(ChatViewActivity.this, ChatViewActivity.contact);
                    }
                });
                introLink.setVisibility(View.VISIBLE);
                chatPrivacyDescription.setVisibility(View.GONE);
                channelIcon.setVisibility(View.GONE);
                channelCount.setVisibility(View.GONE);
                teamName.setVisibility(View.GONE);
                introNotificationContainer.setVisibility(View.GONE);
                addUserRoot.setVisibility(View.GONE);
            } else { // solo chats
                final RoundedImageView imageView = prepareIntroAvatar(contact, 0);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatViewActivity.this, ProfileActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);
                    }
                });
                introContainer.addView(imageView, 0);
                avatarsFirstTagView.setTag(imageView);
                introChatTitle.setText(contact.getDisplayableName());
                chatPrivacyDescription.setText(R.string.this_chat_is_private_and_encrypted);
                chatPrivacyDescription.setVisibility(View.VISIBLE);
                channelIcon.setVisibility(View.GONE);
                channelCount.setVisibility(View.GONE);
                teamName.setVisibility(View.GONE);
                introNotificationContainer.setVisibility(View.GONE);
                addUserRoot.setVisibility(View.GONE);
                introLink.setVisibility(View.GONE);
            }

            // if group chat is empty (do not know about members), get group roster
            if ((roster == null || roster.size() == 0) && !contact.isSoloChat()) {
                addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
            }
            refreshIntroChatHistoryProgressBarVisibility();
            // The title switches to white while the video stream fragment is visible, so it stays
            // readable over the video.
            introChatTitle.setTextColor(getResources().getColor(isVideoStreamFragmentVisible() ? android.R.color.white : android.R.color.black));
            // show
            introContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void updateComplexEllipsize(final TextView channelName) {
        // The check is posted so it runs after the title has been laid out; before layout it
        // cannot tell whether the text is ellipsized. Unclipped titles wrap their text, and
        // clipped ones take the remaining width with weight 1.
        channelName.post(new Runnable() {
            @Override
            public void run() {
                boolean ellipsized = ViewUtils.isEllipsized(channelName);
                if (!ellipsized) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelName.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.weight = 0;
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelName.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.weight = 1;
                }
            }
        });
    }

    private void initNotificationTextAndSwitch(View notificationContainer) {
        final Switch notificationSwitch = (Switch) notificationContainer.findViewById(R.id.intro_notification_switch);
        final TextView notificationText = (TextView) notificationContainer.findViewById(R.id.intro_notification_text);
        // switch is on if the chat is not hidden or notifications are enabled for this chat
        boolean isNotificationEnabled = !contact.isChatHidden();
        // A non-short-circuit OR, so both the hidden flag and the preference are read. The switch
        // is on if either one allows notifications.
        isNotificationEnabled = isNotificationEnabled | PreferenceUtils.getChatNotificationEnabled(getApplicationContext(), contact);
        // The listener is detached before setChecked, so setting the initial state does not hide
        // or unhide the channel or send an analytics event.
        notificationSwitch.setOnCheckedChangeListener(null);
        notificationSwitch.setChecked(isNotificationEnabled);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked) {//unhide
                    getContactsStateManager().unHideChannel(contact);
                    AndroidUtil.applyColorForView(notificationSwitch, contact.getColor());
                    notificationText.setText(R.string.show_in_chat_list);
                } else {//hide
                    getContactsStateManager().hideChannel(contact);
                    AndroidUtil.applyColorForView(notificationSwitch, "#ECECEC");
                    notificationText.setText(R.string.hide_from_chat_list);
                    AnalyticsUtils.track("Muted Subgroup", "fromScreen", "Chat Placeholder");
                }
                if (subGroupsFragment != null) {
                    subGroupsFragment.refresh();
                }
            }
        });
        // The initial colour and text mirror the listener's two branches, because the listener is
        // not fired for the initial state.
        if (notificationSwitch.isChecked() == true) {
            AndroidUtil.applyColorForView(notificationSwitch, contact.getColor());
            notificationText.setText(R.string.show_in_chat_list);
        } else {
            AndroidUtil.applyColorForView(notificationSwitch, "#ECECEC");
            notificationText.setText(R.string.hide_from_chat_list);
        }
    }

    @NonNull
    private RoundedImageView prepareIntroAvatar(ContactObj contact, int count) {
        RoundedImageView imageView = new RoundedImageView(this);
        imageView.setOval(true);
        // round images
        int leftRightIntroPadding = (int) (getResources().getDimension(R.dimen.intro_left_right_padding));
        float internalPadding = getResources().getDimension(R.dimen.intro_internal_padding);
        // Each row holds four avatars with the internal padding between them. The outer margin is
        // reduced by one internal padding per side, and eight internal paddings are subtracted in
        // total. Example: a 1080 px screen, 48 px outer padding and 8 px internal padding give
        // (1080 - 80 - 64) / 4 = 234 px per avatar.
        int width = (int) (ViewUtils.getScreenWidth(this) - 2 * (leftRightIntroPadding - internalPadding) - 8 * internalPadding) / 4;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
        layoutParams.bottomMargin = ViewUtils.getPxFromDP(this, 6);
        // The first column has no left margin and the fourth no right margin, which keeps each row
        // flush with the outer padding used in the width.
        layoutParams.leftMargin = (count == 0) ? 0 : (int) internalPadding;
        layoutParams.rightMargin = (count == 3) ? 0 : (int) internalPadding;
        imageView.setLayoutParams(layoutParams);

        setAvatar(imageView,contact);

        return imageView;
    }

    private void setAvatar(ImageView imageView, ContactObj contactObj) {
        Bitmap bm = contactObj.getFullAvatar();
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            imageView.setImageBitmap(contactObj.getMediumPlaceholderAvatar(this));
        }
    }

    /*
    join channel
     */
    public void joinChannel(final ContactObj contact) {
        // Local history and the special message lists are cleared and saved before the join
        // request, so the channel starts empty whatever the server answers.
        clearHistoryForContact(contact);
        setNeedClearMessagesAdapter();
        // reset also special lists
        contact.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
        getContactsStateManager().save(contact);
        String teamJID = contact.teamIDs;
        String channelName = contact.getChannelName();
        addXMPPAction(new XMPPActions.JoinSubgroupAction(teamJID, channelName, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                // A join counts as successful only when the packet carries no error and, if it is
                // an IQ, its type is not error.
                if (packet.getError() == null &&
                        !((packet instanceof IQ) && ((IQ) packet).getType() == IQ.Type.error)) {
                    ContactObj channelContact = getContactsStateManager().getContactByJIDOrPublicToken(contact.getJid());
                    if (channelContact != null) {
                        // These steps run only when the status is not already 5, so a repeated
                        // success leaves the roster and status as they are.
                        if (channelContact.getContactOrMembershipStatus() != 5) {
                            channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
                            channelContact.setContactOrMembershipStatus(5);
                        }
                        GroupAvatarHelper.removeGroupAvatar(ChatViewActivity.this, channelContact);
                        if (channelContact.hasChat()) {
                            ChatListFragment.updateChatContact(channelContact);
                        }
                        getContactsStateManager().save(channelContact);
                    }
                    // Preview mode is reset before initIntro runs, so the channel intro now sets
                    // up the notification switch.
                    subgroupPreviewMode = 0;
                    // Only view work is posted to the UI thread; the model and state-manager
                    // updates above happen directly in the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initChannelPreviewIfNeeded();
                            initIntro();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No error dialog is shown once the activity is finishing.
                            if (!isFinishing()) {
                                AndroidUtil.showErrorMessage(ChatViewActivity.this, "Server error");
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * Returns false when no contact is set.
     */
    private boolean isNotBotChat() {
        return contact != null && !contact.isZalleriaBot();
    }


    /**
     * check if there is some forwarded content
     */
    private void pickupForwardedContent() {
        Intent intent = getIntent();
        ArrayList<String> forwardedMessageXMPPIDs = intent.getStringArrayListExtra("forwardedMessagesXMPPIDs");
        // Forwarded message IDs take precedence: when they are present, the text and image extras
        // are not read in this call.
        if (forwardedMessageXMPPIDs != null && forwardedMessageXMPPIDs.size() > 0) {
            // remove to do not duplicate
            intent.removeExtra("forwardedMessagesXMPPIDs");
            List<ChatHistoryRow> forwardedMessages = new ArrayList<ChatHistoryRow>();
            for (String forwardedMessageXMPPID : forwardedMessageXMPPIDs) {
                // IDs with no stored message are skipped, so fewer rows than IDs may be forwarded.
                ChatHistoryRow chatHistoryRow = getChatViewStateManager().getMessage(forwardedMessageXMPPID);
                if (chatHistoryRow != null) {
                    forwardedMessages.add(chatHistoryRow);
                }
            }
            Collections.sort(forwardedMessages, new Comparator<ChatHistoryRow>() {
                @Override
                public int compare(ChatHistoryRow lhs, ChatHistoryRow rhs) {
                    // The long difference is reduced to its sign rather than cast to int, because
                    // the cast could truncate large gaps and give the wrong order. Sorting
                    // ascending forwards the oldest message first.
                    long result = lhs.timestamp - rhs.timestamp;
                    return (result < 0) ? -1 : ((result > 0) ? 1 : 0);
                }
            });

            for (ChatHistoryRow chatHistoryRow : forwardedMessages) {
                forwardMessage(chatHistoryRow);
            }
        } else {
            String forwardText = intent.getStringExtra("proximity.forwardtext");
            String forwardImage = intent.getStringExtra("proximity.forwardimage");
            ArrayList<Uri> forwardImages = intent.getParcelableArrayListExtra("proximity.forwardimages");

            if (forwardText != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardtext");

                // The cursor is placed at the end of the forwarded text.
                mOutEditText.setText(forwardText);
                mOutEditText.setSelection(forwardText.length());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEmojis(false);
                        mSoftKeyboard.openSoftKeyboard();
                    }
                });
            }
            if (forwardImage != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardimage");
                sendMedia(Uri.parse(forwardImage));
            }
            if (forwardImages != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardimages");
                for (Uri uri : forwardImages) {
                    sendMedia(uri);
                }
            }
        }
    }

    /**
     * Check if some media came from custom camera
     */
    private void pickupCustomCameraMainScreenContent() {
        String customCameraDataPath = getIntent().getStringExtra("proximity.forwardcustomcamera");
        // The path and time are copied into the result extras, and the intent is replayed through
        // onActivityResult with request code 22. A missing time extra defaults to 0.
        if (customCameraDataPath != null && customCameraDataPath.length() > 0) {
            Integer customCameraDataDisappearingTime = getIntent().getIntExtra("proximity.forwardcustomcameratime", 0);
            getIntent().putExtra("result_path", customCameraDataPath);
            getIntent().putExtra("result_time", customCameraDataDisappearingTime);

            onActivityResult(22, ChatViewActivity.RESULT_OK, getIntent());
        }
        // The path extra is removed even when it was empty, so it is picked up at most once.
        getIntent().removeExtra("proximity.forwardcustomcamera");
    }

    private void forwardMessage(ChatHistoryRow row) {
        // The copy below goes from the paths read before the row is rewritten to the paths read
        // after it. These two lines must therefore stay ahead of the field changes.
        String prevImagePath = row.getImagePath();
        String prevVoicePath = row.getVoicePath();

        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = 0;//queued
        row.xmppid = UUID.randomUUID().toString();
        if (row.hasImage()) {
            // The local URI is rewritten only when the source row had one; rows without it keep
            // null.
            if (row.fullImgLocalUri != null) {
                row.fullImgLocalUri = "file://" + row.getImagePath();
            }
            File prevFile = new File(prevImagePath);
            File newFile = new File(row.getImagePath());
            AndroidUtil.copy(prevFile, newFile);
        }

        if (row.isVoice()) {
            File prevFile = new File(prevVoicePath);
            File newFile = new File(row.getVoicePath());
            AndroidUtil.copy(prevFile, newFile);
        }
        // The message is stored and shown as queued before sending, so it is visible even while
        // the send is pending.
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);//to see the message queued
        MessageSender.sendMessage(this, row);
    }
}
