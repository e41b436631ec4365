package com.zalleria.ui.adapters;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.VideoActivity;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.FrescoUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.VideoUtil;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Binds chat history rows for a list with sticky headers, renders GIFs, videos and images into
 * reused row holders, and keeps the rows selected during action mode.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {
    private ChatViewActivity mChatViewActivity;
    private StickyListHeadersListView mListView;
    /**
     * Rows selected while action mode is active; emptying it ends the mode.
     */
    private List<ChatHistoryRow> mSelectedRows = new ArrayList<>();
    private ChatViewStateManager chatViewStateManager;
    private int screenHeight;
    private int maxMessageWithBigMagicWordWidth;
    private ContactObj chatContact;

    public AlertDialog joinGroupAlertDialog;
    private AudioTrack currentAudioTrack;

    private void renderGif(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        // Below KitKat the URL segment "giphy.gif" is swapped for "200w.gif"; URLs without that
        // segment pass through unchanged.
        String imageURL = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? currentItem.fullImgURL.replace("giphy.gif", "200w.gif") : currentItem.fullImgURL;
        String fullURL = ImageUtils.sanitizeUri(imageURL);

        rowHolder.video_overlay.setVisibility(View.VISIBLE);
        rowHolder.video_progress_bar.setVisibility(View.VISIBLE);
        rowHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
        rowHolder.video_play.setVisibility(View.GONE);
        rowHolder.video_look_eyes.setVisibility(View.GONE);
        rowHolder.video_look_play.setVisibility(View.GONE);
        rowHolder.video_look_unread.setVisibility(View.GONE);
        rowHolder.video_duration.setVisibility(View.GONE);

        // The tag written below is the URL that this check compares against, so a recycled view
        // bound to the same URL is not reloaded.
        if(!isInited(rowHolder.message_img, fullURL)) {
            Drawable drawable = Drawable.createFromPath(currentItem.getImagePath());

            // createFromPath returns null when the file is missing or can't be decoded; the row
            // then keeps the progress overlay and loads nothing.
            if(drawable != null) {
                boolean isHiResVideoAndLocalFileExists = false;

                // For live videos, use the cached GIF preview when it exists on disk
                if (currentItem.isLiveVideo()) {
                    // Assumes the decoded preview is a BitmapDrawable; any other drawable type
                    // throws ClassCastException here.
                    Bitmap scaledBM = ImageUtils.scaleToGIFSize(((BitmapDrawable) drawable).getBitmap());
                    drawable = new BitmapDrawable(scaledBM);
                    File imageFile = new File(AndroidUtil.getCacheDir(mChatViewActivity), currentItem.xmppid + "/preview.gif");
                    if (imageFile.exists()) {
                        fullURL = ImageUtils.sanitizeUri("file://" + imageFile.getAbsolutePath());
                        isHiResVideoAndLocalFileExists = true;
                    }
                }

                FrescoUtils.setBackgroundImage(rowHolder.message_img, drawable);

                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                        .setUri(fullURL)
                        .setAutoPlayAnimations(true);

                if (isHiResVideoAndLocalFileExists) {
                    // isHiResVideoAndLocalFileExists is only set for live videos, so these checks
                    // all resolve to VISIBLE here; no listener is attached because the final
                    // overlay state is set now.
                    rowHolder.video_overlay.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_progress_bar.setVisibility(View.GONE);
                    rowHolder.video_look_eyes.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_look_play.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_look_unread.setVisibility(currentItem.isLiveVideo() && currentItem.ismediaunread ? View.VISIBLE : View.GONE );

                    // Explicitly disable the loading below
                    rowHolder.message_img.setTag(fullURL);
                    rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                } else {
                    controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String s, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                            rowHolder.video_overlay.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_progress_bar.setVisibility(View.GONE);
                            rowHolder.video_look_eyes.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_look_play.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_look_unread.setVisibility(currentItem.isLiveVideo() && currentItem.ismediaunread ? View.VISIBLE : View.GONE );
                            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                        }
                    });
                    rowHolder.message_img.setTag(fullURL);
                    // The loading flag is cleared only by onFinalImageSet; while it is set, later
                    // binds of this view leave the overlay untouched.
                    rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, true);
                }

                rowHolder.message_img.setController(controller.build());
            }

        } else {
            // While a load is still pending, the listener owns the overlay state, so nothing is
            // changed here.
            if(!isLoading(rowHolder.message_img)) {
                if (currentItem.isLiveVideo()) {
                    rowHolder.video_progress_bar.setVisibility(View.GONE);
                    rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                    rowHolder.video_look_play.setVisibility(View.VISIBLE);
                    rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
                    rowHolder.video_overlay.setVisibility( View.VISIBLE);
                } else {
                    rowHolder.video_overlay.setVisibility( View.GONE);
                }
            }
        }

    }

    private void renderVideo(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        rowHolder.video_overlay.setVisibility(View.VISIBLE);

        String videoThumbURL = "file://" + currentItem.getImagePath();

        if (currentItem.isoutgoing) {
            // Outgoing videos with deliverystatus 0 show the spinner and no play controls.
            if (currentItem.deliverystatus == 0) {
                rowHolder.video_progress_bar.setVisibility(View.VISIBLE);
                rowHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
                rowHolder.video_play.setVisibility(View.GONE);
                rowHolder.video_look_eyes.setVisibility(View.GONE);
                rowHolder.video_look_play.setVisibility(View.GONE);
                rowHolder.video_look_unread.setVisibility(View.GONE);
            } else {
                rowHolder.video_progress_bar.setVisibility(View.GONE);
                // The play button fades in only when it goes from GONE to shown for a non-live
                // video; on later binds it is just set visible.
                if (rowHolder.video_play.getVisibility() == View.GONE && !currentItem.isLiveVideo()) {
                    AnimationHelper.startFadeInAnim(rowHolder.video_play);
                } else {
                    if (currentItem.isLiveVideo()) {
                        rowHolder.video_play.setVisibility(View.GONE);
                        rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                        rowHolder.video_look_play.setVisibility(View.VISIBLE);
                        rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
                    } else {
                        rowHolder.video_play.setVisibility(View.VISIBLE);
                        rowHolder.video_look_eyes.setVisibility(View.GONE);
                        rowHolder.video_look_play.setVisibility(View.GONE);
                        rowHolder.video_look_unread.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            rowHolder.video_progress_bar.setVisibility(View.GONE);
            if (currentItem.isLiveVideo()) {
                rowHolder.video_play.setVisibility(View.GONE);
                rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                rowHolder.video_look_play.setVisibility(View.VISIBLE);
                rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
            } else {
                rowHolder.video_play.setVisibility(View.VISIBLE);
                rowHolder.video_look_eyes.setVisibility(View.GONE);
                rowHolder.video_look_play.setVisibility(View.GONE);
                rowHolder.video_look_unread.setVisibility(View.GONE);
            }
        }

        // Click listeners are attached only when the thumbnail URL changes, replacing those that
        // held the previous row.
        if (!isInited(rowHolder.message_img, videoThumbURL)) {
            FrescoUtils.setBackgroundImage(rowHolder.message_img, null);
            DraweeController uriController = null;
            uriController = Fresco.newDraweeControllerBuilder()
                    .setUri(videoThumbURL)
                    .build();

            rowHolder.message_img.setController(uriController);

            // A null or empty duration hides the label.
            if(currentItem.videoDuration != null && currentItem.videoDuration.length() > 0) {
                rowHolder.video_duration.setVisibility(View.VISIBLE);
                rowHolder.video_duration.setText(currentItem.videoDuration);
            } else {
                rowHolder.video_duration.setVisibility(View.GONE);
            }

            VideoOpener videoOpenerListener = new VideoOpener(rowHolder, currentItem);

            rowHolder.video_overlay.setOnClickListener(videoOpenerListener);
            rowHolder.video_play.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_eyes.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_play.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_unread.setOnClickListener(videoOpenerListener);

            rowHolder.message_img.setTag(videoThumbURL);
            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
        }
    }

    class VideoOpener implements View.OnClickListener {
        private ChatRowViewHolder viewHolder;
        private ChatHistoryRow row;

        public VideoOpener(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
            this.viewHolder = viewHolder;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            if(mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {
                playVideo(row, viewHolder);
            }
        }
    }

    public void playVideo(ChatHistoryRow row, ChatRowViewHolder viewHolder) {
        // Only the URL suffix decides here; streams skip the storage permission check and open in
        // the activity's stream view.
        if (isLiveVideo(row.videoURL)) {
            mChatViewActivity.showVideoStreamView(row);
        } else {
            if (!PermissionsHelper.hasPermissions(mChatViewActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                mChatViewActivity.askPlayVideoCachePermission(viewHolder.video_play);
            } else {
                int[] screenLocation = new int[2];
                viewHolder.message_img.getLocationOnScreen(screenLocation);
                Intent intent = new Intent(getContext(), VideoActivity.class);
                intent.putExtra("image_path", row.getImagePath());
                intent.putExtra("video_path", row.getVideoPath());
                intent.putExtra("video_url", row.videoURL);
                intent.putExtra("xmpp_id", row.xmppid);
                intent.putExtra("image_x", screenLocation[0]);
                // getLocationOnScreen includes the status bar, so the y position is sent relative
                // to the area below it.
                intent.putExtra("image_y", screenLocation[1] - AndroidUtil.getStatusBarHeight(mChatViewActivity));
                intent.putExtra("image_width", viewHolder.message_img.getWidth());
                intent.putExtra("image_height", viewHolder.message_img.getHeight());
                if (row.explodingtime > 0) {
                    // A countdown already running (disappearingCounter above 0) is resumed as is.
                    // Otherwise the timer starts at the longer of the clip length in seconds and
                    // explodingtime, so a 12 s clip with explodingtime 10 starts at 12.
                    int startingTimer = row.disappearingCounter <= 0 ? Math.max(VideoUtil.fromFormattedTimeFormatToSec(row.videoDuration), row.explodingtime) : row.disappearingCounter;
                    intent.putExtra("starting_timer", startingTimer);
                }

                // The result comes back to the activity with request code 23.
                mChatViewActivity.startActivityForResult(intent, 23);
            }
        }
    }

    private boolean isLiveVideo(String videoURL) {
        // The suffix check is case-sensitive; a null URL counts as not live.
        return videoURL != null && videoURL.endsWith(".m3u8");
    }

    private void renderImage(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        String fullURL = "file://" + currentItem.getImagePath();

        if (!isInited(rowHolder.message_img, fullURL)) {
            FrescoUtils.setBackgroundImage(rowHolder.message_img, null);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(fullURL)
                    .build();

            rowHolder.message_img.setController(controller);
            rowHolder.message_img.setTag(fullURL);
            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
        }
    }

    private RelativeLayout.LayoutParams generateScaledImageParams(ChatHistoryRow currentItem) {
        RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        double gifHeight = currentItem.imgHeight;
        double gifWidth = currentItem.imgWidth;

        // Max height is 25% of the screen height, max width is 85% of the big magic word message width
        double maxHeight = screenHeight * 0.25;
        double maxWidth = maxMessageWithBigMagicWordWidth * 0.85;

        // A zero dimension makes its scale infinite, so that side comes out 0; if both are zero, 0
        // times infinity is NaN and both casts give 0.
        double hScale = maxHeight / gifHeight;
        double wScale = maxWidth / gifWidth;

        // The smaller factor wins so both limits hold and the aspect ratio is kept. Example:
        // screenHeight 2000 and maxMessageWithBigMagicWordWidth 800 give limits 500 x 680; a 400
        // wide, 1000 high image gives hScale 0.5 and wScale 1.7, so it is laid out at 200 x 500.
        // Images smaller than the limits are scaled up.
        double uniformScale = wScale < hScale ? wScale : hScale;

        layoutParams.height = (int) (gifHeight * uniformScale);
        layoutParams.width = (int) (gifWidth * uniformScale);

        return layoutParams;
    }

    private void handleGroupInviteIntent(String groupInviteLink) {
        // Keeps the text after the last "/"; a link with no slash is used whole, and one ending in
        // "/" gives an empty string.
        String shortLinkFormat = groupInviteLink.substring(groupInviteLink.lastIndexOf("/") + 1);
        System.out.println("### shortLinkFormat: " + shortLinkFormat);

        mChatViewActivity.addXMPPAction(new XMPPActions.GetInvitedGroupInfoAction(shortLinkFormat, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                try {
                    String subject = ParseHelper.parseElementValueFromXML(((XPacket) packet).getBody(), "subject");
                    final String conferenceJIDUsername = ParseHelper.parseElementValueFromXML(((XPacket) packet).getBody(), "name");
                    System.out.println("### subject: " + subject);
                    System.out.println("### conferenceJIDUsername: " + conferenceJIDUsername);

                    // post runs the dialog code on the UI thread, and the isFinishing check keeps
                    // a dialog from being shown for an activity that is closing.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mChatViewActivity.isFinishing()) {
                                // Stored in the field so cancelDialogsIfNeeded can close it.
                                joinGroupAlertDialog = new AlertDialog.Builder(mChatViewActivity)
                                        .setTitle(R.string.join_group)
                                        .setMessage(mChatViewActivity.getString(R.string.join_group_chat_with_name, subject))
                                        .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mChatViewActivity.addXMPPAction(new XMPPActions.JoinGroupAction(conferenceJIDUsername));
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .create();
                                joinGroupAlertDialog.show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }));
    }

    /**
     * Returns the live list, so changes made by callers change the selection.
     */
    public List<ChatHistoryRow> getSelectedRows() {
        return mSelectedRows;
    }

    public void toggleRowSelected(ChatHistoryRow row) {
        // contains and remove rely on ChatHistoryRow equality.
        if (mSelectedRows.contains(row)) {
            mSelectedRows.remove(row);
            // Deselecting the last row ends the action mode.
            if (mSelectedRows.size() == 0) {
                if (mChatViewActivity.getActionMode() != null) {
                    mChatViewActivity.getActionMode().finish();
                }
            }
        } else {
            mSelectedRows.add(row);
        }

        refreshView(row);

        if (mChatViewActivity.getActionMode() != null) {
            // invalidate makes the action mode prepare its menu again, so item visibility follows
            // the new selection.
            mChatViewActivity.getActionMode().invalidate();
        }
    }

    public void clearSelectedRows() {
        mSelectedRows.clear();
        // Redraws every visible row, since any of them may have been selected.
        mListView.invalidateViews();
    }

    public SpannableString generateActionText(Context context, ChatHistoryRow row) {
        SpannableString spannableMessage = null;
        // A null actionType throws NullPointerException in this switch; an unknown one returns
        // null.
        switch (row.actionType) {
            case "verify":
                spannableMessage = new SpannableString("Verify");
                break;
            case "verified":
                spannableMessage = new SpannableString("Verified");
                break;
            case "botinvite":
                spannableMessage = new SpannableString("Chat Now");
                break;
            case "grouplink":
                String title = context.getResources().getString(R.string.group_invite_link);
                spannableMessage = new SpannableString(title + "\n" + chatContact.getGroupInviteUrl(null));
                spannableMessage.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.action_link_text_color)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Starts at title.length() + 1 to skip the newline, so only the invite URL is
                // shrunk.
                spannableMessage.setSpan(new RelativeSizeSpan(0.9f), title.length() + 1, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }

        return spannableMessage;
    }

    private ChatRowViewHolder getChatMessageFromMessageView(View messageView) {
        Object tagRowView = messageView.getTag(R.id.TAG_ROW_VIEW);
        // Walks up the parents until a view tagged with the row holder is found; returns null if
        // none is.
        while(tagRowView == null && messageView.getParent() != null) {
            messageView = (View) messageView.getParent();
            tagRowView = messageView.getTag(R.id.TAG_ROW_VIEW);
        }

        if(tagRowView != null) {
            return (ChatRowViewHolder) tagRowView;
        } else {
            return null;
        }
    }

    public int refreshVisibleActionMenuItems(MenuItem copy, MenuItem share, MenuItem forward, MenuItem reaction, MenuItem delete) {
        // Starts from the defaults below, then hides items the selection can't support.
        delete.setVisible(true);
        forward.setVisible(true);
        copy.setVisible(true);
        share.setVisible(false);
        reaction.setVisible(false);

        int selectedItemsCount = mSelectedRows.size();
        if (selectedItemsCount == 1) {
            ChatHistoryRow currentItem = mSelectedRows.get(0);
            if (currentItem.hasImage()) {
                copy.setVisible(false);
                // Share is shown only for a single image with a non-null, non-GIF full URL.
                if (currentItem.fullImgURL != null && !currentItem.fullImgURL.contains(".gif")) {
                    share.setVisible(true);
                }
            }
            if (currentItem.isLiveVideo()) {
                // Allow the user to forward only his own live videos
                if (!currentItem.isoutgoing) {
                    forward.setVisible(false);
                }
            } else if (currentItem.isMagicWord()) {
                switch (currentItem.magicWord) {
                    case "poll":
                    case "event":
                    case "rock":
                    case "zoo":
                        forward.setVisible(false);
                        break;
                }
            }

            // Rows with deliverystatus 3 are treated as system messages and get no reaction.
            boolean isSystemMessage = currentItem.deliverystatus == 3;

            if (isSystemMessage) {
                reaction.setVisible(false);
            } else {
                reaction.setVisible(true);
            }

        } else {
            boolean allRowsHavePhoto = true;
            // Set both for incoming live videos and for the listed magic words; either hides
            // forward.
            boolean currentRowContainLiveVideo = false;
            for (ChatHistoryRow selectedItem : mSelectedRows) {
                if (!selectedItem.hasImage()) {
                    allRowsHavePhoto = false;
                }
                if (selectedItem.isLiveVideo()) {
                    // Allow the user to forward only his own live videos
                    if (!selectedItem.isoutgoing) {
                        currentRowContainLiveVideo = true;
                    }
                } else if (selectedItem.isMagicWord()) {
                    switch (selectedItem.magicWord) {
                        case "poll":
                        case "event":
                        case "rock":
                        case "zoo":
                            currentRowContainLiveVideo = true;
                            break;
                    }
                }
            }
            // With nothing selected this stays true, so copy is hidden and forward stays visible.
            // Reaction is never shown for more than one row.
            if (allRowsHavePhoto) {
                copy.setVisible(false);
            }
            if (currentRowContainLiveVideo) {
                forward.setVisible(false);
            }
        }

        // Returns the selection count for the caller's use.
        return selectedItemsCount;
    }

    public void setChatViewStateManager(ChatViewStateManager chatViewStateManager) {
        this.chatViewStateManager = chatViewStateManager;
    }

    public void stopPlayingAudio() {
        // Stop the current audio track
        if (currentAudioTrack != null) {
            currentAudioTrack.stop();
            // Cleared after stopping so a second call does nothing.
            currentAudioTrack = null;
        }
    }

    public void cancelDialogsIfNeeded() {
        // Only a dialog still on screen is cancelled.
        if (joinGroupAlertDialog != null && joinGroupAlertDialog.isShowing()) {
            joinGroupAlertDialog.cancel();
        }
    }
}
