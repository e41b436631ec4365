/*
 * Renders bot-conversation rows on top of ChatRowAdapter, picking one widget per row from the
 * row's actionType string. getView lets the superclass build or recycle the row view, hides every
 * bot widget and the standard row view, then reveals only the one that matches getMessageType. The
 * casts in getView and createViewHolder assume the holder stored under TAG_ROW_VIEW was made by
 * createChatRowViewHolder. A button tap parses the row's actionValue as JSON and passes its
 * "action" field to the OnActionListener. add and addAllNewHistory tell an OnRowAddedListener
 * about new rows after the superclass has stored them.
 */
package com.zalleria.ui.adapters;

import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;

import java.util.Collection;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BotChatRowAdapter extends ChatRowAdapter {
    public static final String TUTORIAL_ACTION_TYPE = "tutorial";
    public static final String TAP_TO_CHAT_ACTION = "tap-to-chat";
    public static final String TAP_TO_GROUP_CHAT_ACTION = "tap-to-groupchat";

    public BotChatRowAdapter(ChatViewActivity parentActivity, ContactObj chatObj, int messageViewPixelWidth, int messageViewPixelHeight, StickyListHeadersListView listHeadersListView) {
        super(parentActivity, chatObj, messageViewPixelWidth, messageViewPixelHeight, listHeadersListView);
    }

    public interface OnRowAddedListener {
        void onRowAdded(ChatHistoryRow chatHistoryRow);
    }

    /**
     * Optional; when null, added rows are stored without any callback.
     */
    private OnRowAddedListener onRowAddedListener;

    public interface OnActionListener {
        void onAction(String actionType);
    }

    /**
     * Optional; when null, button taps do nothing.
     */
    private OnActionListener onActionListener;

    /**
     * UNKNOWN covers a missing, empty or unrecognized actionType and is the only type that shows
     * the standard message row.
     */
    public enum BodyType {
        START,
        HINT,
        BUTTON,
        LINK,
        IMAGE,
        UNKNOWN
    }

    public void setOnRowAddedListener(OnRowAddedListener onRowAddedListener){
        this.onRowAddedListener = onRowAddedListener;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Taken before super.getView and kept final so the click listener below can capture it.
        final ChatHistoryRow row = values.get(position);
        convertView = super.getView(position, convertView, parent);

        final BotChatRowViewHolder viewHolder = (BotChatRowViewHolder) convertView.getTag(R.id.TAG_ROW_VIEW);

        // Recycled views keep the visibility left by the previous row, so everything is hidden
        // first. Without this, a reused view could show an old button under a new hint.
        viewHolder.hintContainer.setVisibility(View.GONE);
        viewHolder.buttonView.setVisibility(View.GONE);
        viewHolder.linkView.setVisibility(View.GONE);
        viewHolder.imageView.setVisibility(View.GONE);
        viewHolder.rowView.setVisibility(View.GONE);

        BodyType messageType = getMessageType(row);

        switch (messageType){
            // START leaves every widget hidden, so the row shows no content.
            case START:
                break;
            case HINT:
                viewHolder.hintView.setText(row.messagebody);
                viewHolder.hintView.setTextSize(16.0f);
                viewHolder.hintContainer.setVisibility(View.VISIBLE);
                // Falls back to the bot_flow_hint string when the row has no subject.
                viewHolder.hintSubject.setText(row.getSubject() == null ? getContext().getResources().getString(R.string.bot_flow_hint) : row.getSubject());
                break;
            case BUTTON:
                viewHolder.buttonView.setText(row.messagebody);
                viewHolder.buttonView.setTextSize(16.0f);
                viewHolder.buttonView.setVisibility(View.VISIBLE);
                // A new listener is set on every bind and replaces the one from the previous row,
                // so a recycled button never fires an older row's action.
                viewHolder.buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With actionValue {"action":"tap-to-chat"}, the listener receives
                        // tap-to-chat. Malformed JSON or a missing "action" key throws, and the
                        // catch below prints it, so the tap is ignored.
                        if(onActionListener != null && row != null && row.actionValue != null){
                            try {
                                JSONObject actionJson = new JSONObject(row.actionValue);
                                String action = actionJson.getString("action");
                                onActionListener.onAction(action);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                break;
            case LINK:
                // The underline spans the whole body, from 0 to its length.
                SpannableString content = new SpannableString(row.messagebody);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                viewHolder.linkView.setText(content);
                viewHolder.linkView.setTextSize(16.0f);
                viewHolder.linkView.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                // The body must hold a drawable resource ID as decimal text. A non-numeric body
                // makes parseInt throw out of getView, because nothing catches it here.
                viewHolder.imageView.setImageDrawable(getContext().getResources().getDrawable(Integer.parseInt(row.messagebody)));
                viewHolder.imageView.setVisibility(View.VISIBLE);
                break;
            // Reached only for UNKNOWN, since START and the other types all have their own cases.
            default:
                viewHolder.rowView.setVisibility(View.VISIBLE);
                break;
        }

        return convertView;
    }

    @NonNull
    protected ChatRowViewHolder createChatRowViewHolder() {
        return new BotChatRowViewHolder();
    }

    /**
     * This layout must contain every message_bot_* ID that createViewHolder looks up.
     */
    protected int getMessageLayoutID() {
        return R.layout.message_bot;
    }

    private class BotChatRowViewHolder extends ChatRowViewHolder {
        private FrameLayout hintContainer;
        private TextView hintSubject;
        private TextView hintView;
        private TextView buttonView;
        private TextView linkView;
        private ImageView imageView;
    }

    @Override
    protected ChatRowViewHolder createViewHolder(View convertView) {
        // The superclass builds the holder through createChatRowViewHolder and fills the shared
        // fields; this step only adds the bot widgets.
        BotChatRowViewHolder chatRowViewHolder = (BotChatRowViewHolder) super.createViewHolder(convertView);
        chatRowViewHolder.hintContainer = (FrameLayout) convertView.findViewById(R.id.message_bot_hint_container);
        chatRowViewHolder.hintSubject = (TextView) convertView.findViewById(R.id.message_bot_hint_subject);
        chatRowViewHolder.hintView = (TextView) convertView.findViewById(R.id.message_bot_hint);
        chatRowViewHolder.buttonView = (TextView) convertView.findViewById(R.id.message_bot_button);
        chatRowViewHolder.linkView = (TextView) convertView.findViewById(R.id.message_bot_link);
        chatRowViewHolder.imageView = (ImageView) convertView.findViewById(R.id.message_bot_image);
        return chatRowViewHolder;
    }

    /**
     * A null row or a null or empty actionType gives UNKNOWN. Matching is exact and
     * case-sensitive, so "Button" also gives UNKNOWN.
     */
    public BodyType getMessageType(ChatHistoryRow row){
        final BodyType messageType;
        if(row != null && row.actionType != null && row.actionType.length() != 0) {
            switch (row.actionType) {
                case "start":
                    messageType = BodyType.START;
                    break;
                case "hint":
                    messageType = BodyType.HINT;
                    break;
                case "button":
                    messageType = BodyType.BUTTON;
                    break;
                case "link":
                    messageType = BodyType.LINK;
                    break;
                case "image":
                    messageType = BodyType.IMAGE;
                    break;
                default:
                    messageType = BodyType.UNKNOWN;
                    break;
            }
        } else {
            messageType = BodyType.UNKNOWN;
        }
        return messageType;
    }

    @Override
    public void add(ChatHistoryRow chatHistoryRow) {
        // The listener runs after the superclass add, so the row is already in the list when it is
        // reported.
        super.add(chatHistoryRow);
        if(onRowAddedListener != null){
            onRowAddedListener.onRowAdded(chatHistoryRow);
        }
    }

    @Override
    public void addAllNewHistory(Collection<ChatHistoryRow> allNewHistory) {
        super.addAllNewHistory(allNewHistory);
        // Only a batch of exactly one row is reported, through its only element. Empty or larger
        // batches, such as bulk history loads, notify nothing.
        if (allNewHistory != null && allNewHistory.size() == 1 && onRowAddedListener != null) {
            onRowAddedListener.onRowAdded((ChatHistoryRow) allNewHistory.toArray()[0]);
        }
    }
}
