package com.zalleria.ui.activities;

import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.segment.analytics.Properties;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends BaseProximityActionBarActivity
        implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener {

    private File mCapturedImage;

    private File mCapturedVideo;


    static ContactObj contact;

    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages;
    ViewGroup mConversationContainer;
    StickyListHeadersListViewExtended mConversationView;
    ChatRowAdapter mConversationArrayAdapter;
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    View mMentionsTopShadowView;
    RecyclerView mMentionsView;

    private MentionsAdapter mentionsAdapter;
    private boolean mentionViewVisible = false;


    private boolean sentTyping = false;
    private Timer typingTimer;
    private Date lastSeenTime;
    private boolean lastSeenActiveNow;

    /**
     * The subtitle of the title view
     */
    private TextView mSubtitleTV;
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;
    private SubGroupsFragment subGroupsFragment;

    private List<ContactObj> groupContacts;

    /**
     * Runs on the Timer's own thread. It clears sentTyping so the next keystroke sends "composing"
     * again, and it checks the same status-4 condition as setTyping.
     */
    class CancelTypingTask extends TimerTask {
        @Override
        public void run() {
            if (contact != null && contact.getSubscriptionStatus() == 4) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "active"));
                sentTyping = false;
            }
        }
    }

    public void runDrawableRainAnimationForRow(ChatHistoryRow row) {

        try {
            // A row whose magicInfo has no "icon" throws here and only logs. A resource id of 0
            // means no drawable matched, so nothing animates.
            String animalEmoji = row.magicInfo.getString("icon");
            int resourceId = EmojiconHandler.getEmojiIconAndLength(this,
                    animalEmoji,
                    animalEmoji.length(), 0).icon;
            if (resourceId != 0) {
                MagicWordsUtils.runDrawableRainAnimation(this, mConversationContainer,
                        getResources().getDrawable(resourceId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ChatHistoryRow checkSpecialMessagesForType(String magicWordType) {
        reloadContact();

        ArrayList<ChatHistoryRow> magicWordTypeArray = null;
        ChatHistoryRow ret = null;

        // Reads under the map's lock. Only "rock" returns a row: the first pending one, which
        // stays in the list. Every other type returns null.
        synchronized (pendingSpecialMessages) {
            magicWordTypeArray = pendingSpecialMessages.get(magicWordType);

            if (magicWordTypeArray != null) {
                switch (magicWordType) {
                    case "rock":
                        ret = magicWordTypeArray.get(0);
                        break;

                }
            }
        }

        return ret;

    }

    private void setTyping() {
        // While typing, "composing" is sent only once. Every call restarts a 5000 ms timer, so
        // "active" goes out 5 s after the last keystroke. A fresh Timer is needed because a
        // cancelled java.util.Timer cannot schedule again.
        if (contact != null && contact.getSubscriptionStatus() == 4) {
            if (!sentTyping) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "composing"));
                sentTyping = true;
            }
            if (typingTimer != null) {
                typingTimer.cancel();
            }
            typingTimer = new Timer();
            typingTimer.schedule(new CancelTypingTask(), 5000);
        }
    }


    public void updateMentionViewIfNeeded(String value, int start, boolean withAnimation) {
        boolean shouldRemove = true;
        // show @ mentions autocomplete if needed
        if (groupContacts != null
                && groupContacts.size() > 0
                && !mOutEditText.doNotUpdateMentionsAdapter
                && value.contains("@")) {
            // Only the text before the cursor counts. The last "@" in it opens a mention only at
            // the very start or right after a space. For example, "hi @jo" with start 6 gives
            // filter "jo", but "mail@x" shows no list. The index-0 test comes first so charAt(-1)
            // is never reached.
            String actualString = value.substring(0, start);
            int mentionsIndex = actualString.lastIndexOf("@");
            if (mentionsIndex == 0
                    || (mentionsIndex != -1
                    && actualString.charAt(mentionsIndex - 1) == ' ')) {
                String wordFilter = "";
                if (actualString.length() > 0) {
                    // Non-breaking spaces are turned into plain spaces so the filter can match
                    // names that contain spaces.
                    wordFilter = actualString.substring(mentionsIndex + 1)
                            .replace("\u00A0", " ");
                }

                if (mentionsAdapter.isAtLeastOneUserFiltered(wordFilter)) {
                    shouldRemove = false;

                    mentionsAdapter.setContacts(groupContacts);

                    if (mMentionsView.getVisibility() != View.VISIBLE) {
                        mMentionsView.setVisibility(View.VISIBLE);
                        mMentionsTopShadowView.setVisibility(View.VISIBLE);

                        mentionViewVisible = true;
                        if (withAnimation) {
                            AnimationHelper.startFadeInAnim(mMentionsView, 300);
                            AnimationHelper.startFadeInAnim(mMentionsTopShadowView, 300);
                        }
                    }

                    mentionsAdapter.filter(wordFilter);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) mMentionsView.getLayoutParams();
                    // The list is capped at five rows high. The dimension is cut to an int before
                    // the multiply, so a 48.5 row gives 48 * 5 = 240.
                    if (mentionsAdapter.getItemCount() > 5) {
                        layoutParams.height = (int) getResources()
                                .getDimension(R.dimen.mention_row_height) * 5;
                    } else {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    mMentionsView.setLayoutParams(layoutParams);
                    mentionsAdapter.notifyDataSetChanged();
                }

            }
        }

        if (shouldRemove) {
            hideMentionIfNeeded(withAnimation);
        }
    }

    /**
     * Does nothing when the list is not visible.
     */
    public void hideMentionIfNeeded(boolean withAnimation) {
        if (mMentionsView.getVisibility() == View.VISIBLE) {
            // With animation, the fade-out helper is left to finish the hide. Without it, both
            // views are set to GONE at once.
            if (withAnimation) {
                AnimationHelper.startFadeOutAnim(mMentionsView, 300);
                AnimationHelper.startFadeOutAnim(mMentionsTopShadowView, 300);
            } else {
                mMentionsView.setVisibility(View.GONE);
                mMentionsTopShadowView.setVisibility(View.GONE);
            }

            mentionViewVisible = false;
        }


    }

    public static ContactObj getShowingContact() {
        // Returns the contact only while this activity is in the foreground. getContact returns
        // the static field regardless.
        return MyInfo.isInForeground(ChatViewActivity.class) ? contact : null;
    }

    public static ContactObj getContact() {
        return contact;
    }


    public void setLastDate(Date time, boolean activeNow) {
        // A null time keeps the previous last-seen time, but the active-now flag is always
        // replaced.
        if (time != null) {
            lastSeenTime = time;
        }

        lastSeenActiveNow = activeNow;
    }

    private File createCameraVideoFile() throws IOException {
        mCapturedVideo = ImageUtils.createImageFile(this, null, ".mp4");

        return mCapturedVideo;
    }

    private File createCameraImageFile() throws IOException {
        mCapturedImage = ImageUtils.createImageFile(this);

        return mCapturedImage;
    }

    public void sendMediaFromCustomCamera(final Intent data) {
        String resultPath = data.getStringExtra("result_path");
        final boolean withDrawings = data.getBooleanExtra("result_drawings", false);

        if (resultPath != null) {
            // The media is sent first. Only non-video files are added to the gallery, and video
            // analytics always report no drawing.
            final File mediaFile = new File(resultPath);
            sendMedia(Uri.fromFile(mediaFile));

            // Avoid adding videos
            if (!VideoUtil.isVideo(resultPath)) {
                ImageUtils.addMediaToGallery(this, mediaFile);

                AnalyticsUtils.track("Sent Photo from Chat Camera", "hasDrawing", withDrawings);

            } else {
                AnalyticsUtils.track("Sent Video from Chat Camera", "hasDrawing", false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests are handled only on RESULT_OK. The one exception is a cancelled return from
        // request 24 that carries "kicked_from_subgroup", which closes this chat.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 12: //camera

                    // The photo is rotated in place before sending, so the sent file and the
                    // gallery copy are both upright. The field is then cleared so the same capture
                    // is not sent twice.
                    if (mCapturedImage != null) {
                        final int rotation = ImageUtils.getImageRotation(mCapturedImage);
                        if (rotation > 0) {
                            ImageUtils.fixRotation(mCapturedImage, rotation);
                        }
                        sendMedia(Uri.fromFile(mCapturedImage));

                        ImageUtils.addMediaToGallery(this, mCapturedImage);

                        mCapturedImage = null;
                    }
                    break;

                case 13: // video capture
                    if (mCapturedVideo != null) {
                        sendMedia(Uri.fromFile(mCapturedVideo));

                        mCapturedVideo = null;
                    }
                    break;

                case 14: // media selector

                    final String[] all_path = data.getStringArrayExtra("all_path");

                    for (String path1 : all_path) {
                        Uri imageUri = Uri.parse(path1);
                        if (imageUri != null) {
                            final File imageFile = new File(imageUri.getPath());
                            final int rotation = ImageUtils.getImageRotation(imageFile);
                            if (rotation > 0) {
                                ImageUtils.fixRotation(imageFile, rotation);
                            }
                            sendMedia(imageUri);
                        }
                    }

                    break;

                case 15: // location selector
                    // A missing latitude or longitude becomes 0.
                    double lat = data.getDoubleExtra("latitude", 0);
                    double lon = data.getDoubleExtra("longitude", 0);
                    byte[] thumb = data.getByteArrayExtra("thumbnail");
                    JSONObject additionalParams = new JSONObject();
                    try {
                        additionalParams.put("locationName", data.getStringExtra("locationName"))
                                .put("address", data.getStringExtra("address"))
                                .put("foursquareID", data.getStringExtra("foursquareID"))
                                .put("foursquareIconPrefix", data.getStringExtra("foursquareIconPrefix"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendLocation(lat, lon, thumb, additionalParams);
                    break;

                case 16: // contact selector

                    final ArrayList<Integer> found_contact_ids =
                            data.getIntegerArrayListExtra("ids");
                    // Only the first selected contact is sent. An empty or missing list sends
                    // nothing.
                    if (found_contact_ids != null && found_contact_ids.size() > 0) {
                        //sending first contact
                        ContactObj sendContact =
                                getContactsStateManager().getContactByID(found_contact_ids.get(0));
                        sendContact(sendContact);
                    }
                    break;

                case 17: // reaction

                    final String selectedReaction = data.getStringExtra("selected_reaction");
                    final String xmppid = data.getStringExtra("xmppid");

                    final ChatHistoryRow videoMessage = getContactHistoryRowByXMPPID(contact.getId(),
                            xmppid);
                    // The adapter is created first if it does not exist yet when the result
                    // arrives.
                    if (mConversationArrayAdapter == null) {
                        initConversationAdapter();
                    }
                    mConversationArrayAdapter.storeOwnReaction(selectedReaction, videoMessage);
                    break;


                case 18: //gif

                    String url = data.getStringExtra("url");
                    Bitmap bmp = data.getParcelableExtra("still");

                    sendGif(url, bmp);
                    mOutEditText.setText("");
                    break;

                case 19: //draw on image

                    Uri imageUri = Uri.parse(data.getStringExtra("local_uri_string"));
                    boolean deleteLocalImage = data.
                            getBooleanExtra("delete_local_image", false);

                    sendMagicWordMessage("drawing", "draw", null,
                            null, imageUri, deleteLocalImage);
                    break;

                case 20: //event

                    JSONObject jsonData = new JSONObject();
                    try {
                        String name = data.getStringExtra("name");
                        jsonData.put("name", name);
                        String date = data.getStringExtra("date");
                        jsonData.put("date", date);
                        JSONObject location = new JSONObject();
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);
                        // Coordinates are left out only when both values are 0. The analytics flag
                        // below reports 1 or 0 from the same check.
                        if (latitude != 0 || longitude != 0) {
                            JSONObject coordinates = new JSONObject()
                                    .put("latitude", latitude)
                                    .put("longitude", longitude);
                            location.put("coordinates", coordinates);
                        }
                        location.put("name", data.getStringExtra("locationName"))
                                .put("address", data.getStringExtra("address"))
                                .put("foursquareID", data.getStringExtra("foursquareID"));
                        jsonData.put("location", location);

                        sendMagicWordMessage(name, "event", jsonData);
                        Properties analyticsProps = new Properties();
                        analyticsProps.putValue("location", location.has("coordinates") ? 1 : 0);
                        analyticsProps.putValue("date", (date != null && date.length() > 0) ? 1 : 0);
                        AnalyticsUtils.track("Sent Event", analyticsProps);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mOutEditText.setText("");
                    break;

                case 21: //poll
                    try {
                        String question = data.getStringExtra("question");
                        Integer duration = data.getIntExtra("duration", 43200);
                        ArrayList<String> answers = data.getStringArrayListExtra("answers");
                        Integer multi = data.getIntExtra("multi", 1);

                        // The message text is the question followed by lettered answers. For
                        // example, "Lunch?" with Pizza and Sushi gives "Lunch? A. Pizza B. Sushi".
                        StringBuilder sb = new StringBuilder(question);
                        for (int i = 0; i < answers.size(); i++) {
                            sb.append(" ").append((char) ('A' + i)).append(". ").append(answers.get(i));
                        }

                        JSONObject pollInfo = new JSONObject();
                        pollInfo.put("question", question);
                        pollInfo.put("duration", duration);
                        pollInfo.put("answers", new JSONArray(answers));
                        pollInfo.put("multi", multi);

                        sendMagicWordMessage(sb.toString(), "poll", pollInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mOutEditText.setText("");
                    break;

                case 22: //camera

                    sendMediaFromCustomCamera(data);
                    break;

                case 23: // disappearing timer page
                    String xmppID = data.getStringExtra("xmpp_id");
                    if (xmppID != null) {
                        ChatHistoryRow disappearingMsg = getContactHistoryRowByXMPPID(contact.getId(), xmppID);

                        // Only rows whose disappearingCounter is -1 are handled. A remaining time
                        // of 0 deletes the row now; any other value hands it to the adapter's
                        // countdown.
                        if (disappearingMsg != null && disappearingMsg.disappearingCounter == -1) {
                            final int remainingDisappearingTime = data.getIntExtra("remaining_timer", 0);

                            if (remainingDisappearingTime == 0) {
                                deleteMessage(disappearingMsg);
                                removeDisappearingRow(disappearingMsg.xmppid);
                                triggerUpdate(false);

                            } else {
                                if (mConversationArrayAdapter == null) {
                                    initConversationAdapter();
                                }
                                mConversationArrayAdapter.startTimerBeforeRemove(disappearingMsg, remainingDisappearingTime);
                            }
                        }
                    }

                    break;

                case 24: // back from super group screen
                    boolean superGroupPressed = data.getBooleanExtra("super_group_pressed", false);
                    if (superGroupPressed) {
                        // The drawer request is stored on this activity's own intent as
                        // "OPEN_DRAWER".
                        getIntent().putExtra("OPEN_DRAWER", 2);
                    }
                    break;
                case 1201:
                case 1202:
                case 2001:

                    // These request codes belong to the sub-groups fragment and are dropped if it
                    // does not exist.
                    if (subGroupsFragment != null) {
                        subGroupsFragment.onActivityResult(requestCode, resultCode, data);
                    }

                    break;

            }
        } else {
            if (requestCode == 24
                    && resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("kicked_from_subgroup", false)) {
                finish();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Chat View";
    }


    public static void updateReadStatusForInMemoryRecord(
            int contactId,
            long endTimestampOfUnreadMessages,
            long readTimestamp
    ) {

        // The read time is written onto the row objects in this list, so the change shows wherever
        // those same rows are held.
        List<ChatHistoryRow> history = getContactHistoryShallowClone(contactId);

        // Walks from newest to oldest. Rows newer than endTimestampOfUnreadMessages are skipped,
        // and the walk stops at the first older row that already has a read time, on the rule that
        // everything before it was marked earlier.
        for (int i = history.size() - 1; i >= 0; --i) {
            ChatHistoryRow currentRow = history.get(i);

            // skip messages received after the current event
            if (currentRow.timestamp > endTimestampOfUnreadMessages) {
                continue;
            }

            // if all rows that occurred before any message received after
            // are already updated - stop proceeding further back in time
            if (currentRow.readTimestamp != 0) {
                break;
            }

            // mark outgoing rows as read, skipping delivery statuses 0 and 4
            if ((currentRow.timestamp <= endTimestampOfUnreadMessages)
                    && currentRow.isoutgoing
                    && (currentRow.deliverystatus != 0)
                    && (currentRow.deliverystatus != 4)) {


                currentRow.readTimestamp = readTimestamp;
            }
        }
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public ActionMode.Callback getActionModeCallback() {
        return mActionModeCallback;
    }

    public void deleteMessages(List<ChatHistoryRow> rows) {
        for (ChatHistoryRow currentRow : rows) {
            // Outgoing live-video rows get a remove action sent before the local delete. The UI is
            // updated before the stored rows are deleted.
            if (currentRow.isLiveVideo() && currentRow.isoutgoing) {
                addXMPPAction(new XMPPActions.SendRemoveMessageAction(
                        getChatViewStateManager(), currentRow));
            }
        }

        deleteMessagesUI(rows);
        getChatViewStateManager().deleteRows(rows);
    }

    public void deleteMessagesUI(List<ChatHistoryRow> rows) {
        final List<ChatHistoryRow> forRemove = new ArrayList<>(rows);

        // The row list is copied before posting, because the Runnable runs later on the UI thread
        // and the caller may change its list in the meantime. Rows are removed from the history
        // under its lock, then the adapter and the cached last message are refreshed.
        mConversationView.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatHistoryRow> historyRows = getHistoryForEditing();
                synchronized (historyRows) {
                    for (ChatHistoryRow row : forRemove) {
                        historyRows.remove(row);
                        mConversationArrayAdapter.remove(row);
                    }
                }
                mConversationArrayAdapter.refreshLastMessagesOfDeliveryStatusTypes(false);
                getContactsStateManager().updateLastMessageAndCachedChat(contact);
                mConversationArrayAdapter.notifyDataSetChanged();
            }
        });
    }

    public static void deleteMessagesByXMPPID(Collection<String> rowIDs, BaseProximityInterface activity) {
        ArrayList<ChatHistoryRow> removedRows = new ArrayList<>(rowIDs.size());
        ArrayList<ChatHistoryRow> historyRows = getHistoryForEditing();
        synchronized (historyRows) {

            // For each id, only the newest matching row is removed. Ids with no match are ignored.
            // The last-message refresh uses the static contact, not one taken from the ids.
            for (String id : rowIDs) {
                for (int i = historyRows.size() - 1; i >= 0; --i) {
                    if (historyRows.get(i).xmppid.equals(id)) {
                        removedRows.add(historyRows.remove(i));
                        break;
                    }
                }
            }

        }

        activity.getChatViewStateManager().deleteRows(removedRows);
        activity.getContactsStateManager().updateLastMessageAndCachedChat(contact);

    }

    public void deleteMessage(ChatHistoryRow message) {
        List<ChatHistoryRow> toBeDeleted = new ArrayList<>();
        toBeDeleted.add(message);

        deleteMessages(toBeDeleted);
    }

    public static void deleteImage(Context ctx, String localUri) {
        if (localUri != null) {
            // The slash is kept in the name: ".../a/img.jpg" gives "/img.jpg". localUri must
            // contain a "/", or substring(-1) throws. The matching MediaStore entry is removed by
            // its canonical path once the file has been deleted.
            String filename = localUri.substring(localUri.lastIndexOf("/"));
            String filepath = ImageUtils.getFullImagePathForFilename(filename);
            File file = new File(Uri.parse(filepath).getPath());
            if (file.exists()) {
                file.delete();
                try {
                    String canonicalPath = file.getCanonicalPath();
                    final Uri uri = MediaStore.Files.getContentUri("external");
                    final ContentResolver resolver = ctx.getContentResolver();

                    resolver.delete(uri,  MediaStore.MediaColumns.DATA + "=?", new String[]{ canonicalPath });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openForwardActivityForContent(List<ChatHistoryRow> rows) {
        Intent fwdintent = new Intent(this, ForwardContentActivity.class);
        fwdintent.putStringArrayListExtra("forwardedMessagesXMPPIDs", getXMPPIDs(rows));
        startActivity(fwdintent);
    }

    private ArrayList<String> getXMPPIDs(List<ChatHistoryRow> rows) {
        ArrayList<String> result = new ArrayList<>();
        for (ChatHistoryRow chatHistoryRow : rows) {
            result.add(chatHistoryRow.xmppid);
        }
        return result;
    }

    private void collapseTitleAndShowSubtitle(final String subtitle) {

        // Runs 0 to 1 over 750 ms with acceleration, and the subtitle's layout weight follows it
        // at half scale.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean secondAnimationStarted = false;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolatedTime = animation.getAnimatedFraction();

                // show subtitle when the title is halfway collapsed
                mSubtitleTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, interpolatedTime/2));
                mSubtitleTV.requestLayout();
                mSubtitleTV.invalidate();
                // The update listener fires on every frame, so the flag makes the text set and
                // fade-in happen only once, when the subtitle weight reaches 0.25 of its final
                // 0.5.
                if (interpolatedTime >= 0.5f && !secondAnimationStarted) {
                    mSubtitleTV.setText(subtitle);
                    fadeIn(mSubtitleTV, 500);
                    secondAnimationStarted = true;
                }

            }
        });
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(750).start();
    }

}
