package com.zalleria.ui.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.ReactionsView;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.AndroidUtil;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The list is grouped under sticky day headers. Rows are drawn with one of four view types chosen
 * by their kind of content.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {

    /**
     * These labels are null until the first adapter is constructed, and each new adapter
     * overwrites them with strings from its activity.
     */
    public static String DELIVERY_STATUS_NO_NETWORK = null;
    public static String DELIVERY_STATUS_SENT = null;
    public static String DELIVERY_STATUS_FAILED_TO_SEND = null;
    public static String DELIVERY_STATUS_DELIVERED = null;
    private final DateFormat DATE_FORMAT;
    private final DateFormat LONG_DATE_FORMAT;
    /**
     * Mirror of the adapter's own items, read by position for headers and view types. Every
     * mutator here updates both lists so that positions in each match.
     */
    protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());
    private boolean isPreviewMode;
    protected int bodyTopPadding;
    protected int bodyBottomPadding;
    protected int bodySidePadding;
    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleRightPadding;
    private int bubblesLeftRightMargins;
    private int bubblesTopBottomMargins;
    private int avatarWithBodyPaddingWidth;
    private int timeWidth;
    private SimpleDateFormat readStatusTimeFormatter;
    private long lastHeaderId = 0;
    private Calendar cal = Calendar.getInstance();
    // Long clicks are ignored while the adapter is in preview mode.
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return ChatRowAdapter.this.isPreviewMode ? false : ChatRowAdapter.this.onLongClickCallback(view);
        }
    };
    private int bubbleCornerRadius;
    private int defaultMagicWordsTopTextTopPadding;
    private int defaultMagicWordsBottomTextTopPadding;
    private int defaultEmojiSize;
    private int systemMessageEmojiSize;
    private int bigEmojiSize;
    private int textColorLinkBlue;
    private int startTimerIconMarginRight;
    private int startTimerAndContactCardIconBottomMargin;

    private ChatViewActivity mChatViewActivity;
    private LayoutInflater mInflater;
    private StickyListHeadersListView mListView;

    private int screenWidth, screenHeight;
    private ContactObj chatContact;

    private int defaultMagicWordsImageSize;
    private int maxMessageWidth, maxMessageWithBigMagicWordWidth;
    private int outgoing_foreground, incoming_foreground;
    private int magicWordsTopTextColor;
    private int magicWordsBottomTextColor;
    private int defaultMagicWordsImageLeftMargin;
    private int defaultMagicWordsImageRightMargin;
    private int contactCardAvatarRightMargin;
    private int contactCardAvatarWidth;
    private int contactCardPaddingTop;
    private int contactCardPaddingBottom;
    private int contactCardPaddingLeft;
    private int contactCardPaddingRight;
    private int systemMsgColor;
    private int voiceDurationSidePadding;
    private int startTimerBodyPaddingRight;
    private int messageBubbleDarkColor, messageBubbleLightBlueColor, messageBubbleLightGrayColor;
    private Drawable readEyeDrawable;


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public ChatRowAdapter(ChatViewActivity c, ContactObj chatContact, int screenWidth, int screenHeight, StickyListHeadersListView lv) {
        super(c, R.layout.message, R.id.message_body);
        // Auto-notify is off, so add, insert, remove and clear do not refresh the list; callers
        // must call notifyDataSetChanged after changing rows.
        setNotifyOnChange(false);
        mListView = lv;
        this.chatContact = chatContact;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        mChatViewActivity = c;
        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Follows the device's 12 or 24 hour setting.
        DATE_FORMAT = android.text.format.DateFormat.getTimeFormat(c);

        Resources resources = mChatViewActivity.getResources();
        // Initialize text colors
        outgoing_foreground = resources.getColor(R.color.chat_outgoing_foreground);
        incoming_foreground = resources.getColor(R.color.chat_incoming_foreground);
        systemMsgColor = resources.getColor(R.color.systemmsg_text_color);
        magicWordsTopTextColor = resources.getColor(R.color.magic_words_top_text_color);
        magicWordsBottomTextColor = resources.getColor(R.color.magic_words_bottom_text_color);

        LONG_DATE_FORMAT = android.text.format.DateFormat
                .getLongDateFormat(c);

        Context context = getContext();
        bodyTopPadding = ViewUtils.getPxFromDP(context, 4);
        bodyBottomPadding = ViewUtils.getPxFromDP(context, 4);
        bodySidePadding = ViewUtils.getPxFromDP(context, 6);
        magicWordBubbleTopPadding = ViewUtils.getPxFromDP(context, 5);
        magicWordBubbleBottomPadding = (ViewUtils.getPxFromDP(context, 9) - 1);
        magicWordBubbleLeftPadding = ViewUtils.getPxFromDP(context, 10);
        magicWordBubbleRightPadding = ViewUtils.getPxFromDP(context, 12);
        bubblesLeftRightMargins = ViewUtils.getPxFromDP(context, 6);
        bubblesTopBottomMargins = ViewUtils.getPxFromDP(context, 1.333f);
        avatarWithBodyPaddingWidth = ViewUtils.getPxFromDP(context, 46);
        // it's a constant - let's precalculate the width
        timeWidth = (int) resources.getDimension(R.dimen.time_width);
        // Rounded up, unlike the other dimensions here, which are truncated by the int cast.
        bubbleCornerRadius = (int) Math.ceil(resources.getDimension(R.dimen.button_bubble_corner_radius));
        defaultMagicWordsImageSize = (int) resources.getDimension(R.dimen.magic_words_image_size);
        defaultMagicWordsTopTextTopPadding =
                (int) resources.getDimension(R.dimen.magic_words_default_top_text_top_padding);
        defaultMagicWordsBottomTextTopPadding =
                (int) resources.getDimension(R.dimen.magic_words_default_bottom_text_top_padding);
        defaultMagicWordsImageLeftMargin =
                (int) resources.getDimension(R.dimen.magic_words_default_image_left_margin);
        defaultMagicWordsImageRightMargin =
                (int) resources.getDimension(R.dimen.magic_words_default_image_right_margin);
        defaultEmojiSize = (int) resources.getDimension(R.dimen.default_message_emoji_size);
        systemMessageEmojiSize = (int) resources.getDimension(R.dimen.system_message_emoji_size);
        bigEmojiSize = (int) resources.getDimension(R.dimen.big_emoji_message_size);
        // Must run after avatarWithBodyPaddingWidth and bodySidePadding are set, because it reads
        // both. It must also run before setPrefferedLocationWidth below, which uses its result.
        calculateMaxMessagesSize(screenWidth, screenHeight);
        contactCardAvatarRightMargin = ViewUtils.getPxFromDP(context, 6);
        // The avatar width includes its right margin: 6 dp plus 20 dp, which is 26 dp in total.
        contactCardAvatarWidth = contactCardAvatarRightMargin + ViewUtils.getPxFromDP(context, 20);
        contactCardPaddingTop = ViewUtils.getPxFromDP(context, 6) + bodyTopPadding;
        contactCardPaddingBottom = ViewUtils.getPxFromDP(context, 6) + bodyBottomPadding;
        contactCardPaddingRight = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        contactCardPaddingLeft = bodySidePadding;
        voiceDurationSidePadding = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        startTimerIconMarginRight = ViewUtils.getPxFromDP(context, 4);
        startTimerBodyPaddingRight = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        textColorLinkBlue = resources.getColor(R.color.message_bubble_blue_color);
        initReadStatusTimeFormatter();
        ViewUtils.setPrefferedLocationWidth(maxMessageWithBigMagicWordWidth);
        DELIVERY_STATUS_NO_NETWORK = mChatViewActivity.getString(R.string.no_network);
        DELIVERY_STATUS_SENT = mChatViewActivity.getString(R.string.sent);
        DELIVERY_STATUS_DELIVERED = mChatViewActivity.getString(R.string.delivered);
        DELIVERY_STATUS_FAILED_TO_SEND = mChatViewActivity.getString(R.string.failed_to_send);
        messageBubbleLightBlueColor = resources.getColor(R.color.message_bubble_light_blue_color);
        messageBubbleLightGrayColor = resources.getColor(R.color.message_bubble_light_gray_color);
        messageBubbleDarkColor = resources.getColor(R.color.message_bubble_dark_color);
        startTimerAndContactCardIconBottomMargin = ViewUtils.getPxFromDP(context, 1);
        readEyeDrawable = context.getResources().getDrawable(R.drawable.read_eye);
    }

    /**
     * While preview mode is on, long clicks on rows are ignored.
     */
    public void setIsPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

    /**
     * The pattern is fixed when the adapter is created from the default locale at that time.
     */
    private void initReadStatusTimeFormatter() {
        String pattern;
        if (AndroidUtil.usesAmPm(Locale.getDefault())) {
            // Gives a time such as 9:05PM.
            pattern = "h:mma";// 12-hour clock
        } else {
            // Gives a time such as 21:05.
            pattern = "HH:mm";// 24-hour clock
        }

        readStatusTimeFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public void calculateMaxMessagesSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // this is my attempt to get the actual width
        maxMessageWidth = (int) ((screenWidth - 2 * avatarWithBodyPaddingWidth) * 0.9f);
        // With bodySidePadding at 18 px, this gives 18 + 723 + 18 = 759.
        maxMessageWithBigMagicWordWidth = bodySidePadding + maxMessageWidth + bodySidePadding;
    }

    @Override
    public void remove(ChatHistoryRow object) {
        super.remove(object);
        values.remove(object);
    }

    @Override
    public void add(ChatHistoryRow object) {
        super.add(object);
        values.add(object);
    }

    /**
     * Appends newer rows to the end of both lists in the order given.
     */
    public void addAllNewHistory(Collection<ChatHistoryRow> c) {
        synchronized (values) {
            values.addAll(c);
        }
        super.addAll(c);
    }

    /**
     * In solo chats, rows get sender ids before they are stored, so both lists hold the filled-in
     * rows.
     */
    public void addAllHistory(List<ChatHistoryRow> c) {
        if (chatContact.isSoloChat()) {
            initSenderIDIfNeeded(c);
        }
        // Older history goes to the front, and addAll(0, c) keeps c in its own order there.
        synchronized (values) {
            values.addAll(0, c);
        }
        // Insert at the top one by one in reverse so the original order is kept.
        List<ChatHistoryRow> reverseToInsert = new LinkedList<>();
        reverseToInsert.addAll(c);
        Collections.reverse(reverseToInsert);
        // Example: for c = [A, B, C], C, B and A are each inserted at 0, which leaves A, B, C at
        // the top.
        for (ChatHistoryRow row : reverseToInsert) {
            super.insert(row, 0);
        }
    }

    /**
     * Fills rows in list order and stops at the first null row or the first row that already has a
     * sender id. Rows after that point are left as they are. Outgoing rows get the user's own
     * token and incoming rows get their publictoken.
     */
    private void initSenderIDIfNeeded(List<ChatHistoryRow> chatRows) {
        if (chatRows == null) {
            return;
        }
        for (int i = 0; i < chatRows.size(); i++) {
            ChatHistoryRow chatRow = chatRows.get(i);
            if (chatRow == null) {
                return;
            }
            if (chatRow.senderId == null) {
                if (chatRow.isoutgoing) {
                    chatRow.senderId = MyInfo.getMyPublicToken();
                } else {
                    chatRow.senderId = chatRow.publictoken;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        values.clear();
    }

    /**
     * The header displays the long-format date shared by the messages of the same day.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.chatlistheader, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(R.id.TAG_ROW_VIEW, holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag(R.id.TAG_ROW_VIEW);
        }

        // Set the date
        if (position >= values.size()) {
            holder.text.setVisibility(View.GONE);
            return convertView;
        }
        ChatHistoryRow message = values.get(position);
        // Group link actions never show a date header.
        if (message.isGroupLinkAction()) {
            holder.text.setVisibility(View.GONE);
            return convertView;
        }
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(LONG_DATE_FORMAT.format(message.timestamp));

        int headerTopPaddingPx = 0;
        // Only the header at position 0 gets extra top padding.
        if (position == 0) {
            headerTopPaddingPx = ViewUtils.getPxFromDP(getContext(), 2.666f);
        }
        // Padding is always set, so a recycled header view does not keep the first row's extra top
        // padding.
        convertView.setPadding(0, headerTopPaddingPx, 0, 0);

        return convertView;
    }

    /**
     * Remember that these have to be static, postion=1 should always return the same Id that is.
     */
    @Override
    public long getHeaderId(int position) {
        // Return the date as a unique identifier
        // combine the day of the year with the year it self
        if (position < values.size()) {
            ChatHistoryRow message = values.get(position);
            if (message.isGroupLinkAction()) {
                // lastHeaderId carries over from the previous call, so a group link row takes the
                // id of whichever row was computed before it. The list requests ids in position
                // order, and at position 0 there is no earlier row, so the id starts at 0.
                if (position - 1 < 0) {
                    lastHeaderId = 0;
                }
                // We don't want to separate 2 messages with group link
                // action even if they are on different days.
                return lastHeaderId;
            }
            cal.setTimeInMillis(values.get(position).timestamp);
            // DAY_OF_YEAR is never above 366, so multiplying the year by 1000 keeps days from
            // different years apart. For example, day 366 of one year and day 1 of the next differ
            // by 635.
            lastHeaderId = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        }
        // For a position past the end, the last computed id is returned unchanged.
        return lastHeaderId;
    }

    /**
     * The long click listener is set on the row, bubble, body and avatars, so a long press on any
     * of them reaches onLongClickCallback unless preview mode is on.
     */
    protected ChatRowViewHolder createViewHolder(View convertView) {
        ChatRowViewHolder holder = createChatRowViewHolder();
        holder.rowView = convertView;

        // Long click listeners are set on the row and its children programmatically.
        holder.rowView.setOnLongClickListener(rowLongClickListener);

        holder.messageWithReactionsParent =
                (LinearLayout) convertView.findViewById(R.id.message_with_reactions_container);
        holder.messageParent = (LinearLayout) convertView.findViewById(R.id.message_parent);
        holder.message_bubbles = (LinearLayout) convertView.findViewById(R.id.message_bubbles);
        holder.message_main_bubble = (RelativeLayout) convertView.findViewById(R.id.message_main_bubble);
        holder.message_main_bubble.setOnLongClickListener(rowLongClickListener);
        holder.timeView = (TextView) convertView.findViewById(R.id.message_time);
        holder.highlightView = convertView.findViewById(R.id.message_highlight_view);
        holder.message_body_container = (LinearLayout) convertView.findViewById(R.id.message_body_container);
        holder.start_timer_and_contact_card_icon =
                (ImageView) convertView.findViewById(R.id.start_timer_and_contact_card_icon);

        holder.message_body = (EmojiconTextView) convertView.findViewById(R.id.message_body);
        holder.message_body.setOnLongClickListener(rowLongClickListener);
        holder.sender = (TextView) convertView.findViewById(R.id.message_sender);
        holder.actionPromptButton = (TextView) convertView.findViewById(R.id.actionprompt_button);
        holder.actionPromptButton.setOnClickListener(actionPromptClickListener);
        holder.actionPromptButton.setOnLongClickListener(actionPromptLongClickListener);

        holder.exploding_counter_left = (EmojiconTextView) convertView.findViewById(R.id.exploding_counter_left);
        holder.exploding_counter_right = (EmojiconTextView) convertView.findViewById(R.id.exploding_counter_right);

        holder.voice_unread_right = (ImageView) convertView.findViewById(R.id.voice_unread_right);

        holder.message_delivery_status = (TextSwitcher) convertView.findViewById(R.id.message_delivery_status);
        // Add the two text views the TextSwitcher alternates between, wrapped and aligned right.
        for (int i = 0; i < 2; i++) {
            TextView tv = (TextView) mChatViewActivity.getLayoutInflater().inflate(R.layout.delivery_status_textview,
                    null);
            holder.message_delivery_status.addView(tv);
            // The view was inflated without a parent, so its layout params exist only after
            // addView. The width and gravity must therefore be set after the view is added.
            tv.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) tv.getLayoutParams()).gravity = 0x15;
        }
        holder.message_delivery_status
                .setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_anim));
        holder.message_delivery_status
                .setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_anim));
        holder.reactions = (ReactionsView) convertView.findViewById(R.id.reactions);

        holder.leftAvatar = (ImageView) convertView.findViewById(R.id.user_avatar_left);
        holder.leftAvatar.setOnClickListener(avatarClickListener);
        holder.leftAvatar.setOnLongClickListener(rowLongClickListener);
        holder.rightAvatar = (ImageView) convertView.findViewById(R.id.user_avatar_right);
        holder.rightAvatar.setOnClickListener(avatarClickListener);
        holder.rightAvatar.setOnLongClickListener(rowLongClickListener);
        holder.reactionIconRight = (ImageView) convertView.findViewById(R.id.reaction_icon_right);
        TypedValue outValue = new TypedValue();
        // The borderless selectable background attribute exists only from Lollipop, so older
        // versions use the bounded one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        } else {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        holder.reactionIconRight.setBackgroundResource(outValue.resourceId);
        holder.reactionIconLeftSpace = convertView.findViewById(R.id.reaction_icon_left_space);
        holder.reactionIconRightSpace = convertView.findViewById(R.id.reaction_icon_right_space);

        return holder;
    }

    @NonNull
    protected ChatRowViewHolder createChatRowViewHolder() {
        return new ChatRowViewHolder();
    }

    private void setDefaultClickListners(ChatRowViewHolder holder) {
        holder.rowView.setOnClickListener(rowClickListener);
        holder.message_main_bubble.setOnClickListener(rowClickListener);
        holder.message_body.setOnClickListener(rowClickListener);
    }

    /**
     * Must equal the number of values getItemViewType can return, which are 0 to 3.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // values.get throws for a position outside the list. Unlike the header methods, this one
        // has no range check.
        ChatHistoryRow chatRow = values.get(position);
        return getItemViewType(chatRow);
    }

    public int getItemViewType(ChatHistoryRow chatRow) {
        // 0 = normal message
        // 1 = poll
        // 2 = event message
        // 3 = draw, google, location, youtube, image or video message
        int type = 0;
        // Magic words not matched below, and all matching, are case-sensitive; unmatched ones fall
        // back to type 0.
        if (chatRow.isMagicWord()) {
            if ("poll".equals(chatRow.magicWord)) {
                type = 1;
            } else if ("event".equals(chatRow.magicWord)) {
                type = 2;
            } else if ("draw".equals(chatRow.magicWord) || "google".equals(chatRow.magicWord)
                    || "location".equals(chatRow.magicWord) || "youtube".equals(chatRow.magicWord)) {
                type = 3;
            }
        } else if (chatRow.hasImage() || chatRow.isVideo()) {
            type = 3;
        }

        return type;
    }

    public class HeaderViewHolder {
        TextView text;
    }
}
