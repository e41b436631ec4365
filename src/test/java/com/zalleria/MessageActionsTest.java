package com.zalleria;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.ui.activities.AddReactionActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ForwardContentActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ReactionsUserListActivity;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordPollElement;

import org.jivesoftware.smack.packet.Packet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a message opens the action mode (copy, react, delete, forward); a
 * disappearing message counts down once opened and goes from the chat and the database; a poll's
 * voters are listed; a deleted own broadcast is removed at the peer, and a peer's remove deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest extends DeviceTest {

    /**
     * Launched in setUp; chats are opened from it, and its contacts state manager resolves
     * contacts by JID or public token.
     */
    private MainActivity main;
    private String me;

    @Before
    public void setUp() throws Exception {
        // Process-wide state is reset first, so sign-in and launch start from a fresh app in every
        // test.
        ChatScreen.freshProcess();
        me = Device.signIn(standIns, "1.5550100021", "Ann") + "@" + standIns.chat.getDomain();
        main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me.substring(0, me.indexOf('@')))));
    }

    @Test
    public void copyReactDeleteForwardAndADisappearingMessage() throws Exception {
        // The first peer owns the chat under test and the second is the forward target;
        // try-with-resources closes both even when an assertion fails.
        try (Peer peer = Peer.connect(standIns, "1.5550100022"); Peer bob = Peer.connect(standIns, "1.5550100023")) {
            peer.sendChat(me, "hello there");
            peer.sendChat(me, "delete me");
            // The last argument, 2, is the count-down length, which is why the label awaited below
            // ends in 2s.
            ChatScreen.sendDisappearing(peer, me, "secret words", 2);
            bob.sendChat(me, "hi from bob");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            // a disappearing message shows its time and START until it is opened
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "\ud83d\udca32s") != null));
            // The disappearing body stays hidden while the message is closed, so a search for its
            // text finds no view.
            assertNull(ChatScreen.text(chat, "secret words"));

            // Copy
            assertTrue(ChatScreen.longPress(chat, "hello there"));
            // A successful long press starts the action mode; copying then closes it, so the next
            // long press begins a fresh selection.
            assertNotNull(chat.getActionMode());
            ChatScreen.act(chat, R.id.action_copy_message);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertNull(chat.getActionMode());

            // React: the picker, the chip on the row, the stored event and the message the peer gets
            String[] picked = react(chat, "hello there");
            // react returns a two-element array: index 0 is the emoji, index 1 is the reacted
            // message's id.
            String emoji = picked[0];
            String helloId = picked[1];
            assertEquals(emoji, chat.getChatViewStateManager().getMessageReactions(helloId).get(0).getReaction());
            // The reaction stanza names the reacted message by its id inside reactat.
            Packet reaction = peer.await(p -> p.toXML().toString().contains("<reaction>"));
            assertTrue(reaction.toXML().toString().contains("<reactat>" + helloId + "</reactat>"));

            // Delete, after the confirmation
            ChatScreen.longPress(chat, "delete me");
            // The selected row is taken before acting, because after the delete it can no longer
            // be found by its text.
            ChatHistoryRow deleted = chat.getAdapter().getSelectedRows().get(0);
            ChatScreen.act(chat, R.id.action_delete_message);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The row leaves the view and the state manager only after the positive button of the
            // confirmation dialog is clicked.
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "delete me") == null));
            assertNull(chat.getChatViewStateManager().getMessage(deleted.xmppid));

            // A disappearing message can't be selected; a tap starts its count down, then it goes
            assertFalse(ChatScreen.longPress(chat, "START"));
            // rowWith also compares the exploding body, so the hidden message's row and its id are
            // found while the screen still shows only START.
            ChatHistoryRow secret = rowWith(chat, "secret words");
            ChatScreen.text(chat, "START").performClick();
            // Two waits in turn: the text appears once the tap starts the count down, and it
            // disappears when the count down ends.
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "secret words") != null));
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "secret words") == null));
            // The message is also gone from the state manager, not only from the screen.
            assertNull(chat.getChatViewStateManager().getMessage(secret.xmppid));

            // Forward to another chat through the chooser
            ChatScreen.longPress(chat, "hello there");
            // Forwarding sends nothing by itself; it starts ForwardContentActivity, and the test
            // replays that recorded intent with Device.launch.
            ChatScreen.act(chat, R.id.action_forward_message);
            Intent chooser = shadowOf(chat).getNextStartedActivity();
            assertEquals(ForwardContentActivity.class.getName(), chooser.getComponent().getClassName());
            Activity forward = Device.launch(chooser);
            assertTrue(Device.waitFor(() -> ChatScreen.contactRow(forward.getWindow().getDecorView(), bob.jid) != null));
            ChatScreen.contactRow(forward.getWindow().getDecorView(), bob.jid).performClick();
            // Picking a contact finishes the chooser; the intent it starts next is handed to
            // ChatScreen.bringBack with the open chat screen.
            assertTrue(forward.isFinishing());
            ChatScreen.bringBack(chat, shadowOf(forward).getNextStartedActivity());
            // After the hand-back, the chat screen's current contact is the second peer.
            assertEquals(bob.jid, ChatViewActivity.getContact().getJid());
            // The forwarded text reaches the second peer as an unchanged body.
            assertNotNull(bob.await(p -> p.toXML().toString().contains("<body>hello there</body>")));
        }
    }

    /**
     * Reacting sends the peer a stanza with status 1. Tapping one's own chip, labelled with the
     * emoji, a space and the count 1, sends status -1 and removes the chip.
     */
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

    /**
     * Two selected messages are copied as one text. Each entry is a bracketed pair of words, a
     * sender, a colon and the body, entries are joined by a blank line, and the oldest comes first
     * although the newer was pressed first.
     */
    @Test
    public void copyingSeveralMessagesListsThemOldestFirstWithTimeAndSender() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100025")) {
            peer.sendChat(me, "one fish");
            // The second message is sent only after the first has made the peer a contact in the
            // contacts state manager.
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            peer.sendChat(me, "two fish");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "two fish") != null));
            // Selection order is newest then oldest; the pattern below still expects "one fish"
            // before "two fish".
            ChatScreen.longPress(chat, "two fish");
            ChatScreen.longPress(chat, "one fish");
            ChatScreen.act(chat, R.id.action_copy_message);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            // The pattern's first argument is the copied text, so a failure prints what was
            // actually copied.
            assertTrue(copied, copied.matches("\\[.+ .+\\] .+: one fish\n\n\\[.+ .+\\] .+: two fish"));
        }
    }

    /**
     * A two-answer, single-choice poll gets one vote from the peer and one from the user, and its
     * results list shows each voter under the answer chosen.
     */
    @Test
    public void aPollsVotersAreListedUnderTheirChoicesByName() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100026")) {
            // ProfileTest.contactWhoWrote prepares the peer as the user's contact before the poll
            // arrives.
            ProfileTest.contactWhoWrote(peer, main, me);
            // The poll is a plain body plus a magic element of type poll holding JSON: the
            // question, duration 43200, the answers Pizza and Sushi, and multi 0. sendChatXml
            // returns the message id that later votes name in reactat.
            String pollId = peer.sendChatXml(me, "<body>Lunch? A. Pizza B. Sushi</body><magic type='poll'>"
                    + "{\"question\":\"Lunch?\",\"duration\":43200,\"answers\":[\"Pizza\",\"Sushi\"],\"multi\":0}</magic>");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            // The chat shows the poll once a MagicWordPoll view appears anywhere in the window's
            // view tree.
            assertTrue(Device.waitFor(() -> find(chat.getWindow().getDecorView(), MagicWordPoll.class) != null));
            // The peer's vote is reaction 1, which is index 1 of the answers list, Sushi, with
            // status 1, the poll id in reactat and the peer's public token in reactto.
            peer.sendChatXml(me, "<reaction>1</reaction><status>1</status><reactat>" + pollId + "</reactat><reactto>"
                    + peer.publicToken + "</reactto>");
            // The poll counts one reaction before the user votes.
            assertTrue(Device.waitFor(() -> chat.getChatViewStateManager().getMessageReactions(pollId).size() == 1));
            // Ann's vote on Pizza submits the single-choice poll; its button then lists the voters
            find(find(chat.getWindow().getDecorView(), MagicWordPoll.class), MagicWordPollElement.class).performClick();
            // find's depth-first search returns the first answer element, Pizza, and clicking it
            // sends the peer a reaction naming the poll.
            assertNotNull(peerGets(peer, "<reactat>" + pollId + "</reactat>"));
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, chat.getString(R.string.poll_submitted_results)) != null));
            ((android.view.View) ChatScreen.text(chat, chat.getString(R.string.poll_submitted_results)).getParent()).performClick();
            // The voters list is started asynchronously, so the test waits with peek and only then
            // takes the intent.
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
            Intent voters = shadowOf(chat).getNextStartedActivity();
            assertEquals(ReactionsUserListActivity.class.getName(), voters.getComponent().getClassName());
            Activity list = Device.launch(voters);
            // Each child of R.id.root is either a plain TextView answer header or a voter row
            // whose name is in userlistrownick; both kinds are collected in screen order.
            java.util.List<String> shown = new java.util.ArrayList<>();
            android.view.ViewGroup root = (android.view.ViewGroup) list.findViewById(R.id.root);
            // Every child must be a TextView or hold userlistrownick, or the cast fails.
            for (int i = 0; i < root.getChildCount(); i++) {
                android.view.View row = root.getChildAt(i);
                shown.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.userlistrownick))).getText().toString());
            }
            // Four entries are expected, one header and one voter per answer; for example, "Sushi
            // (1 person)" is followed directly by "Bob".
            assertEquals(shown.toString(), 4, shown.size());
            assertEquals(shown.toString(), "Bob", shown.get(shown.indexOf("Sushi (1 person)") + 1));
            // The voter under Pizza is the user, shown by the displayable name that the contacts
            // state manager gives for me.
            assertEquals(shown.toString(), main.getContactsStateManager().getContactByJIDOrPublicToken(me).getDisplayableName(),
                    shown.get(shown.indexOf("Pizza (1 person)") + 1));
        }
    }

    /**
     * A remove element from the peer deletes the named message. When the user deletes her stopped
     * live video, the peer is sent a remove for its id.
     */
    @Test
    public void myDeletedBroadcastIsRemovedAtThePeerAndThePeersRemoveDeletesItsMessage() throws Exception {
        // Camera, microphone and storage permissions are granted so that the video stream
        // fragment's start button can start a broadcast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (Peer peer = Peer.connect(standIns, "1.5550100027")) {
            peer.sendChat(me, "hello there");
            String goneId = peer.sendChat(me, "soon gone");
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "soon gone") != null));
            // A remove element holding a message id, sent with an empty body, names the message to
            // delete.
            peer.sendChatXml(me, "<remove>" + goneId + "</remove><body></body>");
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "soon gone") == null));
            // The removed message is also absent from the state manager.
            assertNull(chat.getChatViewStateManager().getMessage(goneId));

            // Ann broadcasts and stops, then deletes her live video
            chat.findViewById(R.id.chatview_look_button).performClick();
            // The look button opens the video stream fragment; its start button container both
            // starts and stops the broadcast.
            assertTrue(Device.waitFor(chat::isVideoStreamFragmentVisible));
            android.view.View start = chat.findViewById(R.id.camera_start_button_container);
            start.performClick();
            // The first stanza holding a videourl element is the live message, and its packet id
            // is what the later remove must name.
            Packet live = peerGets(peer, "<videourl");
            assertNotNull(live);
            assertNotNull(peerGets(peer, "<live>true</live>"));
            // The second click waits until the button is clickable again; the result of waitFor is
            // not asserted here.
            Device.waitFor(start::isClickable);
            start.performClick();
            assertNotNull(peerGets(peer, "<live>false</live>"));
            // The stopped broadcast is the only visible message_img_container, so index 0 is
            // long-pressed.
            assertTrue(Device.waitFor(() -> Device.shown(chat.getWindow().getDecorView(), R.id.message_img_container).size() == 1));
            Device.shown(chat.getWindow().getDecorView(), R.id.message_img_container).get(0).performLongClick();
            ChatScreen.act(chat, R.id.action_delete_message);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Deleting one's own look message shows its own explainer text in the dialog, not the
            // plain delete text.
            assertEquals(chat.getString(R.string.deleting_outgoing_look_message_explainer),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming sends the peer a remove holding the live message's packet id, and the
            // message then leaves the screen and the state manager.
            assertNotNull(peerGets(peer, "<remove>" + live.getPacketID() + "</remove>"));
            assertTrue(Device.waitFor(() -> Device.shown(chat.getWindow().getDecorView(), R.id.message_img_container).isEmpty()));
            assertNull(chat.getChatViewStateManager().getMessage(live.getPacketID()));
        }
    }

    /** Long-presses a message, picks "add reaction" and the first emoji; returns it and the message's id. */
    private static String[] react(ChatViewActivity chat, String text) {
        // The long press selects the message; the add-reaction action then starts the picker for a
        // result.
        ChatScreen.longPress(chat, text);
        ChatScreen.act(chat, R.id.action_add_reaction);
        // The shadow only records the start, so the test launches the picker itself and passes its
        // result back through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AddReactionActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Device.launch(pick.intent);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        // A click at grid position 0 picks the first emoji; the picker puts it in the
        // selected_reaction extra of its result and finishes.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        String emoji = picked.getStringExtra("selected_reaction");
        // Delivering RESULT_OK with the picker's intent makes the chat add the reaction; the chip
        // showing the emoji with count 1 confirms it.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(Device.waitFor(() -> ChatScreen.text(chat, emoji + " 1") != null));
        // The message id comes from the xmppid extra of the intent that started the picker.
        return new String[]{emoji, pick.intent.getStringExtra("xmppid")};
    }

    /** The first stanza the peer got that holds the text, while the app runs; null after ten seconds. */
    private static Packet peerGets(Peer peer, String text) {
        // The lambda stores the packet it polled in a one-element array; the return value of
        // waitFor is ignored, so a null element means no stanza matched in time.
        Packet[] got = new Packet[1];
        // poll takes one matching stanza per attempt, and the loop stops at the first non-null
        // result.
        Device.waitFor(() -> (got[0] = peer.poll(p -> p.toXML().toString().contains(text))) != null);
        return got[0];
    }

    /**
     * Linear scan of the adapter that returns the first row whose exploding body or plain body
     * equals the text, or null when no row matches.
     */
    private static ChatHistoryRow rowWith(ChatViewActivity chat, String text) {
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            if (text.equals(chat.getAdapter().getItem(i).explodingbody) || text.equals(chat.getAdapter().getItem(i).messagebody)) {
                return chat.getAdapter().getItem(i);
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search: the view itself is tested first, then each child subtree in
     * index order. The first view of the type is returned, or null if none is found.
     */
    private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
