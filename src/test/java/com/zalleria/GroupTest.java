/*
 * Exercises group chats against the chat server. One test goes from the home compose button
 * through the contact picker, first to a one-to-one chat and then to a new group whose creation
 * and messages the peer receives. Another test fills a room with 60 messages and checks that the
 * chat loads them back page by page as its list is scrolled to the top. A third test needs no
 * server: it checks that a history request formats its timestamp with a point under a German
 * default locale. The helpers work on view trees and adapters directly: compose opens the picker,
 * clickContact taps a row by its tagged contact, and shownOld reads the chat's rows.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ContactSelectionActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.utils.XMPPActions;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.zalleria.HomeTest.click;
import static com.zalleria.HomeTest.texts;
import static com.zalleria.HomeTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact picker starts a chat and creates a group whose messages reach its members; a
 * group's older history comes from the server page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends DeviceTest {

    @Test
    public void pickerStartsAChatAndCreatesAGroupWhoseMembersGetItsMessages() throws Exception {
        // The returned name is Ann's username, used below for befriending and for her JID in the
        // invite.
        String me = Device.signIn(standIns, "1.5550100002", "Ann");
        try (Peer bob = Peer.connect(standIns, "1.5550100003")) {
            // Bob is befriended on the server before home opens, so the picker has a row for him.
            standIns.chat.befriend(me, bob.username);
            Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
            // Home must show the friend count before the picker opens, which means the contact
            // list has loaded.
            assertTrue(Device.waitFor(() -> texts(main).contains("You have 1 friend")));

            Activity picker = compose(main);
            // clickContact returns false when no row is tagged with Bob's contact, failing the
            // test here.
            assertTrue(clickContact(picker.getWindow().getDecorView(), bob.jid));
            // Device.returnResult hands the picker's answer back to home, which then starts the
            // chat.
            Device.returnResult(main, picker);
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
            // A positive CONTACT_ID shows the chat opened for a stored contact; -1 is the fallback
            // if the extra is missing.
            assertTrue(chat.getIntExtra("CONTACT_ID", -1) > 0);

            picker = compose(main);
            // The same picker offers Create a group, and choosing it makes home start the member
            // picker.
            click(withText(picker.getWindow().getDecorView(), "Create a group"));
            Device.returnResult(main, picker);
            Activity groupPicker = Device.launch(shadowOf(main).getNextStartedActivity());
            assertTrue(clickContact(groupPicker.getWindow().getDecorView(), bob.jid));
            // The continue menu item ends the choice of members.
            shadowOf(groupPicker).clickMenuItem(R.id.action_continue);
            Device.returnResult(main, groupPicker);
            // A one-element array lets the lambda hand back what it polled; getNextStartedActivity
            // removes the intent it returns, so it must be kept the moment it is found.
            Intent[] opened = new Intent[1];
            assertTrue(Device.waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null));
            String groupJid = opened[0].getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN");
            // A group's JID lives on the conference service.
            assertTrue(groupJid.contains("@conference."));
            // Bob must receive some packet from the group's JID, which shows the group was created
            // with him in it.
            assertNotNull(bob.await(p -> p.getFrom() != null && p.getFrom().startsWith(groupJid)));

            Activity group = Device.launch(opened[0]);
            EditText out = group.findViewById(R.id.edit_text_out);
            // Typing @ at the cursor should open the mentions strip with exactly one candidate.
            out.getText().insert(out.getSelectionStart(), "@");
            RecyclerView mentions = group.findViewById(R.id.chatbar_mentions);
            // The failure message shows the strip's visibility and item count.
            assertTrue(mentions.getVisibility() + " " + mentions.getAdapter().getItemCount(),
                    Device.waitFor(() -> mentions.getVisibility() == View.VISIBLE && mentions.getAdapter().getItemCount() == 1));
            out.setText("Hi group");
            // The keyboard's send action sends the text to the group.
            out.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // Bob must receive the text from the group's JID, so it went through the room to a
            // member.
            assertNotNull(bob.await(p -> p instanceof Message && "Hi group".equals(((Message) p).getBody())
                    && p.getFrom().startsWith(groupJid)));
        }
    }

    @Test
    public void scrollingToTheTopOfAGroupBringsItsOlderMessagesPageByPage() throws Exception {
        // Called before sign-in so that this test begins as a new run of the app.
        ChatScreen.freshProcess();
        String me = Device.signIn(standIns, "1.5550100031", "Ann");
        try (Peer bob = Peer.connect(standIns, "1.5550100032")) {
            MainActivity main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
            // A random room name keeps this group apart from the rooms of any other test.
            String room = UUID.randomUUID() + "@conference." + standIns.chat.getDomain();
            XPacket join = new XPacket("presence");
            join.addAttr("to", room + "/" + bob.username);
            // A presence with the MUC namespace joins the room, and the server creates it for Bob
            // if it does not exist yet.
            join.setBody("<x xmlns='http://jabber.org/protocol/muc'/>");
            bob.send(join);

            // Bob's group holds 60 messages, more than a page (50), written over two seconds
            // (the app asks for history by the second), before Ann is invited and welcomed.
            List<String> old = new ArrayList<>();
            // Messages Old 1 to Old 60 are sent in order and recorded in old, which is the order
            // the chat must show them in at the end.
            for (int i = 1; i <= 60; i++) {
                Message message = new Message();
                message.setAttr("id", UUID.randomUUID().toString());
                message.setAttr("to", room);
                message.setAttr("type", "groupchat");
                message.setBody("Old " + i);
                message.addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceiptRequest());
                bob.send(message);
                old.add("Old " + i);
                // After the 30th message, Bob waits for the server to echo it by its id, so the
                // first 30 are stored before the clock moves on.
                if (i == 30) {
                    assertNotNull(bob.await(p -> p.toXML().toString().contains(message.getPacketID())));
                    // Integer division gives the whole second: 1428000000999 ms gives 1428000000,
                    // and the wait below ends at 1428000001. Messages 31 to 60 therefore fall in a
                    // later second.
                    long second = System.currentTimeMillis() / 1000;
                    assertTrue(Device.waitFor(() -> System.currentTimeMillis() / 1000 > second));
                }
            }
            XPacket invite = new XPacket("message");
            invite.addAttr("to", room);
            // A mediated MUC invite addressed to Ann's full JID, which the room passes on to her.
            invite.setBody("<x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + me + "@" + standIns.chat.getDomain() + "'/></x>");
            bob.send(invite);
            // Home has taken the invite once the room is a stored contact.
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(room) != null));
            Message welcome = new Message();
            welcome.setAttr("id", UUID.randomUUID().toString());
            welcome.setAttr("to", room);
            welcome.setAttr("type", "groupchat");
            welcome.setBody("Welcome Ann");
            bob.send(welcome);
            // The welcome reaching home shows that Ann is in the room and receiving its messages.
            assertTrue(Device.waitFor(() -> texts(main).contains("Welcome Ann")));

            // The open chat asks for the page before its oldest message; scrolled to the top, for the
            // page before that.
            ChatViewActivity chat = (ChatViewActivity) Device.launch(new Intent(main, ChatViewActivity.class)
                    .putExtra("CONTACT_ID", main.getContactsStateManager().getContactByJIDOrPublicToken(room).getId()));
            // With pages of 50, the first page holds Old 11 to Old 60, so Old 60 shows and Old 1
            // does not.
            assertTrue(Device.waitFor(() -> shownOld(chat).contains("Old 60")));
            assertFalse(shownOld(chat).contains("Old 1"));
            StickyListHeadersListView list = (StickyListHeadersListView) chat.findViewById(R.id.chatViewMessageList);
            // Scrolling to row 0 asks for the page before the oldest shown one; once it arrives,
            // all 60 must be present in order.
            list.setSelection(0);
            assertTrue(Device.waitFor(() -> shownOld(chat).equals(old)));
            // A second scroll to the top must leave Old 1 visible in the list.
            list.setSelection(0);
            assertTrue(Device.waitFor(() -> withText(list, "Old 1") != null));
        }
    }

    @Test
    public void historyIsAskedForByTheSecondWrittenWithAPointInAnyLanguage() {
        // German formats decimals with a comma, so the default locale is switched to it and
        // restored in finally, leaving later tests with their own locale.
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            String request = new XMPPActions.FetchChatHistoryAction("room@conference.xmpp.example", 1428000000.1234567, null)
                    .createPacket().toXML().toString();
            // The seconds go out with five decimals and a point: 1428000000.1234567 becomes
            // 1428000000.12346, rounded up at the last digit.
            assertTrue(request, request.contains("<oldtimestamp>1428000000.12346</oldtimestamp>"));
        } finally {
            Locale.setDefault(language);
        }
    }

    /** The bodies of the chat's rows that are Bob's old messages, in the chat's order. */
    private static List<String> shownOld(ChatViewActivity chat) {
        List<String> bodies = new ArrayList<>();
        // Reads the adapter rather than the views, so rows scrolled off screen count too.
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            String body = chat.getAdapter().getItem(i).messagebody;
            // Rows with no body and rows that are not Bob's old messages, such as the welcome, are
            // left out.
            if (body != null && body.startsWith("Old ")) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    /** Taps the compose button of the chats tab: the picker opens. */
    private static Activity compose(Activity main) {
        // The compose menu item must start ContactSelectionActivity; that intent is then launched
        // so the test can drive the picker.
        shadowOf(main).clickMenuItem(R.id.action_compose_or_view_profile);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSelectionActivity.class.getName(), picker.getComponent().getClassName());
        return Device.launch(picker);
    }

    /** Taps the picker's row of the contact with this JID. */
    private static boolean clickContact(View view, String jid) {
        // Depth-first search: the first view tagged with a SimpleContactObj of this JID is
        // clicked, and performClick's result (true when a listener ran) is returned.
        if (view.getTag() instanceof SimpleContactObj && jid.equals(((SimpleContactObj) view.getTag()).getJid())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search stops at the first child subtree that made a click.
                if (clickContact(((ViewGroup) view).getChildAt(i), jid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
