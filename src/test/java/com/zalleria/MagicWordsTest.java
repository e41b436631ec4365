/*
 * Runs the chat's magic words end to end: a signed-in account and a connected peer share a chat
 * opened by openChatWithPeer, items from the "+" menu start creator activities whose results are
 * handed back to the chat, and each test waits for the resulting magic packet on the peer's
 * connection. Replies from the peer are hand-written XML messages tied to a sent message through
 * its packet ID in reactat. View checks find shown views by type through find, collect and
 * percentOf. Each test uses its own pair of accounts, and the peer is closed after every test.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.magicwords.EventParticipantsActivity;
import com.zalleria.ui.magicwords.MagicWordEvent;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordPollElement;
import com.zalleria.ui.widget.DrawView;
import com.zalleria.dal.MyInfo;

import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A poll made from a chat's "+" menu reaches the peer and the votes of both are counted; a
 * magic word typed in the chat opens its popup, whose button sends the word's message. A drawing
 * and an event from the "+" menu reach the peer; a link shows its page's preview; the words the peer
 * sends render as their views.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicWordsTest extends DeviceTest {

    /**
     * Null until a test connects, so tearDown only closes a peer that exists.
     */
    private Peer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
    }

    /** Signs in, lets the peer write first and opens the chat with the peer as the app does. */
    static ChatViewActivity openChatWithPeer(StandIns standIns, Peer peer, String me) throws Exception {
        // MainActivity is launched first, and the isOnline wait keeps the peer from writing before
        // the account is online at the chat server in standIns.
        Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        peer.sendChat(me + "@" + standIns.chat.getDomain(), "hi");
        // The chat intent names the contact by the peer's JID, so it is launched only once the
        // peer's first message has put that JID into the contacts state.
        assertTrue(Device.waitFor(() -> ContactsStateManager.getInstance(Device.app(), null).getContactByJIDOrPublicToken(peer.jid) != null));
        Intent intent = new Intent(Device.app(), ChatViewActivity.class);
        intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", peer.jid);
        return (ChatViewActivity) Device.launch(intent);
    }

    /** Taps the "+" button and the menu's item at the position. */
    static void chooseFromPlusMenu(ChatViewActivity chat, int position) {
        chat.findViewById(R.id.chatview_plus_button).performClick();
        // Idling the main looper lets the click show the popup before getLatestPopupWindow reads
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a group holding it, which findList
        // searches.
        ListView list = content instanceof ListView ? (ListView) content : findList((android.view.ViewGroup) content);
        // The row view comes from the adapter, and the position doubles as the item id; the tests
        // use position 4 for a poll, 5 for an event and 6 for a drawing.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The extra 200 ms lets delayed work posted by the item click run before the caller looks
        // for the started activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /**
     * Depth-first search that returns the first ListView under the group, or null when there is
     * none.
     */
    private static ListView findList(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof android.view.ViewGroup && findList((android.view.ViewGroup) child) != null) return findList((android.view.ViewGroup) child);
        }
        return null;
    }

    @Test
    public void aPollFromThePlusMenuReachesThePeerAndItsVoteIsCounted() throws Exception {
        String me = Device.signIn(standIns, "1.5550100016", "Ann");
        peer = Peer.connect(standIns, "1.5550100017");
        ChatViewActivity chat = openChatWithPeer(standIns, peer, me);

        chooseFromPlusMenu(chat, 4);
        // The item starts the poll creator for a result; it is launched separately, and once it
        // finishes, its result code and intent are delivered to the chat by hand.
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity create = Device.launch(started);
        ((EditText) create.findViewById(R.id.poll_question)).setText("Lunch?");
        ((EditText) create.findViewById(R.id.polls_container).findViewById(R.id.poll_choice_value)).setText("Pizza");
        // the second field appeared when the first was filled
        ViewGroup choices = create.findViewById(R.id.polls_container);
        ((EditText) choices.getChildAt(choices.getChildCount() - 1).findViewById(R.id.poll_choice_value)).setText("Sushi");
        shadowOf(create).clickMenuItem(R.id.action_continue);
        assertTrue(create.isFinishing());
        shadowOf(chat).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        Packet sent = peer.await(p -> p.toXML().toString().contains("<magic"));
        assertNotNull(sent);
        String xml = sent.toXML().toString();
        // Either quote style is accepted for the type attribute, since the check runs on the
        // serialized XML.
        assertTrue(xml, xml.contains("type=\"poll\"") || xml.contains("type='poll'"));
        assertTrue(xml, xml.contains("Lunch? A. Pizza B. Sushi"));
        // The poll packet's ID is what votes name in reactat; both Ann's vote and the peer's
        // hand-built one refer to it.
        String pollId = sent.getPacketID();

        // Ann votes Pizza: a single-choice poll submits at once, and the vote reaches the peer
        assertTrue(Device.waitFor(() -> find(chat.getWindow().getDecorView(), MagicWordPoll.class) != null));
        MagicWordPoll poll = find(chat.getWindow().getDecorView(), MagicWordPoll.class);
        // find returns the first shown element, which is the first choice, so Ann's vote goes out
        // as reaction 0.
        find(poll, MagicWordPollElement.class).performClick();
        Packet vote = peer.await(p -> p.toXML().toString().contains("<reactat>" + pollId + "</reactat>"));
        assertNotNull(vote);
        assertTrue(vote.toXML().toString(), vote.toXML().toString().contains("<reaction>0</reaction>"));

        // the peer votes Sushi; Ann's chat shows half the votes on each
        peer.send(new Packet() {
            public CharSequence toXML() {
                // In a reaction message, reaction is the chosen index, reactat the poll's packet
                // ID and reactto Ann's public token, while publictoken names the sender.
                return "<message id='" + java.util.UUID.randomUUID() + "' type='chat' to='" + me + "@" + standIns.chat.getDomain()
                        + "'><publictoken xmlns='proximity:publictoken'>" + peer.publicToken + "</publictoken>"
                        + "<reaction>1</reaction><status>1</status><reactat>" + pollId + "</reactat><reactto>"
                        + MyInfo.getMyPublicToken() + "</reactto></message>";
            }
        });
        // The wait is on choice 1, whose share appears only once the peer's vote is counted; with
        // one vote on each of two choices both read 50%, so choice 0 is checked right after.
        assertTrue(Device.waitFor(() -> "50%".equals(percentOf(chat, 1))));
        assertEquals("50%", percentOf(chat, 0));

        // a magic word typed and sent opens its popup, which Back closes; a button sends its message and closes it
        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        out.setText("late");
        out.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_multi_button_container) != null));
        chat.onBackPressed();
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_multi_button_container) == null));
        assertFalse(chat.isFinishing());
        out.setText("late");
        out.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_multi_button_container) != null));
        ((ViewGroup) chat.findViewById(R.id.magic_words_multi_button_container)).getChildAt(1).findViewById(R.id.magic_words_message).performClick();
        Packet late = peer.await(p -> p.toXML().toString().contains("<magic type='late'>"));
        assertNotNull(late);
        assertTrue(late.toXML().toString(), late.toXML().toString().contains("Ann Example is \ud83c\udfc3 running 10 mins late!"));
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_multi_button_container) == null));
    }

    @Test
    public void aDrawingFromThePlusMenuIsUploadedAndReachesThePeer() throws Exception {
        String me = Device.signIn(standIns, "1.5550100022", "Ann");
        peer = Peer.connect(standIns, "1.5550100023");
        ChatViewActivity chat = openChatWithPeer(standIns, peer, me);

        chooseFromPlusMenu(chat, 6);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // The request code is checked against ChatViewActivity's drawing constant before the
        // drawing screen is launched from the same intent.
        assertEquals(ChatViewActivity.ACTIVITY_RESULT_REQUEST_CODE_DRAWING, started.requestCode);
        Activity draw = Device.launch(started.intent);
        DrawView canvas = find(draw.getWindow().getDecorView(), DrawView.class);
        // A positive width shows the canvas has been laid out, so the touch coordinates below fall
        // inside it.
        assertTrue(canvas.getWidth() > 0);
        View send = draw.findViewById(R.id.draw_send_button);
        // Send starts disabled on an empty canvas and is enabled by the single stroke dispatched
        // below.
        assertTrue(!send.isEnabled());
        long at = android.os.SystemClock.uptimeMillis();
        // Down, move and up share the down time at and come 50 ms apart, forming one stroke from
        // (40,40) to (200,160).
        canvas.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 40, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, 200, 160, 0));
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(Device.waitFor(draw::isFinishing));
        Device.returnResult(chat, draw);

        // A one-element array lets the lambda below keep the packet it finds.
        Packet[] got = new Packet[1];
        assertTrue(Device.waitFor(() -> {
            // Each poll first runs any queued TransferService work, which carries the upload, then
            // looks for the peer's draw packet; the wait ends once that packet arrives.
            Device.runStartedServices(TransferService.class);
            return (got[0] = peer.poll(p -> p.toXML().toString().contains("<magic type='draw'"))) != null;
        }));
        // The regex captures the object key that follows the bucket name in the fullimageurl
        // attribute; that key is then read from the S3 store in standIns.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("fullimageurl='[^']*/" + chat.getString(R.string.aws_bucket)
                + "/([^']+)'").matcher(got[0].toXML());
        assertTrue(got[0].toXML().toString(), url.find());
        // the stored picture is the canvas as drawn
        java.awt.image.BufferedImage stored = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
                standIns.s3.get(chat.getString(R.string.aws_bucket), url.group(1))));
        // Comparing one "WxH" string makes a failure show both dimensions at once.
        assertEquals(canvas.getWidth() + "x" + canvas.getHeight(), stored.getWidth() + "x" + stored.getHeight());
    }

    @Test
    public void anEventFromThePlusMenuReachesThePeerAndListsWhoComes() throws Exception {
        // Granted and enabled before the chat opens, ahead of the event screen's location step.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((android.location.LocationManager) Device.app().getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
        String me = Device.signIn(standIns, "1.5550100024", "Ann");
        peer = Peer.connect(standIns, "1.5550100025");
        ChatViewActivity chat = openChatWithPeer(standIns, peer, me);

        chooseFromPlusMenu(chat, 5);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChatViewActivity.ACTIVITY_RESULT_REQUEST_CODE_EVENT, started.requestCode);
        Activity create = Device.launch(started.intent);
        ((EditText) create.findViewById(R.id.event_name)).setText("Picnic");
        create.findViewById(R.id.event_location).performClick();
        // the location picker (MediaSendTest goes through it) hands back the venue picked
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        // The test passes the venue back under the latitude, longitude and locationName extras,
        // and the sent packet must then carry all three.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 51.5073)
                .putExtra("longitude", -0.1657).putExtra("locationName", "Hyde Park"));
        shadowOf(create).clickMenuItem(R.id.action_continue);
        Device.returnResult(chat, create);

        Packet sent = peer.await(p -> p.toXML().toString().contains("<magic type='event'"));
        assertNotNull(sent);
        String xml = sent.toXML().toString();
        assertTrue(xml, xml.contains("Picnic") && xml.contains("Hyde Park") && xml.contains("51.5073") && xml.contains("-0.1657"));
        // The event packet's ID is what both the peer's answer and Ann's answer name in reactat.
        String eventId = sent.getPacketID();

        // the peer answers it is coming; Ann answers she is not, which reaches the peer
        peer.send(new Packet() {
            public CharSequence toXML() {
                return "<message id='" + java.util.UUID.randomUUID() + "' type='chat' to='" + me + "@" + standIns.chat.getDomain()
                        + "'><publictoken xmlns='proximity:publictoken'>" + peer.publicToken + "</publictoken>"
                        + "<reaction>" + MagicWordEvent.EVENT_YES + "</reaction><status>1</status><reactat>" + eventId
                        + "</reactat><reactto>" + MyInfo.getMyPublicToken() + "</reactto></message>";
            }
        });
        assertTrue(Device.waitFor(() -> find(chat.getWindow().getDecorView(), MagicWordEvent.class) != null));
        MagicWordEvent event = find(chat.getWindow().getDecorView(), MagicWordEvent.class);
        // Tapping No must send reaction EVENT_NO for this event, after which the No button shows
        // white text.
        event.findViewById(R.id.magic_words_event_no).performClick();
        Packet answer = peer.await(p -> p.toXML().toString().contains("<reactat>" + eventId + "</reactat>"));
        assertNotNull(answer);
        assertTrue(answer.toXML().toString(), answer.toXML().toString().contains("<reaction>" + MagicWordEvent.EVENT_NO + "</reaction>"));
        assertTrue(Device.waitFor(() -> ((TextView) find(chat.getWindow().getDecorView(), MagicWordEvent.class)
                .findViewById(R.id.magic_words_event_no)).getCurrentTextColor() == android.graphics.Color.WHITE));

        // the event opens its participants: the peer is going, the place is where it was picked
        String peerName = ContactsStateManager.getInstance(Device.app(), null).getContactByJIDOrPublicToken(peer.jid).getDisplayableName();
        Intent[] opened = new Intent[1];
        // The event's top is tapped on every poll until a started intent carries the
        // EVENT_YES_JIDS list; earlier intents without it are dropped.
        assertTrue(Device.waitFor(() -> {
            find(chat.getWindow().getDecorView(), MagicWordEvent.class).findViewById(R.id.magic_words_event_top).performClick();
            opened[0] = shadowOf(chat).getNextStartedActivity();
            return opened[0] != null && opened[0].getStringArrayListExtra(EventParticipantsActivity.EVENT_YES_JIDS) != null;
        }));
        Activity participants = Device.launch(opened[0]);
        assertEquals("Picnic", ((TextView) participants.findViewById(R.id.event_name)).getText().toString());
        ViewGroup users = participants.findViewById(R.id.root_users);
        // The list starts with the going header, followed by the peer's row.
        assertEquals(participants.getString(R.string.going), ((TextView) users.getChildAt(0)).getText().toString());
        assertEquals(peerName, ((TextView) users.getChildAt(1).findViewById(R.id.userlistrownick)).getText().toString());
        participants.findViewById(R.id.event_location).performClick();
        // Tapping the place opens directions to the picked coordinates, in the same
        // latitude,longitude order as sent.
        assertEquals("https://maps.google.com/maps?daddr=51.5073,-0.1657", shadowOf(participants).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkSentInAChatShowsThePreviewOfItsPage() throws Exception {
        // a small web site: its page names a title for previews beside its own
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/picnic", exchange -> {
            // The page has both a title element and an og:title whose content holds an escaped
            // ampersand; the preview must show the og:title with the ampersand decoded.
            byte[] page = ("<html><head><title>Picnic page</title><meta property=\"og:title\" content=\"Picnic in &amp; around the park\">"
                    + "</head><body>Bring food</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The byte count, not the character count, is passed as the response length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            String me = Device.signIn(standIns, "1.5550100028", "Ann");
            peer = Peer.connect(standIns, "1.5550100029");
            ChatViewActivity chat = openChatWithPeer(standIns, peer, me);
            // The server was created on port 0, so the URL uses the port it was actually given.
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/picnic";

            EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
            out.setText("look " + url);
            out.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // Text containing a URL goes out as a google magic packet that names the host and
            // port.
            Packet sent = peer.await(p -> p.toXML().toString().contains("<magic type='google'"));
            assertNotNull(sent);
            assertTrue(sent.toXML().toString(), sent.toXML().toString().contains("127.0.0.1:" + site.getAddress().getPort()));

            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "Picnic in & around the park") != null));
            View preview = (View) ChatScreen.text(chat, "Picnic in & around the park").getParent();
            // The preview's bottom line shows only the link's host, without port or path.
            assertEquals("127.0.0.1", ((TextView) preview.findViewById(R.id.magic_words_info_bottom)).getText().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    public void magicWordsFromThePeerRenderAsTheirViewsAndTheZooRainsItsAnimal() throws Exception {
        String me = Device.signIn(standIns, "1.5550100030", "Ann");
        peer = Peer.connect(standIns, "1.5550100031");
        ChatViewActivity chat = openChatWithPeer(standIns, peer, me);
        ViewGroup conversation = (ViewGroup) chat.findViewById(R.id.message_list_layout);
        // the drops of an animation that falls through the chat
        List<View> drops = new ArrayList<>();
        conversation.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Only ImageViews added directly to the message list are counted, and removals are
            // ignored, so drops keeps every drop ever added.
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof android.widget.ImageView) drops.add(child);
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // word, what it carries, its body, and the text its row shows in which view
        Object[][] words = {
                {"song", "{\"artist\":\"Queen\",\"title\":\"Bohemian Rhapsody\"}", "Listening to Bohemian Rhapsody by Queen",
                        "Queen\nBohemian Rhapsody", R.id.magic_words_info_bottom},
                {"weather", "{\"icon\":\"\u2600\ufe0f\",\"location\":\"Lisbon\",\"temperature\":{\"F\":72,\"C\":22}}",
                        "\u2600\ufe0f 72\u00b0F in Lisbon", "72\u00b0F", R.id.magic_words_info_bottom},
                {"speed", "{\"speed\":{\"mph\":62.5,\"kph\":100.6}}", "\ud83d\ude84 62.5mph", "63mph", R.id.magic_words_info_bottom},
                {"late", "{}", "Bob is \ud83c\udfc3 running 15 mins late!", "Bob is \ud83c\udfc3 running 15 mins late!", R.id.message_body},
                {"youtube", "{\"duration\":\"3:21\",\"id\":\"vid-cat-001\"}", "Cats meeting a robot vacuum", "3:21", R.id.video_duration},
                {"google", "{\"links\":[{\"url\":\"http://example.org/news\",\"title\":\"The news today\",\"url simplified\":\"example.org\"}]}",
                        "read http://example.org/news", "The news today", R.id.magic_words_info_top},
                {"zoo", "{\"icon\":\"\ud83d\udc36\",\"title\":\"Woof!\"}", "\ud83d\udc36 Woof!", "Woof!", R.id.magic_words_info_bottom},
                {"rock", "{\"icon\":\"\u270a\",\"title\":\"Rock\"}", "\u270a\u2060\u270b\u2060\u270c\ufe0f challenge",
                        "invited you to play \u270a\u2060\u270b\u2060\u270c\ufe0f", R.id.message_body},
        };
        // Only the youtube word carries a thumbnail: a 64×48 JPEG, Base64-encoded into an
        // imagedata element.
        String thumb = java.util.Base64.getEncoder().encodeToString(ViewReceivedTest.jpeg(64, 48));
        for (Object[] word : words) {
            // The JSON goes into the magic element as text, so & and < are escaped, with & first
            // so the & of &lt; is not escaped again.
            String info = ((String) word[1]).replace("&", "&amp;").replace("<", "&lt;");
            peer.send(new Packet() {
                public CharSequence toXML() {
                    return "<message id='" + java.util.UUID.randomUUID() + "' type='chat' to='" + me + "@" + standIns.chat.getDomain()
                            + "'><body>" + word[2] + "</body><publictoken xmlns='proximity:publictoken'>" + peer.publicToken + "</publictoken>"
                            + ("youtube".equals(word[0]) ? "<imagedata>" + thumb + "</imagedata>" : "")
                            + "<magic type='" + word[0] + "'>" + info + "</magic></message>";
                }
            });
            // Each word must show its expected text in the expected view before the next one is
            // sent; the speed row, for example, rounds 62.5 mph to 63mph.
            assertTrue((String) word[0], Device.waitFor(() -> {
                TextView shown = ChatScreen.text(chat, (String) word[3]);
                return shown != null && shown.getId() == (int) word[4];
            }));
        }
        // the zoo's animal falls through the chat, a dozen times
        assertTrue(Device.waitFor(() -> drops.size() >= 12));
        // Waiting for at least 12 and then asserting exactly 12 also fails when more drops had
        // been added by the time the wait ended.
        assertEquals(12, drops.size());
    }

    /**
     * Returns null when no poll is shown; otherwise it counts shown elements in layout order and
     * returns the given choice's percent text, or null while that text is hidden.
     */
    private static String percentOf(ChatViewActivity chat, int choice) {
        MagicWordPoll poll = find(chat.getWindow().getDecorView(), MagicWordPoll.class);
        if (poll == null) return null;
        List<MagicWordPollElement> elements = new ArrayList<>();
        collect(poll, MagicWordPollElement.class, elements);
        TextView percent = elements.get(choice).findViewById(R.id.poll_element_percent);
        return percent.getVisibility() == View.VISIBLE ? percent.getText().toString() : null;
    }

    /**
     * The first shown view of the type in depth-first preorder, the root included, or null when
     * none is shown.
     */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown holds only when the view and all its ancestors are visible and attached, so
        // hidden subtrees are still walked but add nothing.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
