/*
 * Drives the app's profile and chat screens against a second signed-in client, a Peer. setUp signs
 * the device user in, opens the main screen, waits until the chat server reports that user online,
 * then connects a Peer; tearDown disconnects it. contactWhoWrote has a Peer publish a vCard and
 * send a first message, then waits until the app holds it as a contact with a parsed card, which
 * each test needs before opening a profile. The tests click through the app and check the outcome
 * on the server (subscription, blocks, presence) or in the screens that open.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Someone's profile; add, block and unblock, remove; last seen; photos. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends DeviceTest {

    /**
     * The Peer each test starts with; two tests also connect their own Peer on another number
     * under a local name that hides this field.
     */
    private Peer peer;
    /**
     * The device user's username as Device.signIn returns it; the full address adds "@" and the
     * server's domain.
     */
    private String me;
    /**
     * Kept for its contacts state manager, through which the tests look up and reload the app's
     * contacts.
     */
    private BaseProximityActionBarActivity main;

    @Before
    public void setUp() throws Exception {
        me = Device.signIn(standIns, "1.5550100022", "Ann");
        main = (BaseProximityActionBarActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me);
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
        peer = Peer.connect(standIns, "1.5550100023");
    }

    @After
    public void tearDown() throws Exception {
        // Null when setUp failed before connecting, so tearDown does not throw on top of that
        // failure.
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The peer names itself in its vCard (with any further elements given) and writes first; the
     * app then holds it as a contact.
     */
    static ContactObj contactWhoWrote(Peer peer, BaseProximityActionBarActivity main, String myJid, XMLElement... more) throws Exception {
        // An iq of type set with a vcard-temp card holding FN "Bob Peer" and GIVEN "Bob"; with no
        // "to", it sets the Peer's own card on the server.
        XPacket vcard = new XPacket("iq");
        vcard.addAttr("type", "set");
        vcard.addAttr("id", "vc1");
        XMLElement card = new XMLElement("vCard");
        card.addAttr("xmlns", "vcard-temp");
        XMLElement fn = new XMLElement("FN");
        fn.setBody("Bob Peer");
        card.addElement(fn);
        XMLElement n = new XMLElement("N");
        XMLElement given = new XMLElement("GIVEN");
        given.setBody("Bob");
        n.addElement(given);
        card.addElement(n);
        // Extra elements, such as the PROFILEPHOTO entries of the photos test, go after N in the
        // order given.
        for (XMLElement element : more) {
            card.addElement(element);
        }
        vcard.addElement(card);
        peer.send(vcard);
        peer.sendChat(myJid, "Hello Ann");
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
        ContactObj contact = main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
        // the profile closes without a card, and the card may come after the message
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByID(contact.getId()).getParsedVCard() != null));
        return contact;
    }

    @Test
    public void aContactsProfileShowsTheNameAddsBlocksUnblocksAndRemoves() throws Exception {
        String myJid = me + "@" + standIns.chat.getDomain();
        ContactObj bob = contactWhoWrote(peer, main, myJid);
        Intent intent = new Intent(main, ProfileActivity.class);
        // The profile screen finds its contact by the app's contact id in CONTACT_ID, not by JID.
        intent.putExtra("CONTACT_ID", bob.getId());
        Activity profile = Device.launch(intent);
        assertFalse(profile.isFinishing());
        // Device.shown gives the visible views with this id; the first is the header that should
        // come to contain the name from the vCard.
        TextView name = (TextView) Device.shown(profile.getWindow().getDecorView(), R.id.profile_nick_points).get(0);
        assertTrue(Device.waitFor(() -> name.getText().toString().contains("Bob")));

        TextView action = (TextView) Device.shown(profile.getWindow().getDecorView(), R.id.profileSingleActionButton).get(0);
        // With no subscription the single action button reads "Add", and it reads "Add" again once
        // the contact is removed.
        assertTrue(action.getText().toString().equals("Add"));
        action.performClick();
        // Adding sends the Peer a presence of type publicjidrequest; await returns null after ten
        // seconds without one, which fails here.
        assertNotNull(peer.await(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.publicjidrequest));
        // The Peer's answer carries its public token; the server should then show a "both"
        // subscription between the two users.
        XPacket accept = new XPacket("presence");
        accept.addAttr("to", myJid);
        accept.addAttr("type", "publicjidresponse");
        accept.addAttr("publictoken", peer.publicToken);
        peer.send(accept);
        assertTrue(Device.waitFor(() -> "both".equals(standIns.chat.subscription(me, peer.jid))));

        // Block and unblock are each reached through the profile_settings item first, and checked
        // on the server's block list by the Peer's bare username.
        shadowOf(profile).clickMenuItem(R.id.profile_settings);
        shadowOf(profile).clickMenuItem(R.id.action_block_user);
        assertTrue(Device.waitFor(() -> standIns.chat.blocks(me, peer.username)));
        shadowOf(profile).clickMenuItem(R.id.profile_settings);
        shadowOf(profile).clickMenuItem(R.id.action_unblock_user);
        assertTrue(Device.waitFor(() -> !standIns.chat.blocks(me, peer.username)));

        // Success is that the subscription is no longer "both" and the button is back to "Add".
        shadowOf(profile).clickMenuItem(R.id.action_remove_from_contacts);
        assertTrue(Device.waitFor(() -> !"both".equals(standIns.chat.subscription(me, peer.jid))));
        assertTrue(Device.waitFor(() -> action.getText().toString().equals("Add")));
    }

    @Test
    public void aFriendWhoWentOfflineShowsWhenLastActiveInTheChatHeader() throws Exception {
        ChatScreen.freshProcess();
        String myJid = me + "@" + standIns.chat.getDomain();
        // This Peer is separate from the field's, which stays connected and is still closed in
        // tearDown.
        Peer peer = Peer.connect(standIns, "1.5550100024");
        ContactObj bob = contactWhoWrote(peer, main, myJid);
        Activity profile = Device.launch(new Intent(main, ProfileActivity.class).putExtra("CONTACT_ID", bob.getId()));
        Device.shown(profile.getWindow().getDecorView(), R.id.profileSingleActionButton).get(0).performClick();
        assertNotNull(peer.await(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.publicjidrequest));
        XPacket accept = new XPacket("presence");
        accept.addAttr("to", myJid);
        accept.addAttr("type", "publicjidresponse");
        // This answer carries no publictoken attribute; the check is on the app's own subscription
        // status of the reloaded contact.
        peer.send(accept);
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().reload(bob).getSubscriptionStatus() == 4));

        // The wait confirms the server has the Peer offline before the offline time is taken.
        peer.close();
        assertTrue(Device.waitFor(() -> !standIns.chat.isOnline(peer.username)));
        // iq:last counts whole seconds, and 0 means online now
        long offline = System.currentTimeMillis();
        // The result is not asserted; the wait only lets more than one second pass, so iq:last
        // reports at least 1 rather than 0.
        Device.waitFor(() -> System.currentTimeMillis() - offline > 1000);
        ChatViewActivity chat = (ChatViewActivity) Device.launch(new Intent(main, ChatViewActivity.class).putExtra("CONTACT_ID", bob.getId()));
        TextView subtitle = (TextView) chat.findViewById(R.id.actionbar_contact_info_subtitle);
        assertTrue(Device.waitFor(() -> subtitle.getText().toString().equals("Active just now")));
    }

    @Test
    public void aContactsProfilePhotosOpenInTheGalleryFromStorage() throws Exception {
        Peer peer = Peer.connect(standIns, "1.5550100025");
        // For each of two photos, a key under the Peer's username with a random name, the bytes
        // "photo 0" or "photo 1" uploaded under it in the videos.media.example bucket, and a
        // PROFILEPHOTO element whose FULL and THUMB both name that key.
        String[] keys = new String[2];
        XMLElement[] photos = new XMLElement[2];
        for (int i = 0; i < 2; i++) {
            keys[i] = peer.username + "/" + UUID.randomUUID() + ".jpg";
            Peer.upload("videos.media.example/" + keys[i], ("photo " + i).getBytes());
            photos[i] = new XMLElement("PROFILEPHOTO");
            XMLElement full = new XMLElement("FULL");
            full.setBody(keys[i]);
            XMLElement thumb = new XMLElement("THUMB");
            thumb.setBody(keys[i]);
            photos[i].addElement(full);
            photos[i].addElement(thumb);
        }
        ContactObj bob = contactWhoWrote(peer, main, me + "@" + standIns.chat.getDomain(), photos);
        // the card comes after the message
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().reload(bob).getLocalProfilePhotos().size() == 2));
        Activity profile = Device.launch(new Intent(main, ProfileActivity.class).putExtra("CONTACT_ID", bob.getId()));
        // Both grid images must be shown; the next line clicks the parent of the second, at index
        // 1.
        assertTrue(Device.waitFor(() -> Device.shown(profile.getWindow().getDecorView(), R.id.item_grid_image_Image).size() == 2));
        ((android.view.View) Device.shown(profile.getWindow().getDecorView(), R.id.item_grid_image_Image).get(1).getParent()).performClick();

        // The click only records the gallery intent, so the test launches it to inspect the pager.
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), opened.getComponent().getClassName());
        Activity gallery = Device.launch(opened);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.imageGalleryPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on item 1, the photo that was clicked, out of the card's 2.
        assertEquals(1, pager.getCurrentItem());
        peer.close();
    }
}
