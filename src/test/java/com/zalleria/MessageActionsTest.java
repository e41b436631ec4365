package com.zalleria;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.ui.activities.AddReactionActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ForwardContentActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: a long press on a message opens the action mode (copy, react, delete, forward); a
 * disappearing message counts down once opened and goes from the chat and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private StandIns standIns;
    private MainActivity main;
    private String me;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
        ChatScreen.freshProcess();
        me = Device.signIn(standIns, "1.5550100021", "Ann") + "@" + standIns.chat.getDomain();
        main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me.substring(0, me.indexOf('@')))));
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void copyReactDeleteForwardAndADisappearingMessage() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100022"); Peer bob = Peer.connect(standIns, "1.5550100023")) {
            peer.sendChat(me, "hello there");
            peer.sendChat(me, "delete me");
            ChatScreen.sendDisappearing(peer, me, "secret words", 2);
            bob.sendChat(me, "hi from bob");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            // a disappearing message shows its time and START until it is opened
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "\ud83d\udca32s") != null));
            assertNull(ChatScreen.text(chat, "secret words"));

            // Copy
            assertTrue(ChatScreen.longPress(chat, "hello there"));
            assertNotNull(chat.getActionMode());
            ChatScreen.act(chat, R.id.action_copy_message);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertNull(chat.getActionMode());

            // React: the picker, the chip on the row, the stored event and the message the peer gets
            String[] picked = react(chat, "hello there");
            String emoji = picked[0];
            String helloId = picked[1];
            assertEquals(emoji, chat.getChatViewStateManager().getMessageReactions(helloId).get(0).getReaction());
            Packet reaction = peer.await(p -> p.toXML().toString().contains("<reaction>"));
            assertTrue(reaction.toXML().toString().contains("<reactat>" + helloId + "</reactat>"));

            // Delete, after the confirmation
            ChatScreen.longPress(chat, "delete me");
            ChatHistoryRow deleted = chat.getAdapter().getSelectedRows().get(0);
            ChatScreen.act(chat, R.id.action_delete_message);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "delete me") == null));
            assertNull(chat.getChatViewStateManager().getMessage(deleted.xmppid));

            // A disappearing message can't be selected; a tap starts its count down, then it goes
            assertFalse(ChatScreen.longPress(chat, "START"));
            ChatHistoryRow secret = rowWith(chat, "secret words");
            ChatScreen.text(chat, "START").performClick();
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "secret words") != null));
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "secret words") == null));
            assertNull(chat.getChatViewStateManager().getMessage(secret.xmppid));

            // Forward to another chat through the chooser
            ChatScreen.longPress(chat, "hello there");
            ChatScreen.act(chat, R.id.action_forward_message);
            Intent chooser = shadowOf(chat).getNextStartedActivity();
            assertEquals(ForwardContentActivity.class.getName(), chooser.getComponent().getClassName());
            Activity forward = Device.launch(chooser);
            assertTrue(Device.waitFor(() -> ChatScreen.contactRow(forward.getWindow().getDecorView(), bob.jid) != null));
            ChatScreen.contactRow(forward.getWindow().getDecorView(), bob.jid).performClick();
            assertTrue(forward.isFinishing());
            ChatScreen.bringBack(chat, shadowOf(forward).getNextStartedActivity());
            assertEquals(bob.jid, ChatViewActivity.getContact().getJid());
            assertNotNull(bob.await(p -> p.toXML().toString().contains("<body>hello there</body>")));
        }
    }

    @Test
    public void tappingMyOwnReactionTakesItBack() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100024")) {
            peer.sendChat(me, "hello there");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            String emoji = react(chat, "hello there")[0];
            assertNotNull(peer.await(p -> p.toXML().toString().contains("<status>1</status>")));
            ChatScreen.text(chat, emoji + " 1").performClick();
            assertNotNull(peer.await(p -> p.toXML().toString().contains("<status>-1</status>")));
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, emoji + " 1") == null));
        }
    }

    @Test
    public void copyingSeveralMessagesListsThemOldestFirstWithTimeAndSender() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100025")) {
            peer.sendChat(me, "one fish");
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            peer.sendChat(me, "two fish");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "two fish") != null));
            ChatScreen.longPress(chat, "two fish");
            ChatScreen.longPress(chat, "one fish");
            ChatScreen.act(chat, R.id.action_copy_message);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(copied, copied.matches("\\[.+ .+\\] .+: one fish\n\n\\[.+ .+\\] .+: two fish"));
        }
    }

    /** Long-presses a message, picks "add reaction" and the first emoji; returns it and the message's id. */
    private static String[] react(ChatViewActivity chat, String text) {
        ChatScreen.longPress(chat, text);
        ChatScreen.act(chat, R.id.action_add_reaction);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AddReactionActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Device.launch(pick.intent);
        GridView grid = findGrid(picker.getWindow().getDecorView());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        String emoji = picked.getStringExtra("selected_reaction");
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(Device.waitFor(() -> ChatScreen.text(chat, emoji + " 1") != null));
        return new String[]{emoji, pick.intent.getStringExtra("xmppid")};
    }

    private static ChatHistoryRow rowWith(ChatViewActivity chat, String text) {
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            if (text.equals(chat.getAdapter().getItem(i).explodingbody) || text.equals(chat.getAdapter().getItem(i).messagebody)) {
                return chat.getAdapter().getItem(i);
            }
        }
        return null;
    }

    private static GridView findGrid(android.view.View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
