/*
 * Drives the friend-request screens end to end against the chat server. Each test signs Ann in,
 * opens home, waits until the server reports her online, and connects a fresh peer.
 * requestShownUnderAddedMe sends the peer's request as a raw presence. It then waits until the app
 * has stored the request and drawn an Add button. The accept and skip tests tap Add or Skip, then
 * check the reply packet, the server's subscription and the lists. The invite test sends nothing
 * to the peer and only inspects the chooser that Settings starts.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.AddedMeListActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MyFriendsListActivity;
import com.zalleria.ui.activities.SettingsHomeActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact requests both ways, who added me, my friends, invite. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends DeviceTest {

    /**
     * The other user for the current test, connected in setUp and closed in tearDown.
     */
    private Peer peer;
    /**
     * Ann's full JID, her signed-in name plus the server's domain; the peer's request is addressed
     * to it.
     */
    private String myJid;
    /** Each test's peer is another user: the app's contact caches outlive a test. */
    private static int peers;

    @Before
    public void setUp() throws Exception {
        String me = Device.signIn(standIns, "1.5550100012", "Ann");
        myJid = me + "@" + standIns.chat.getDomain();
        Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me);
        // waitFor returns false when its wait runs out, so the second call gives the condition one
        // more full wait before the assertion fails.
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
        // The counter gives each test a different number: the first test's peer ends in 13 (13 +
        // 0), the next in 14, and so on.
        peer = Peer.connect(standIns, "1.55501001" + (13 + peers++));
    }

    @After
    public void tearDown() throws Exception {
        // setUp can fail before the peer connects, which leaves it null.
        if (peer != null) {
            peer.close();
        }
    }

    /** The peer asks to be my contact; the added-me list shows the request once it is in. */
    private View requestShownUnderAddedMe() throws Exception {
        XPacket request = new XPacket("presence");
        request.addAttr("to", myJid);
        // The request travels as a presence of type publicjidrequest; the accept test expects a
        // publicjidresponse presence back.
        request.addAttr("type", "publicjidrequest");
        XMLElement body = new XMLElement("requestbody");
        // A requestbody child carries the peer's greeting along with the request.
        body.setBody("Hi, it's Bob");
        request.addElement(body);
        peer.send(request);

        // The cast gives access to the contacts state manager and triggerUpdate, which the two
        // waits below use.
        BaseProximityActionBarActivity addedMe = (BaseProximityActionBarActivity) Device.launch(
                new Intent(Device.app(), AddedMeListActivity.class));
        View root = addedMe.getWindow().getDecorView();
        // the row is drawn again once the request is stored (status 4), as Add answers only that
        assertTrue(Device.waitFor(() -> {
            // The lookup by the peer's JID returns null until the request has reached the app, and
            // only then is the reloaded contact's status compared.
            ContactObj bob = addedMe.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
            return bob != null && addedMe.getContactsStateManager().reload(bob).getContactOrMembershipStatus() == 4;
        }));
        assertTrue(Device.waitFor(() -> {
            // The list is asked to redraw on every poll until a row with an Add button is shown.
            addedMe.triggerUpdate();
            return !Device.shown(root, R.id.user_add).isEmpty();
        }));
        return root;
    }

    @Test
    public void aRequestFromThePeerIsAcceptedUnderAddedMeAndTheyJoinMyFriends() throws Exception {
        View root = requestShownUnderAddedMe();
        // The peer's request is the one row expected here, so the first Add button is its.
        Device.shown(root, R.id.user_add).get(0).performClick();

        // the app keeps running while it waits: an action queued before the screen's service bound goes out on binding
        assertTrue(Device.waitFor(() -> peer.poll(p -> p instanceof Presence
                && ((Presence) p).getType() == Presence.Type.publicjidresponse) != null));
        // Once accepted, the server must hold a mutual "both" subscription between the peer and
        // Ann.
        assertTrue(Device.waitFor(() -> "both".equals(standIns.chat.subscription(peer.username, myJid))));
        // The answered row loses its Add button.
        assertTrue(Device.waitFor(() -> Device.shown(root, R.id.user_add).isEmpty()));

        Activity friends = Device.launch(new Intent(Device.app(), MyFriendsListActivity.class));
        // The peer then appears as a row with a nickname on My Friends.
        assertTrue(Device.waitFor(() -> !Device.shown(friends.getWindow().getDecorView(), R.id.userlistrownick).isEmpty()));
    }

    @Test
    public void aSkippedRequestLeavesTheListAndStaysOut() throws Exception {
        View root = requestShownUnderAddedMe();
        Device.shown(root, R.id.user_skip).get(0).performClick();
        assertTrue(Device.waitFor(() -> Device.shown(root, R.id.user_add).isEmpty()));
        Activity again = Device.launch(new Intent(Device.app(), AddedMeListActivity.class));
        // This wait is not asserted; the check below then expects the reopened list to show no Add
        // button.
        Device.waitFor(() -> true);
        assertTrue(Device.shown(again.getWindow().getDecorView(), R.id.user_add).isEmpty());
    }

    @Test
    public void inviteFromSettingsSharesTheInviteText() {
        Activity settings = Device.launch(new Intent(Device.app(), SettingsHomeActivity.class));
        ListView list = (ListView) settings.findViewById(R.id.settings_home_list);
        // performItemClick needs a row view, so the adapter builds the one at INVITE_ITEM; the
        // same index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(SettingsHomeActivity.INVITE_ITEM, null, list),
                SettingsHomeActivity.INVITE_ITEM, SettingsHomeActivity.INVITE_ITEM);
        // The share is wrapped in a chooser, so the SEND intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" invites you to Zalleria"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Let's chat on Zalleria!"));
    }
}
