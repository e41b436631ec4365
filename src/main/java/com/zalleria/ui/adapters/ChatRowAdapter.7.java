package com.zalleria.ui.adapters;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.CommonUtils;
import com.zalleria.utils.FrescoUtils;
import com.zalleria.utils.ImageUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {

    private int GRAVITY_START = Gravity.START | Gravity.CENTER_VERTICAL;
    private ChatViewActivity mChatViewActivity;

    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleRightPadding;

    private int maxMessageWidth;
    private int bubbleCornerRadius;
    private int maxMessageWithBigMagicWordWidth;

    private int defaultMagicWordsImageSize;
    private int defaultMagicWordsTopTextTopPadding;
    private int defaultMagicWordsBottomTextTopPadding;
    private int defaultMagicWordsImageLeftMargin;
    private int defaultMagicWordsImageRightMargin;

    private int messageBubbleLightBlueColor;
    private int messageBubbleLightGrayColor;
    private int messageBubbleDarkColor;

    /**
     * Image at the left, centered vertically, with the title to its right and the bottom text
     * below the title. setTextSize values are in sp.
     */
    public void setupDefaultMagicMessageWithTitle(ImageView magicWordsImage, TextView magicWordsInfoTop, TextView magicWordsInfoBottom) {
        int magicWordsImageId = magicWordsImage.getId();

        LayoutParams layoutMagicWordsImage = new RelativeLayout.LayoutParams(defaultMagicWordsImageSize, defaultMagicWordsImageSize);
        layoutMagicWordsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsImage.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutMagicWordsImage.setMargins(defaultMagicWordsImageLeftMargin, 0, defaultMagicWordsImageRightMargin, 0);
        magicWordsImage.setLayoutParams(layoutMagicWordsImage);

        magicWordsImage.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsTopText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsTopText.addRule(RelativeLayout.RIGHT_OF, magicWordsImageId);
        layoutMagicWordsTopText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        magicWordsInfoTop.setLayoutParams(layoutMagicWordsTopText);
        magicWordsInfoTop.setPadding(0, defaultMagicWordsTopTextTopPadding, 0, 0);

        magicWordsInfoTop.setGravity(GRAVITY_START);
        magicWordsInfoTop.setTextSize(13);

        magicWordsInfoTop.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomText.addRule(RelativeLayout.RIGHT_OF, magicWordsImageId);
        layoutMagicWordsBottomText.addRule(RelativeLayout.BELOW, magicWordsInfoTop.getId());
        magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomText);
        magicWordsInfoBottom.setPadding(0, defaultMagicWordsBottomTextTopPadding, 0, 0);

        magicWordsInfoBottom.setGravity(GRAVITY_START);
        magicWordsInfoBottom.setTextSize(22);

        magicWordsInfoBottom.setVisibility(View.VISIBLE);
    }

    public void setupDefaultMagicMessageParamsWithTitle(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow) {
        // Clearing the main bubble's background leaves only the holder's background visible.
        viewHolder.message_main_bubble.setBackgroundDrawable(null);

        // Fresh WRAP_CONTENT params drop any width cap left on a recycled row.
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);

        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
        // Measuring with UNSPECIFIED gives the holder's natural width, padding included, so it can
        // be compared against the cap.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        viewHolder.magicWordsDefaultMessageHolder.measure(widthMeasureSpec, heightMeasureSpec);
        int magicMessageWidth = viewHolder.magicWordsDefaultMessageHolder.getMeasuredWidth();

        if (magicMessageWidth > maxMessageWithBigMagicWordWidth) {
            // This only lowers the width, and only when the content is wider than the cap. It
            // takes effect on the next layout pass.
            viewHolder.magicWordsDefaultMessageHolder.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
        }

        if (currentRow.isdisappearing) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(R.drawable.message_incoming_disappearing);
        } else {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(currentRow.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
        }

        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
    }

    /**
     * The top text is GONE, so the image is centered at the top and the bottom text is centered
     * under it.
     */
    public void setupDefaultMagicMessageWithoutTitle(View magicWordsImage, View magicWordsInfoTop, TextView magicWordsInfoBottom) {
        magicWordsInfoTop.setVisibility(View.GONE);

        LayoutParams layoutMagicWordsImage = new RelativeLayout.LayoutParams(defaultMagicWordsImageSize, defaultMagicWordsImageSize);
        layoutMagicWordsImage.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutMagicWordsImage.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        magicWordsImage.setLayoutParams(layoutMagicWordsImage);
        magicWordsImage.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutMagicWordsBottomText.addRule(RelativeLayout.BELOW, magicWordsImage.getId());
        magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomText);

        magicWordsInfoBottom.setGravity(Gravity.CENTER);
        magicWordsInfoBottom.setTextSize(14);

        magicWordsInfoBottom.setVisibility(View.VISIBLE);
    }

    public void setupDefaultMagicMessageParamsWithoutTitle(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow) {
        // Clearing the main bubble's background leaves only the holder's background visible.
        viewHolder.message_main_bubble.setBackgroundDrawable(null);

        // Fresh WRAP_CONTENT params drop any width cap left on a recycled row.
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);

        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        viewHolder.magicWordsDefaultMessageHolder.measure(widthMeasureSpec, heightMeasureSpec);
        int magicMessageWidth = viewHolder.magicWordsDefaultMessageHolder.getMeasuredWidth();

        if (magicMessageWidth > maxMessageWithBigMagicWordWidth) {
            viewHolder.magicWordsDefaultMessageHolder.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
        }

        if (currentRow.isdisappearing) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(R.drawable.message_incoming_disappearing);
        } else {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(currentRow.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
        }

        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
    }

    private void renderLinkMessage(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow, JSONObject jsonMagicInfo) {
        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);

        boolean isTextVisible = false;
        // Order follows GradientDrawable.setCornerRadii: x,y pairs for top-left, top-right,
        // bottom-right and bottom-left. Every corner starts rounded and is squared only where
        // another block touches it.
        float[] magicWordsBubbleRadii = new float[8];
        Arrays.fill(magicWordsBubbleRadii, bubbleCornerRadius);
        int linkImageContainerBackgroundColor = currentRow.isoutgoing ? messageBubbleLightBlueColor : messageBubbleLightGrayColor;

