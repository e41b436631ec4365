package com.zalleria.ui.adapters;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ImageUtils;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * List adapter for chat rows. Each render method below mutates a recycled ChatRowViewHolder, so
 * every view it shows for one row kind must be hidden or reset for others.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements  StickyListHeadersAdapter{
    private ChatViewActivity mChatViewActivity;

    private int outgoing_foreground;

    // Gravity.START | Gravity.CENTER_VERTICAL
    private int GRAVITY_START = 8388627;

    private int magicWordsBottomTextColor;

    private int bubblesLeftRightMargins;
    private int maxMessageWidth;
    private int maxMessageWithBigMagicWordWidth;

    private int bubbleCornerRadius;

    protected int bodyTopPadding;
    protected int bodyBottomPadding;
    protected int bodySidePadding;
    private int textColorLinkBlue;

    private int contactCardPaddingRight;
    private int contactCardPaddingLeft;
    private int contactCardPaddingTop;
    private int contactCardPaddingBottom;
    private int contactCardAvatarRightMargin;
    private int contactCardAvatarWidth;
    private int startTimerAndContactCardIconBottomMargin;

    private int magicWordBubbleRightPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;

    private int voiceDurationSidePadding;

    private int currentTimeAnimationShiftValue;

    private boolean isTimeVisible() {
        // The time is hidden at both ends of the shift animation (0 and the full
        // bubblesLeftRightMargins) and visible only while the shift sits strictly between them.
        return currentTimeAnimationShiftValue != 0 && currentTimeAnimationShiftValue != bubblesLeftRightMargins;
    }

    private void renderActionMessage(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        if (row.actionType != null) {
            SpannableString text = generateActionText(getContext(), row);
            // A null or empty action text hides the button and leaves the bubble background
            // untouched.
            if (text == null || text.length() <= 0) {
                viewHolder.actionPromptButton.setVisibility(View.GONE);
            } else {
                // default render of action message
                viewHolder.actionPromptButton.setText(text);
                viewHolder.actionPromptButton.setVisibility(View.VISIBLE);
                // The action button replaces the bubble, so its background drawable is cleared.
                viewHolder.message_main_bubble.setBackgroundDrawable(null);

                if (isShowOnlyActionButton(row)) {
                    viewHolder.message_body_container.setVisibility(View.GONE);
                }

                viewHolder.actionPromptButton.setTextSize(15);
            }
            // render specific types of action message
            if (row.isGroupLinkAction()) {
                viewHolder.actionPromptButton.setVisibility(View.GONE);
            }
        } else {
            viewHolder.actionPromptButton.setVisibility(View.GONE);
        }
    }

    private boolean isShowOnlyActionButton(ChatHistoryRow row) {
        return row.isGroupLinkAction();
    }

    /**
     * Lays out images, GIFs, videos and live video, picks the preview style, and wires click
     * handling.
     */
    private void renderMedia(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        viewHolder.message_main_bubble.setBackgroundDrawable(null);
        viewHolder.message_img_container.setVisibility(View.VISIBLE);
        viewHolder.video_overlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams scaledImageParams = generateScaledImageParams(row);
        if (row.isLiveVideo()) {
            // The live video frame is 62.5% of maxMessageWidth with a 200:120 aspect. For example,
            // maxMessageWidth 400 gives width 250 and height 150.
            scaledImageParams.width = (int) (maxMessageWidth*2.5f/4);
            scaledImageParams.height = (int) (scaledImageParams.width*120f / 200);
            viewHolder.message_img_container.setLayoutParams(scaledImageParams);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledImageParams.width, scaledImageParams.height);
            viewHolder.message_img.setLayoutParams(params);
            // Both counters are hidden first, so a recycled row loses any earlier badge. At most
            // one is shown below: the left one for outgoing rows, the right one for incoming.
            viewHolder.exploding_counter_left.setVisibility(View.GONE);
            viewHolder.exploding_counter_right.setVisibility(View.GONE);
            if (mChatViewActivity.checkLiveVideoStatus(row.xmppid)) {
                final int hPadding = ViewUtils.getPxFromDP(getContext(), 6f);
                if (row.isoutgoing) {
                    viewHolder.exploding_counter_left.setText(R.string.live_word);
                    viewHolder.exploding_counter_left.setVisibility(View.VISIBLE);
                    viewHolder.exploding_counter_left.setTextColor(Color.WHITE);
                    viewHolder.exploding_counter_left.setBackground(getContext().getResources().getDrawable(R.drawable.common_live_shape));
                    viewHolder.exploding_counter_left.setPadding(hPadding, 1, hPadding, 3);
                    // The left counter's params are cast to LinearLayout and the right counter's
                    // to FrameLayout. Each cast must match that view's actual parent layout or it
                    // throws ClassCastException.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.exploding_counter_left.getLayoutParams();
                    layoutParams.rightMargin = ViewUtils.getPxFromDP(getContext(), 8f);
                    viewHolder.exploding_counter_left.setGravity(Gravity.CENTER_VERTICAL);
                    viewHolder.exploding_counter_left.setLayoutParams(layoutParams);
                } else {
                    viewHolder.exploding_counter_right.setText(R.string.live_word);
                    viewHolder.exploding_counter_right.setVisibility(View.VISIBLE);
                    viewHolder.exploding_counter_right.setTextColor(Color.WHITE);
                    viewHolder.exploding_counter_right.setBackground(getContext().getResources().getDrawable(R.drawable.common_live_shape));
                    viewHolder.exploding_counter_right.setPadding(hPadding, 1, hPadding, 3);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.exploding_counter_right.getLayoutParams();
                    layoutParams.leftMargin = ViewUtils.getPxFromDP(getContext(), 8f);
                    viewHolder.exploding_counter_right.setGravity(Gravity.CENTER_VERTICAL);
                    viewHolder.exploding_counter_right.setLayoutParams(layoutParams);
                }
            }
        } else {
            viewHolder.message_img_container.setLayoutParams(scaledImageParams);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledImageParams.width, scaledImageParams.height);
            viewHolder.message_img.setLayoutParams(params);
        }
        // Failures while loading, rescaling or blurring the preview are only logged. The image
        // view is then left without a new bitmap from this method.
        if (isDisappearingButNotStarted(row)) {
            try {
                Bitmap bitmap = ImageUtils.loadFromUri(Uri.parse("file://" + row.getImagePath()));
                bitmap = ImageUtils.rescaleBitmapToLowQualityPreview(bitmap);
                bitmap = ImageUtils.blurBitmap(bitmap, 25f, getContext());
                viewHolder.message_img.setImageBitmap(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (row.isGif()) {
                preloadGif(scaledImageParams, row);
            }
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.BLACK, 0.8f);
            viewHolder.message_body_container.setVisibility(View.VISIBLE);
        } else if (row.isVideo() && !row.isGif()) {
            renderVideo(viewHolder, row);
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 0.95f);
        } else {
            if (row.isGif()) {
                renderGif(viewHolder, row);
            } else {
                renderImage(viewHolder, row);
            }
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 1.0f);
        }

        // Videos get one shared listener on the image container and overlay. Images also listen on
        // the bubble and body, so a tap anywhere on the bubble opens them.
        if (row.isVideo()) {
            VideoOpener videoOpener = new VideoOpener(viewHolder, row);
            viewHolder.message_img_container.setOnClickListener(videoOpener);
            viewHolder.video_overlay.setOnClickListener(videoOpener);
        } else {
            ImageOpener imageOpener = new ImageOpener(viewHolder, row);
            viewHolder.message_main_bubble.setOnClickListener(imageOpener);
            viewHolder.message_body.setOnClickListener(imageOpener);
            viewHolder.message_img_container.setOnClickListener(imageOpener);
            viewHolder.video_overlay.setOnClickListener(imageOpener);
        }
    }

    /**
     * Shows a contact card as avatar plus name. A placeholder avatar is used when none is stored.
     */
    private void renderContactCard(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        ContactsStateManager contactsStateManager = mChatViewActivity.getContactsStateManager();
        Bitmap contactCardAvatar = row.getContactCardAvatar(contactsStateManager);
        if (contactCardAvatar != null) {
            viewHolder.start_timer_and_contact_card_icon.setImageBitmap(contactCardAvatar);
        } else {
            final ContactObj stubGroupContact = ContactObj.createTempUserContact(row.getContactCardName(), row.contactcardjid);
            viewHolder.start_timer_and_contact_card_icon.setImageBitmap(stubGroupContact.getPlaceholderAvatar(getContext()));
        }
        // The margins are written into the existing params object rather than a new one.
        LinearLayout.LayoutParams contactAvatarParams = (LinearLayout.LayoutParams) viewHolder.start_timer_and_contact_card_icon.getLayoutParams();
        contactAvatarParams.rightMargin = contactCardAvatarRightMargin;
        contactAvatarParams.bottomMargin = startTimerAndContactCardIconBottomMargin;
        viewHolder.start_timer_and_contact_card_icon.setVisibility(View.VISIBLE);

        //set background
        if (row.isdisappearing) {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);
            viewHolder.message_body.setTextColor(outgoing_foreground);
        } else {
            viewHolder.message_main_bubble.setBackgroundResource(row.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
            viewHolder.message_body.setTextColor(textColorLinkBlue);
        }
        //set text
        viewHolder.message_body_container.setPadding(contactCardPaddingLeft, contactCardPaddingTop, contactCardPaddingRight, contactCardPaddingBottom);
        // The trailing " >" marks the card as tappable, and the width check below measures it as
        // part of the text.
        String textForDisplay = row.getContactCardName() + " >";
        viewHolder.message_body.setText(textForDisplay);
        viewHolder.message_body.setTextSize(16);
        viewHolder.message_body.setGravity(Gravity.CENTER);
        viewHolder.message_body_container.setVisibility(View.VISIBLE);

        //this needs for setting correct container width
        viewHolder.message_body_container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int width = viewHolder.message_body_container.getMeasuredWidth();
        // Wide cards are clamped. The body then gets maxMessageWidth minus the avatar width minus
        // 2dp. For example, 400 - 48 - 2dp (about 6px at 3x density) leaves 346px.
        if (width > maxMessageWithBigMagicWordWidth) {
            viewHolder.message_body_container.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
            viewHolder.message_body.setMaxWidth(maxMessageWidth - contactCardAvatarWidth - ViewUtils.getPxFromDP(getContext(), 2f));
        }

        //onClick open the contact card profile
        ContactCardOpener onContactClickListener = new ContactCardOpener(row);
        viewHolder.message_body.setOnClickListener(onContactClickListener);
        viewHolder.message_main_bubble.setOnClickListener(onContactClickListener);
    }

    /**
     * Voice rows show duration stubs. Bubble side and padding follow direction, and color also
     * follows disappearing state.
     */
    private void renderVoice(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        if (row.isoutgoing) {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_right);
            viewHolder.message_body.setTextColor(textColorLinkBlue);
            // The extra voiceDurationSidePadding sits on the left for outgoing rows and on the
            // right for incoming ones.
            viewHolder.message_body_container.setPadding(voiceDurationSidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
        } else {
            if (row.isdisappearing) {
                viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_left_disappearing);
                viewHolder.message_body.setTextColor(outgoing_foreground);
            } else {
                viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_left);
                viewHolder.message_body.setTextColor(textColorLinkBlue);
            }
            viewHolder.message_body_container.setPadding(bodySidePadding, bodyTopPadding, voiceDurationSidePadding, bodyBottomPadding);
        }
        // The cast drops the fraction and the floor is 1. So 0.4 shows as 1 and 2.9 shows as 2.
        int voiceDuration = Math.max((int) row.voiceDuration, 1);
        viewHolder.message_body.setText(getEmptyStubsForVoiceMessage(voiceDuration, row.isoutgoing));
        viewHolder.message_body.setTextSize(16);
        viewHolder.message_body_container.setVisibility(View.VISIBLE);
        viewHolder.voice_unread_right.setVisibility(row.ismediaunread ? View.VISIBLE : View.GONE);

    }

    private void renderLocation(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        // These params get their alignment rules below and are applied to the image container only
        // at the end of the method.
        RelativeLayout.LayoutParams scaledImageParams = generateScaledImageParams(row);
        viewHolder.video_overlay.setVisibility(View.GONE);
        renderImage(viewHolder, row);

        LocationOpener onLocationClickListener = new LocationOpener(row);
        viewHolder.message_img_container.setOnClickListener(onLocationClickListener);
        // A non-empty locationInfo adds a description block under the map image. Without it, the
        // image alone gets all four corners.
        if (row.locationInfo != null && row.locationInfo.length() > 0) { // we have to render two parts - top part with image and bottom part with description
            viewHolder.magicWordsDefaultMessageHolder.setOnClickListener(onLocationClickListener);
            viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
            viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
            // Eight values, read as x/y pairs clockwise from top-left as corner-radius arrays are.
            // The top corners are square and the bottom ones rounded, since the image sits above
            // this block.
            float[] corners = new float[]{0, 0, 0, 0, bubbleCornerRadius, bubbleCornerRadius, bubbleCornerRadius, bubbleCornerRadius};
            setBackgroundResourceCorners(viewHolder, corners, row);

            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, false, false, Color.WHITE, 1f);

            // render inner images and texts
            scaledImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            scaledImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int imageContainerId = viewHolder.message_img_container.getId();
            // The description block is exactly as wide as the image and is anchored below the
            // image container by id.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledImageParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, imageContainerId);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);
            viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

            int iconSize = ViewUtils.getPxFromDP(getContext(), 14f);
            RelativeLayout.LayoutParams icLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            icLayoutParams.topMargin = ViewUtils.getPxFromDP(getContext(), 3f);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewHolder.magicWordsImage.setLayoutParams(icLayoutParams);
            viewHolder.magicWordsImage.setVisibility(View.VISIBLE);

            float textSize = getContext().getResources().getDimension(R.dimen.location_magic_text_size);
            RelativeLayout.LayoutParams topTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topTextLayoutParams.leftMargin = ViewUtils.getPxFromDP(getContext(), 6f);
            topTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.magicWordsImage.getId());
            topTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewHolder.magicWordsInfoTop.setLayoutParams(topTextLayoutParams);
            viewHolder.magicWordsInfoTop.setGravity(GRAVITY_START);
            viewHolder.magicWordsInfoTop.setTextSize(textSize);
            viewHolder.magicWordsInfoTop.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams bottomTestLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bottomTestLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The bottom text is aligned to the parent's left, so it runs under the icon, not
            // beside it.
            bottomTestLayoutParams.addRule(RelativeLayout.BELOW, viewHolder.magicWordsInfoTop.getId());
            bottomTestLayoutParams.topMargin = ViewUtils.getPxFromDP(getContext(), 2f);
            viewHolder.magicWordsInfoBottom.setLayoutParams(bottomTestLayoutParams);
            viewHolder.magicWordsInfoBottom.setGravity(GRAVITY_START);
            viewHolder.magicWordsInfoBottom.setTextSize(textSize);
            viewHolder.magicWordsInfoBottom.setVisibility(View.VISIBLE);

            if (row.isdisappearing) {
                viewHolder.magicWordsInfoTop.setTextColor(outgoing_foreground);
            } else {
                viewHolder.magicWordsInfoTop.setTextColor(textColorLinkBlue);
            }

            viewHolder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

            try {
                // Each getString throws JSONException when its key is absent. A missing
                // "foursquareIconPrefix" therefore skips the name and address too, and the top and
                // bottom texts keep whatever they held before.
                String iconUrl = row.locationInfo.getString("foursquareIconPrefix") + "bg_88.png";
                DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageUtils.sanitizeUri(iconUrl)).build();
                viewHolder.magicWordsImage.setController(controller);

                String magicWordsText = row.locationInfo.getString("locationName");
                String magicWordsTextSecong = row.locationInfo.getString("address");

                viewHolder.magicWordsInfoTop.setText(magicWordsText != null ? magicWordsText : "");
                viewHolder.magicWordsInfoBottom.setText(magicWordsTextSecong != null ? magicWordsTextSecong : "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 1f);
        }

        viewHolder.message_img_container.setLayoutParams(scaledImageParams);
        viewHolder.message_img_container.setVisibility(View.VISIBLE);
    }

    class LocationOpener implements View.OnClickListener {

        ChatHistoryRow row;

        public LocationOpener(ChatHistoryRow row) {
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // While an action mode is active, a click only toggles selection, and only for rows
            // isActionMenuAcceptable allows. Otherwise the location opens.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {
                mChatViewActivity.openLocation(row);
            }
        }
    }

    class ContactCardOpener implements View.OnClickListener {
        ChatHistoryRow row;

        public ContactCardOpener(ChatHistoryRow row) {
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // While an action mode is active, a click only toggles selection, and only for rows
            // isActionMenuAcceptable allows. Otherwise the card's profile opens.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("contactJID", row.contactcardjid);
                intent.putExtra("contactcard", row.contactcard);
                intent.putExtra("starting_timer", row.disappearingCounter);
                mChatViewActivity.startActivity(intent);
            }
        }
    }

    class VideoOpener implements View.OnClickListener {
        private ChatHistoryRow row;
        private ChatRowViewHolder viewHolder;

        public VideoOpener(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
            this.viewHolder = viewHolder;
            this.row = row;
        }


        @Override
        public void onClick(View v) {
            // While an action mode is active, a click only toggles selection, and only for rows
            // isActionMenuAcceptable allows. Otherwise the video plays.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {
                playVideo(row, viewHolder);
            }
        }
    }
}
