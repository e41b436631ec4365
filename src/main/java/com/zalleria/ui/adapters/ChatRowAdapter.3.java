package com.zalleria.ui.adapters;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.magicwords.MagicWordEvent;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.utils.ViewUtils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows are recycled between positions, so getView resets every view it may change before it
 * renders the row. A new per-row state needs the same reset, or it leaks from the previous row.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter
{
  /**
   * Synchronized, since getView reads both this position and the one before it.
   */
  protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());

  private List<ChatHistoryRow> mSelectedRows = new ArrayList<ChatHistoryRow>();

  // long clicks are ignored while in preview mode
  private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(View view)
    {
      // Returning false leaves the long click unconsumed.
      return isPreviewMode ? false : onLongClickCallback(view);
    }
  };

  private LayoutInflater mInflater;

  private final DateFormat DATE_FORMAT;

  private int defaultEmojiSize;
  private int bigEmojiSize;
  private int systemMessageEmojiSize;

  private ChatViewActivity mChatViewActivity;
  private ContactObj chatContact;

  private int outgoing_foreground;
  private int incoming_foreground;
  private int textColorLinkBlue;
  private  int systemMsgColor;

  protected int bodyTopPadding;
  protected int bodyBottomPadding;
  protected int bodySidePadding;

  private int screenWidth;
  private int maxMessageWidth;

  private int bubblesLeftRightMargins;
  private int bubblesTopBottomMargins;

  private int avatarWithBodyPaddingWidth;

  private int timeWidth;

  private int startTimerBodyPaddingRight;

  private int currentTimeAnimationShiftValue;

  private boolean showTime;

  private int GRAVITY_START = Gravity.START | Gravity.CENTER_VERTICAL;
  private int GRAVITY_END = Gravity.END | Gravity.CENTER_VERTICAL;

  protected int getMessageLayoutID() {return R.layout.message;}

  public class HeaderViewHolder
  {
    TextView text;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // start loading chat history if need be
    if (position < 5 && mChatViewActivity.isFinishedLoading() && !mChatViewActivity.isFinishedFetchingChatHistory() && !mChatViewActivity.isFetchingOrProcessingChatHistory() && !mChatViewActivity.waitToFetchChatHistoryAgain ())
    {
      // Binding one of the first five positions means the list is near its top. This asks for
      // older history, but only after the first load and only when no fetch is running, queued or
      // exhausted.
      mChatViewActivity.fetchChatHistory();
    }

    ChatRowViewHolder viewHolder = null;

    // header views are not reused as message rows
    if (convertView != null && !(convertView.getTag(R.id.TAG_ROW_VIEW) instanceof HeaderViewHolder))
    {
      // Any tag that is not a header holder is taken to be a row holder. A view without a tag
      // gives a null holder, and the row is then left unbound.
      viewHolder = (ChatRowViewHolder)convertView.getTag(R.id.TAG_ROW_VIEW);
    }
    else
    {
      convertView = mInflater.inflate(getMessageLayoutID(), parent, false);
      viewHolder = createViewHolder(convertView);
      convertView.setTag(R.id.TAG_ROW_VIEW, viewHolder);
    }

    if (viewHolder != null)
    {
      ChatHistoryRow row = values.get(position);

    // Set row object and row view reference
    row.rowView     = convertView;
    // Each bind points the row at its current view. A row whose view was recycled keeps a
    // reference to a view now showing another row.
    viewHolder.chatRow = row;

    // initiate all other lazy pieces of UI
    lazyUIInitialization(row, viewHolder);

    // assign default clickListeners
    setDefaultClickListners(viewHolder);

    // Cache vars
    boolean rowHasEmoji = row.isContainsEmoji();
    // Selection is matched with equals against every selected row.
    boolean isSelected = mSelectedRows.contains(row);

    // Clear row holder
    viewHolder.message_body_container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    // Hidden by default; each branch below that shows text makes it visible again.
    viewHolder.message_body_container.setVisibility(View.GONE);

    // The emoji-only branch sets a fixed height, so the size goes back to wrap content on every
    // bind.
    ViewGroup.LayoutParams emojiiParams = viewHolder.message_body.getLayoutParams();
    emojiiParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    emojiiParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

    if (rowHasEmoji)
    {
      // Set emoji size
      viewHolder.message_body.setEmojiconSize(defaultEmojiSize);
    }
    // Always set, so a recycled view does not keep the previous row's emoji flag.
    viewHolder.message_body.setContainsEmoji(rowHasEmoji);
    viewHolder.message_body.setMovementMethod(LinkMovementMethod.getInstance());
    // System messages set centre gravity, so the start gravity is restored first.
    viewHolder.message_body.setGravity(GRAVITY_START);
    // force all messages to have maxWidth
    viewHolder.message_body.setMaxWidth(maxMessageWidth);

    if (viewHolder.message_img_container != null)
    {
      viewHolder.message_img_container.setVisibility(View.GONE);
    }

    if (showTime)
      viewHolder.timeView.setText(DATE_FORMAT.format(row.timestamp));

    // Clear exploding messages timers
    viewHolder.exploding_counter_left.setVisibility(View.GONE);
    viewHolder.exploding_counter_right.setVisibility(View.GONE);

    //voice unread clear
    viewHolder.voice_unread_right.setVisibility(View.GONE);

      // These holders are created only when a row of that kind is first bound, so they may be
      // null.
      if (viewHolder.magicWordsDefaultMessageHolder != null)
    {
      viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.GONE);
    }

    if (viewHolder.magicWordsPollHolder != null)
    {
      viewHolder.magicWordsPollHolder.setVisibility(View.GONE);
    }


    if (viewHolder.magicWordsEventHolder != null)
    {
      viewHolder.magicWordsEventHolder.setVisibility(View.GONE);
    }

      // delivery status 3 marks a system message
      boolean isSystemMsg = row.deliverystatus == 3;
      // System messages are centred at every level and have no right reaction space.
      if (isSystemMsg)
      {
        viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
        viewHolder.messageWithReactionsParent.setGravity(Gravity.CENTER_HORIZONTAL);
        viewHolder.messageParent.setGravity(Gravity.CENTER_HORIZONTAL);
        viewHolder.message_body.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.CENTER;
      }
      else if (!row.isoutgoing)
      {
        viewHolder.messageWithReactionsParent.setGravity(GRAVITY_START);
        viewHolder.messageParent.setGravity(GRAVITY_START);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.START;
      }
      else
      {
        viewHolder.messageWithReactionsParent.setGravity(GRAVITY_END);
        viewHolder.messageParent.setGravity(GRAVITY_END);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.END;
      }
    updateTimeIfNeeded(viewHolder, row);

    int paddingTop = 0;
    int paddingBottom = 0;

    if (position > 0)
    {
      ChatHistoryRow rowPrevious = values.get(position - 1);
      boolean isPrevSystemMsg = rowPrevious.deliverystatus == 3;
      // Adds a 7dp gap when the sender changes between two ordinary messages. System messages on
      // either side, or a null senderId, give no gap.
      if (!isSystemMsg && !isPrevSystemMsg
          && row.senderId     != null
          && !row.senderId.equals (rowPrevious.senderId))
      {
        paddingTop = ViewUtils.getPxFromDP(getContext(), 7);
      }
    }

    boolean isGroupChat = !chatContact.isSoloChat();

    // Show sender name
    if (isFirstAvatarInGroup(position, row) && !row.isoutgoing)
    {
      // Show sender nick ONLY in GROUP CHAT
      if (isGroupChat && !isSystemMsg)
      {
        viewHolder.sender.setText (row.getGroupNick (mChatViewActivity.getContactsStateManager()));
        viewHolder.sender.setVisibility (View.VISIBLE);
      }
      else
        viewHolder.sender.setVisibility (View.GONE);
    }
    else
      viewHolder.sender.setVisibility (View.GONE);

    //setting the padding
    viewHolder.rowView.setPadding (0, paddingTop, 0, paddingBottom);

    boolean startTimeVisible = false;

    if (row.isdisappearing)
      startTimeVisible = refreshDisappearingCounter (viewHolder, row); //start timer

    // The start timer icon shows only when a disappearing row's counter reports it should.
    viewHolder.start_timer_and_contact_card_icon.setVisibility (startTimeVisible ? View.VISIBLE : View.GONE);

    showReactions(viewHolder, row, isSystemMsg);
    updateReactionIconSpace(viewHolder, row, isSystemMsg);

    // render message as disappearing, location, media (+text) or text
    if (row.isdisappearing && row.isoutgoing)
    {
      // Outgoing disappearing messages have no bubble and are drawn in the system message colour.
      // This branch is tested first, so it wins over every content type below.
      viewHolder.message_main_bubble.setBackgroundDrawable(null);
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      viewHolder.message_body.setText(row.messagebody);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(systemMsgColor);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }
    else if (startTimeVisible)
    {
      // set start timer background
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, startTimerBodyPaddingRight, bodyBottomPadding);
      // The label depends on image shape: wider than tall gets start_timer, anything else gets
      // start.
      viewHolder.message_body.setText(row.imgWidth > row.imgHeight ? R.string.start_timer : R.string.start);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(outgoing_foreground);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);

      // if this is a image content, set as media. otherwise, keep the incoming disappearing timer bg
      if (row.hasImage() && !row.isLocation()) renderMedia(viewHolder, row);
      else viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);
    }
    else if (row.isMagicWord())
    {
      renderMagicWord(viewHolder, row);
    }
    else if (row.isVoice())
    {
      renderVoice(viewHolder, row);
    }
    else if (row.isLocation())
    {
      renderLocation(viewHolder, row);
    }
    else if (row.hasImage())
    {
      renderMedia(viewHolder, row);

    }
    else if (row.isContactCard())
    {
      renderContactCard(viewHolder, row);
    }
    else if (row.isdisappearing || row.messagebody == null)
    {
      // A null messagebody also lands here, so the plain text branch below can call
      // messagebody.length() without a null check. The exploding body is shown instead.
      viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);

      viewHolder.message_body.setLinkTextColor (outgoing_foreground);
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      viewHolder.message_body.setText(row.explodingbody);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(outgoing_foreground);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }
    else
    {
      //render emoji only message
      boolean emojisOnlyMessage = true;
      // Counts leading emoji and stops at the first non-emoji. A body of one to three emoji
      // passes. A fourth emoji fails on the next pass because the count check runs before parsing.
      // An empty body never enters the loop, so it also counts as emoji-only.
      for (int i = 0, emojiCount = 0; i < row.messagebody.length(); )
      {
        if(emojiCount >= 3)
        {
          emojisOnlyMessage = false;
          break;
        }

        // Looks for an emoji starting at offset i within the remaining length. The returned length
        // moves i past the whole emoji, which may span several chars.
        EmojiconHandler.EmojiIconAndLength emojiIcon = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, row.messagebody, row.messagebody.length() - i, i);

        if(emojiIcon.icon == 0)
        {
          emojisOnlyMessage = false;
          break;
        }

        i += emojiIcon.length;
        emojiCount++;
      }

      if(emojisOnlyMessage)
      {
        // Emoji-only messages drop the bubble and padding and are drawn at the large emoji size.
        viewHolder.message_body_container.setPadding(0, 0, 0, 0);
        viewHolder.message_body.getLayoutParams().height = bigEmojiSize;
        viewHolder.message_body.setEmojiconSize(bigEmojiSize);
        viewHolder.message_main_bubble.setBackgroundDrawable(null);
      }
      else
      {
        if (isSystemMsg)
        {
          viewHolder.message_main_bubble.setBackgroundDrawable(null);
          viewHolder.message_body.setTextColor(systemMsgColor);
          viewHolder.message_body.setTextSize(15);
          if (rowHasEmoji) viewHolder.message_body.setEmojiconSize(systemMessageEmojiSize);
          // System messages may run wider than ordinary bubbles but leave an avatar-plus-padding
          // width on both sides. For a 1080px screen and a 120px avatar width, that is 840px.
          viewHolder.message_body.setMaxWidth(screenWidth - (avatarWithBodyPaddingWidth * 2));
        }
        else
        {
          if (row.isoutgoing)
          {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_blue_button);
            viewHolder.message_body.setTextColor(outgoing_foreground);
          }
          else
          {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_light_gray_button);
            viewHolder.message_body.setTextColor(incoming_foreground);
          }
          viewHolder.message_body.setTextSize(16);

        }
        viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      }

      // Set link color accoring to message body bg color
      // For outgoing messages, set link color to outgoing body foreground, for incoming set to common link blue
      viewHolder.message_body.setLinkTextColor (row.isoutgoing ? outgoing_foreground : textColorLinkBlue);

      // render mentions is needed
      if (row.sortedMentions != null)
      {
        // Mentions are rendered by their own method in place of the plain body text.
        renderMentions(viewHolder, row);
      }
      else // render regular message body
      {
        viewHolder.message_body.setText(row.messagebody);
      }

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }

    // --- Render delivery status
    renderDeliveryOrReadStatus(viewHolder, row, isGroupChat);

    // --- render action message
    renderActionMessage(viewHolder, row);

    // render SELECTION
    renderSelection (viewHolder, isSelected);

    // render USER AVATAR
    renderUserAvatar(position, viewHolder, row, isSystemMsg);

    }

    return convertView;
  }

  /**
   * Optional parts are inflated once per holder and then kept. A recycled holder may carry several
   * of them, which is why getView hides each one on every bind.
   */
  protected void lazyUIInitialization(ChatHistoryRow row, ChatRowViewHolder viewHolder)
  {
    // Magic words and locations share the same default message layout.
    if (row.isMagicWord() || row.isLocation()) //lazy initialization
    {
      if (viewHolder.magicWordsDefaultMessageHolder == null)
      {
        viewHolder.magicWordsDefaultMessageHolder = (RelativeLayout)mInflater.inflate(R.layout.magicwordsmessage, viewHolder.message_main_bubble, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.magicWordsDefaultMessageHolder.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(params);

        viewHolder.magicWordsImage = (SimpleDraweeView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_image);
        viewHolder.magicWordsInfoTop = (EmojiconTextView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_info_top);
        viewHolder.magicWordsInfoBottom = (EmojiconTextView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_info_bottom);
        viewHolder.message_main_bubble.addView(viewHolder.magicWordsDefaultMessageHolder);
      }
    }

    switch(getItemViewType(row))
    {
      case 1: // poll
        if (viewHolder.magicWordsPollHolder == null)
        {
          viewHolder.magicWordsPollHolder = new MagicWordPoll(getContext());
          viewHolder.magicWordsPollHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          viewHolder.message_bubbles.addView(viewHolder.magicWordsPollHolder);
        }
        break;

      case 2: // event
        if (viewHolder.magicWordsEventHolder == null)
        {
          viewHolder.magicWordsEventHolder = new MagicWordEvent(getContext());
          viewHolder.magicWordsEventHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          viewHolder.message_bubbles.addView(viewHolder.magicWordsEventHolder);
        }
        break;

      case 3: // image content
        if (viewHolder.message_img_container == null)
        {
          viewHolder.message_img_container = (FrameLayout)mInflater.inflate(R.layout.message_image, viewHolder.message_main_bubble, false);
          viewHolder.message_img_container.setOnLongClickListener(rowLongClickListener);
          viewHolder.message_img  = (SimpleDraweeView)viewHolder.message_img_container.findViewById(R.id.messageImageContent);
          viewHolder.message_img_left_top_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_left_top);
          viewHolder.message_img_right_top_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_right_top);
          viewHolder.message_img_left_bottom_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_left_bottom);
          viewHolder.message_img_right_bottom_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_right_bottom);
          viewHolder.video_overlay = (RelativeLayout)viewHolder.message_img_container.findViewById(R.id.video_overlay);
          viewHolder.video_overlay.setOnLongClickListener(rowLongClickListener);
          viewHolder.video_duration = (TextView)viewHolder.message_img_container.findViewById(R.id.video_duration);
          viewHolder.video_play     = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_play);
          viewHolder.video_look_eyes = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_eyes);
          viewHolder.video_look_play = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_play);
          viewHolder.video_look_unread = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_unread);
          viewHolder.video_play.setOnLongClickListener(rowLongClickListener);
          viewHolder.video_progress_bar = (ProgressBar)viewHolder.message_img_container.findViewById(R.id.video_progress_bar);
          // Inserted at index 0, ahead of the bubble's other children.
          viewHolder.message_main_bubble.addView(viewHolder.message_img_container, 0);
        }

        // Runs on every image bind, because the video stream fragment can appear or disappear
        // between binds.
        refreshRoundedImageCornersColor(viewHolder);

        break;
    }
  }

  /**
   * Tints the four image corners black while the video stream fragment is visible and clears them
   * otherwise. The top-left corner's filter stands for all four, because they are always set
   * together.
   */
  protected void refreshRoundedImageCornersColor(ChatRowViewHolder viewHolder)
  {
    if (mChatViewActivity.isVideoStreamFragmentVisible())//if video activity is visible
    {
      if (viewHolder.message_img_left_top_corner.getColorFilter() == null)
      {
        int color = getContext().getResources().getColor(android.R.color.black);

        viewHolder.message_img_left_top_corner.setColorFilter(color);
        viewHolder.message_img_left_bottom_corner.setColorFilter(color);
        viewHolder.message_img_right_top_corner.setColorFilter(color);
        viewHolder.message_img_right_bottom_corner.setColorFilter(color);
      }
    }
    else
    {
      if (viewHolder.message_img_left_top_corner.getColorFilter() != null)
      {
        viewHolder.message_img_left_top_corner.setColorFilter(null);
        viewHolder.message_img_left_bottom_corner.setColorFilter(null);
        viewHolder.message_img_right_top_corner.setColorFilter(null);
        viewHolder.message_img_right_bottom_corner.setColorFilter(null);
      }
    }
  }

  /**
   * Outgoing bubbles get a left margin only; incoming bubbles get it on both sides.
   */
  protected void updateTimeIfNeeded(ChatRowViewHolder viewHolder, ChatHistoryRow row)
  {
    int leftMargin;
    int rightMargin;

    if (row.isoutgoing)
    {
      leftMargin = bubblesLeftRightMargins;
      rightMargin = 0;
    }
    else
    {
      leftMargin = bubblesLeftRightMargins;
      rightMargin = bubblesLeftRightMargins;
    }

    if (isTimeVisible())
    {
      // While the time column is showing, the bubble shifts right by the current animation value.
      // The time view hangs off the left edge by whatever is still hidden. With timeWidth 60 and a
      // shift of 20, the bubble margin is 20 and the time margin is -40.
      leftMargin = currentTimeAnimationShiftValue;

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.timeView.getLayoutParams();
      params.leftMargin = (timeWidth - currentTimeAnimationShiftValue) * -1;
      viewHolder.timeView.setLayoutParams(params);
      viewHolder.timeView.setVisibility(View.VISIBLE);

      // Reaction icons would overlap the time column, so they are hidden while it shows.
      viewHolder.reactionIconRight.setVisibility(View.GONE);
      viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
      viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
    }
    else
    {
      viewHolder.timeView.setVisibility(View.GONE);
    }

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.messageWithReactionsParent.getLayoutParams();
    params.setMargins(leftMargin, bubblesTopBottomMargins, rightMargin, bubblesTopBottomMargins);
  }
}