// Showing text and setup text params (if exist)
        String messageText = currentRow.messagebody;
        // A space in the body is the signal to show the text above the link preview. Corners 0–3
        // (top-left and top-right) become square because the text container sits on top of the
        // preview.
        if (messageText.contains(" ")) {
            isTextVisible = true;
            magicWordsBubbleRadii[0] = 0;
            magicWordsBubbleRadii[1] = 0;
            magicWordsBubbleRadii[2] = 0;
            magicWordsBubbleRadii[3] = 0;

            // Only the image's bottom-left corner overlay shows here, because the text block
            // covers its top edge. The alpha of 1 keeps the image fully opaque.
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, false, false, true, false, linkImageContainerBackgroundColor, 1);

            LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            viewHolder.message_body_container.setLayoutParams(layoutParams);
            viewHolder.message_body.getLayoutParams().width = maxMessageWidth;
        } else {
            // Without text, the top-left overlay also shows, because the image starts the bubble.
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, false, true, false, linkImageContainerBackgroundColor, 1);
            viewHolder.message_body_container.setVisibility(View.GONE);
        }

// Showing image and setup image params (if exist)
        int imageHeight = (int) mChatViewActivity.getResources().getDimension(R.dimen.link_message_image_size);
        LayoutParams layoutMagicWordsInfo;
        if (jsonMagicInfo.has("image")) {
            // The image and the info block share the capped width. For example, a 300px cap with
            // an 80px image leaves 220px for the info.
            layoutMagicWordsInfo = new RelativeLayout.LayoutParams(maxMessageWithBigMagicWordWidth - imageHeight, imageHeight);

            int linkImageContainerId = viewHolder.message_img_container.getId();
            layoutMagicWordsInfo.addRule(RelativeLayout.RIGHT_OF, linkImageContainerId);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_BOTTOM, linkImageContainerId);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_TOP, linkImageContainerId);

            LayoutParams layoutLinkImageContainer = new RelativeLayout.LayoutParams(imageHeight, imageHeight);
            layoutLinkImageContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutLinkImageContainer.addRule(RelativeLayout.BELOW, viewHolder.message_body_container.getId());
            viewHolder.message_img_container.setLayoutParams(layoutLinkImageContainer);

            viewHolder.message_img_container.setVisibility(View.VISIBLE);

            // The overlay and white spinner stay visible until the image is set.
            viewHolder.video_overlay.setVisibility(View.VISIBLE);
            viewHolder.video_progress_bar.setVisibility(View.VISIBLE);
            viewHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            viewHolder.video_duration.setVisibility(View.GONE);
            viewHolder.video_play.setVisibility(View.GONE);
            viewHolder.video_look_eyes.setVisibility(View.GONE);
            viewHolder.video_look_play.setVisibility(View.GONE);
            viewHolder.video_look_unread.setVisibility(View.GONE);

            // With no text, the image is the top-left block, so the bubble's top-left corner is
            // squared to meet it.
            if (isTextVisible == false) {
                magicWordsBubbleRadii[0] = 0;
                magicWordsBubbleRadii[1] = 0;
            }

            // The image sits bottom-left, so the bubble's bottom-left corner is always squared
            // when an image exists.
            magicWordsBubbleRadii[6] = 0;
            magicWordsBubbleRadii[7] = 0;
        } else {
            // Without an image, the info block takes the full capped width and sits directly below
            // the text container.
            layoutMagicWordsInfo = new RelativeLayout.LayoutParams(maxMessageWithBigMagicWordWidth, imageHeight);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutMagicWordsInfo.addRule(RelativeLayout.BELOW, viewHolder.message_body_container.getId());
        }

        setBackgroundResourceCorners(viewHolder, magicWordsBubbleRadii, currentRow);

        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutMagicWordsInfo);
        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

        viewHolder.magicWordsImage.setVisibility(View.GONE);

        LayoutParams layoutMagicWordsTopInfo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsTopInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsTopInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewHolder.magicWordsInfoTop.setLayoutParams(layoutMagicWordsTopInfo);

        viewHolder.magicWordsInfoTop.setGravity(GRAVITY_START);
        viewHolder.magicWordsInfoTop.setTextSize(13);
        viewHolder.magicWordsInfoTop.setMaxLines(2);

        viewHolder.magicWordsInfoTop.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomInfo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsBottomInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewHolder.magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomInfo);

        viewHolder.magicWordsInfoBottom.setGravity(GRAVITY_START);
        viewHolder.magicWordsInfoBottom.setTextSize(13);
        viewHolder.magicWordsInfoBottom.setMaxLines(1);

        viewHolder.magicWordsInfoBottom.setVisibility(View.VISIBLE);

        try {
            if (jsonMagicInfo.has("image")) {
                String imageUri = ImageUtils.sanitizeUri(jsonMagicInfo.getString("image"));
                ControllerListener<ImageInfo> controllerListener = null;
                // The controller is rebuilt only when isInited reports false for this URI, so a
                // row showing the same image keeps its loaded picture.
                if (!isInited(viewHolder.message_img, imageUri)) {
                    // The previous image is cleared first, so a recycled row does not flash
                    // another message's picture.
                    FrescoUtils.setBackgroundImage(viewHolder.message_img, null);
                    controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable ImageInfo imageInfo,
                                @Nullable Animatable anim) {
                            viewHolder.video_overlay.setVisibility(View.GONE);
                            // Clearing the loading tag lets a later bind of this row hide the
                            // overlay without waiting for the listener.
                            viewHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                        }
                    };

                    DraweeController linkImageVehicleDraweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(imageUri)
                            .setControllerListener(controllerListener)
                            .build();
                    viewHolder.message_img.setController(linkImageVehicleDraweeController);
                    // The URI tag and the loading flag are both set here. The else branch below
                    // relies on them.
                    viewHolder.message_img.setTag(imageUri);
                    viewHolder.message_img.setTag(R.id.TAG_IS_LOADING, true);
                } else {
                    // While the first load is still running, the overlay stays up; the listener
                    // hides it when the image arrives.
                    if (!isLoading(viewHolder.message_img)) {
                        viewHolder.video_overlay.setVisibility(View.GONE);
                    }
                }
            }

            // "title", "url simplified" and "url" must be present. getString throws on a missing
            // key, which skips every later step, including the click listeners.
            viewHolder.magicWordsInfoTop.setText(jsonMagicInfo.getString("title"));
            viewHolder.magicWordsInfoBottom.setText(jsonMagicInfo.getString("url simplified"));

            String link = jsonMagicInfo.getString("url").replace("\\/", "/");
            if (!link.contains("://")) {
                link = "http://" + link;
            }
            if (CommonUtils.isDeepLink(link)) {
                link = "https://" + link;
            }
            final String url = link;
            // One listener covers the holder, the text, the image and the overlay, so a tap
            // anywhere on the link bubble acts the same.
            LinkOpener linkOpener = new LinkOpener(currentRow, url);
            viewHolder.magicWordsDefaultMessageHolder.setOnClickListener(linkOpener);
            viewHolder.message_body.setOnClickListener(linkOpener);
            viewHolder.message_img_container.setOnClickListener(linkOpener);
            viewHolder.video_overlay.setOnClickListener(linkOpener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each flag shows or hides one corner overlay on the image. The color and alpha apply to the
     * image container and the image.
     */
    private void showImageCornersAndSetBackgroundColorAndAlpha(ChatRowViewHolder viewHolder, boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight, int imageBackgroundColor, float imageAlpha) {
        viewHolder.message_img_left_top_corner.setVisibility(topLeft ? View.VISIBLE : View.GONE);
        viewHolder.message_img_right_top_corner.setVisibility(topRight ? View.VISIBLE : View.GONE);
        viewHolder.message_img_left_bottom_corner.setVisibility(bottomLeft ? View.VISIBLE : View.GONE);
        viewHolder.message_img_right_bottom_corner.setVisibility(bottomRight ? View.VISIBLE : View.GONE);
        viewHolder.message_img_container.setBackgroundColor(imageBackgroundColor);
        viewHolder.message_img.setAlpha(imageAlpha);
    }

    /**
     * Builds a fresh rectangle with the given radii. Disappearing rows get the dark color and
     * otherwise the color depends on direction; this replaces any holder background set earlier.
     */
    private void setBackgroundResourceCorners(ChatRowViewHolder viewHolder, float[] magicWordsBubbleRadii, ChatHistoryRow currentRow) {
        GradientDrawable magicWordsBubbleBackground = new GradientDrawable();
        magicWordsBubbleBackground.setShape(GradientDrawable.RECTANGLE);
        magicWordsBubbleBackground.setCornerRadii(magicWordsBubbleRadii);

        int defaultMagicWordBackGroundColor;
        if (currentRow.isdisappearing) {
            defaultMagicWordBackGroundColor = messageBubbleDarkColor;
        } else {
            defaultMagicWordBackGroundColor = currentRow.isoutgoing ? messageBubbleLightBlueColor : messageBubbleLightGrayColor;
        }

        magicWordsBubbleBackground.setColor(defaultMagicWordBackGroundColor);
        if (viewHolder.magicWordsDefaultMessageHolder != null) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundDrawable(magicWordsBubbleBackground);
        }

    }

    /**
     * Captures the row and the final URL for a link bubble's taps.
     */
    class LinkOpener implements View.OnClickListener {
        ChatHistoryRow row;
        String url;
        public LinkOpener(ChatHistoryRow r, String u) {
            row= r;
            url= u;
        }
        @Override
        public void onClick(View v) {
            // While the action mode is open, a tap toggles selection, and only for rows
            // isActionMenuAcceptable allows; no link opens then.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) toggleRowSelected(row);
            } else if (CommonUtils.isDeepLink(url)) {
                handleGroupInviteIntent(url);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mChatViewActivity.startActivity(browserIntent);
            }
        }
    }

    /**
     * The old reaction is stored before the new one, and a null old value skips that step.
     */
    private void onEventOptionPressed(ChatHistoryRow row, String newValue, String oldValue) {
        if (oldValue!= null) storeOwnReaction(oldValue, row);
        storeOwnReaction(newValue, row);
    }

    /**
     * Returns an empty list when "answers" is absent and keeps the array's order. Throws
     * JSONException if "answers" is not an array.
     */
    private List<String> extractPollChoices(ChatHistoryRow row) throws JSONException {
        List<String> result = new ArrayList<String>();
        if (row.magicInfo.has("answers")) {
            JSONArray answers = row.magicInfo.getJSONArray("answers");
            int count = answers.length();
            for (int i=0; i<count; i++) {
                result.add(answers.getString(i));
            }
        }
        return result;
    }

    private void renderSelection(ChatRowViewHolder viewHolder, boolean renderSelection) {
        if (renderSelection) {
            viewHolder.highlightView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Both avatars are hidden first, so a recycled row never shows the other side's avatar.
     * Outgoing rows use the right avatar.
     */
    private void renderUserAvatar(int position, ChatRowViewHolder viewHolder, ChatHistoryRow row, boolean isMSode) {
        viewHolder.leftAvatar.setVisibility(View.GONE);
        viewHolder.rightAvatar.setVisibility(View.GONE);

        ImageView avatarView = null;
        if (row.isoutgoing) avatarView = viewHolder.rightAvatar;
        else avatarView = viewHolder.leftAvatar;

        // With no sender or with isMSode set, both avatars stay GONE and take no space.
        if (row.senderId!= null && !isMSode) {

            final ContactObj contact = getContactObj(row);

            if (contact!=null) {
                // Only the first row of a group shows the picture. Later rows keep the space as
                // INVISIBLE so bubbles stay aligned.
                if (isFirstAvatarInGroup(position, row)) {
                    Bitmap bm = contact.getCachedSmallAvatar();
                    // The cached small avatar is used when present, otherwise the contact's
                    // placeholder.
                    if (bm!=null) {
                        avatarView.setImageBitmap(bm);
                    } else {
                        avatarView.setImageBitmap(contact.getPlaceholderAvatar(getContext()));
                    }
                    avatarView.setVisibility(View.VISIBLE);
                } else {
                    avatarView.setVisibility(View.INVISIBLE); // do not use GONE as it would screw positioning
                }
            } else {
                // An unknown contact keeps the avatar space so the bubble lines up with its
                // neighbours.
                avatarView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
