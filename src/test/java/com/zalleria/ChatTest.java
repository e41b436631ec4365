/*
 * Drives a one-to-one chat from both ends: the app signs in as Ann while a peer connection, made a
 * friend on the chat server, sends and receives packets. Every assertion waits through
 * Device.waitFor, which runs the main looper, because deliveries and screen updates arrive
 * asynchronously. The child helper finds a packet extension by element name, to spot chat-state
 * and link elements in what the peer receives.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalleria.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A one-to-one chat with a peer. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends DeviceTest {

    @Test
    public void chatSendsAndReceivesWithReceiptsSeenTypingAndLinks() throws Exception {
        String me = Device.signIn(standIns, "1.5550100002", "Ann");
        // Ann's full address: the username that signIn returns, joined with the server's domain.
        // The peer sends to this address.
        String myJid = me + "@" + standIns.chat.getDomain();
        try (Peer bob = Peer.connect(standIns, "1.5550100003")) {
            standIns.chat.befriend(me, bob.username);
            Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
            // The peer sends only once the server reports Ann online.
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
            bob.sendChat(myJid, "Hi Ann");
            assertTrue(Device.waitFor(() -> texts(main).contains("Hi Ann")));

            // The chat is opened by the peer's JID or public token rather than by a contact id.
            Activity chat = Device.launch(new Intent(Device.app(), ChatViewActivity.class)
                    .putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", bob.jid));
            assertTrue(Device.waitFor(() -> texts(chat).contains("Hi Ann")));

            EditText out = chat.findViewById(R.id.edit_text_out);
            out.setText("Hello Bob");
            // Typing alone, before any send, must make the peer receive a "composing" element.
            assertNotNull(bob.await(p -> child(p, "composing") != null));
            out.onEditorAction(EditorInfo.IME_ACTION_SEND);
            Message sent = (Message) bob.await(p -> p instanceof Message && "Hello Bob".equals(((Message) p).getBody()));
            assertNotNull(sent);
            assertTrue(Device.waitFor(() -> texts(chat).contains("Sent")));
            // Receipts carry the id of the sent packet, so the status moves from Sent to Delivered
            // to Seen for that message.
            bob.sendReceipt(myJid, sent.getPacketID(), "inactive");
            assertTrue(Device.waitFor(() -> texts(chat).contains("Delivered")));
            bob.sendSeen(myJid, sent.getPacketID());
            // The seen label carries text after the word, so only its prefix is matched.
            assertTrue(Device.waitFor(() -> texts(chat).stream().anyMatch(t -> t.startsWith("Seen "))));

            bob.sendChatState(myJid, "composing");
            assertTrue(Device.waitFor(() -> texts(chat).contains("typing…")));

            out.setText("Look at https://example.com/page");
            out.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // A sent message that holds a link makes the app attach a "magic" extension, whose
            // CData names the link's host.
            Packet link = bob.await(p -> child(p, "magic") != null);
            assertEquals("google", ((DefaultPacketExtension) child(link, "magic")).getAttr("type"));
            assertTrue(((DefaultPacketExtension) child(link, "magic")).getCData().contains("example.com"));
        }
    }

    /**
     * Returns the first extension whose element name matches, or null if none does.
     */
    static PacketExtension child(Packet packet, String name) {
        for (PacketExtension extension : packet.getExtensions()) {
            if (extension.getElementName().equals(name)) {
                return extension;
            }
        }
        return null;
    }
}
