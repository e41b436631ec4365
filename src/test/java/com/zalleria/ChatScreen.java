package com.zalleria;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

import java.lang.reflect.Field;
import java.util.UUID;

/** What a user does on the chat screens: find, tap, long-press, pick. */
final class ChatScreen {

    private ChatScreen() {
    }

    /**
     * Robolectric keeps the program's static fields from one test to the next; a device starts
     * the program in a new process. Empties the chat screen's shared history and contact.
     */
    static void freshProcess() throws Exception {
        Field histories = ChatViewActivity.class.getDeclaredField("chatHistories");
        histories.setAccessible(true);
        ((SparseArray<?>) histories.get(null)).clear();
        Field contact = ChatViewActivity.class.getDeclaredField("contact");
        contact.setAccessible(true);
        contact.set(null, null);
    }

    /** The shown text view whose text holds the given text, or null. */
    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    static TextView text(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a contact list (its tag is the contact) for the given JID, or null. */
    static View contactRow(View view, String jid) {
        if (view.getTag() instanceof SimpleContactObj && jid.equals(((SimpleContactObj) view.getTag()).getJid())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = contactRow(((ViewGroup) view).getChildAt(i), jid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean longPress(Activity activity, String text) {
        View view = text(activity, text);
        while (view != null && !view.isLongClickable()) {
            view = (View) view.getParent();
        }
        return view != null && view.performLongClick();
    }

    /** Picks an item of the chat's action mode, as a tap on it in the action bar does. */
    static void act(ChatViewActivity chat, int itemId) {
        chat.getActionModeCallback().onActionItemClicked(chat.getActionMode(),
                chat.getActionMode().getMenu().findItem(itemId));
        Device.waitFor(() -> true);
    }

    /** Opens the chat with a contact as the chats list does, once a message has brought it. */
    static ChatViewActivity openChat(MainActivity main, String jid) {
        Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(jid) != null);
        Intent intent = new Intent(main, ChatViewActivity.class);
        intent.putExtra("CONTACT_ID", main.getContactsStateManager().getContactByJIDOrPublicToken(jid).getId());
        ChatViewActivity chat = (ChatViewActivity) Device.launch(intent);
        Device.waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getCount() > 0);
        return chat;
    }

    /**
     * As the device brings a single-top activity below back to the front for a new intent (e.g.
     * after FLAG_ACTIVITY_CLEAR_TOP): it was stopped, gets the intent, starts and resumes.
     */
    static void bringBack(Activity activity, Intent intent) {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnNewIntent(activity, intent);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        Device.waitFor(() -> true);
    }

    /**
     * A disappearing message from the peer, shown for the given seconds once opened; its body is
     * what a program without disappearing messages shows.
     */
    static void sendDisappearing(Peer peer, String to, String text, int seconds) throws Exception {
        Message message = new Message();
        message.setAttr("id", UUID.randomUUID().toString());
        message.setAttr("to", to);
        message.setAttr("type", "chat");
        message.setAttr("exploding", Integer.toString(seconds));
        message.setBody("(disappearing message)");
        DefaultPacketExtension body = new DefaultPacketExtension("explodingbody", null);
        body.setCData(text);
        message.addExtension(body);
        message.addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceiptRequest());
        peer.send(message);
    }
}
