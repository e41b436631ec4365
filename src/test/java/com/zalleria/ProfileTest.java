package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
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

import standins.StandIns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: someone's profile; add, block and unblock, remove. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StandIns standIns;
    private Peer peer;
    private String me;
    private BaseProximityActionBarActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
        me = Device.signIn(standIns, "1.5550100022", "Ann");
        main = (BaseProximityActionBarActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me);
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
        peer = Peer.connect(standIns, "1.5550100023");
    }

    @After
    public void tearDown() throws Exception {
        standIns.stop();
        if (peer != null) {
            peer.close();
        }
    }

    /** The peer names itself in its vCard and writes first; the app then holds it as a contact. */
    static ContactObj contactWhoWrote(Peer peer, BaseProximityActionBarActivity main, String myJid) throws Exception {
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
        vcard.addElement(card);
        peer.send(vcard);
        peer.sendChat(myJid, "Hello Ann");
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
        return main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
    }

    @Test
    public void aContactsProfileShowsTheNameAddsBlocksUnblocksAndRemoves() throws Exception {
        String myJid = me + "@" + standIns.chat.getDomain();
        ContactObj bob = contactWhoWrote(peer, main, myJid);
        Intent intent = new Intent(main, ProfileActivity.class);
        intent.putExtra("CONTACT_ID", bob.getId());
        Activity profile = Device.launch(intent);
        assertFalse(profile.isFinishing());
        TextView name = (TextView) Device.shown(profile.getWindow().getDecorView(), R.id.profile_nick_points).get(0);
        assertTrue(Device.waitFor(() -> name.getText().toString().contains("Bob")));

        TextView action = (TextView) Device.shown(profile.getWindow().getDecorView(), R.id.profileSingleActionButton).get(0);
        assertTrue(action.getText().toString().equals("Add"));
        action.performClick();
        assertNotNull(peer.await(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.publicjidrequest));
        XPacket accept = new XPacket("presence");
        accept.addAttr("to", myJid);
        accept.addAttr("type", "publicjidresponse");
        accept.addAttr("publictoken", peer.publicToken);
        peer.send(accept);
        assertTrue(Device.waitFor(() -> "both".equals(standIns.chat.subscription(me, peer.jid))));

        shadowOf(profile).clickMenuItem(R.id.profile_settings);
        shadowOf(profile).clickMenuItem(R.id.action_block_user);
        assertTrue(Device.waitFor(() -> standIns.chat.blocks(me, peer.username)));
        shadowOf(profile).clickMenuItem(R.id.profile_settings);
        shadowOf(profile).clickMenuItem(R.id.action_unblock_user);
        assertTrue(Device.waitFor(() -> !standIns.chat.blocks(me, peer.username)));

        shadowOf(profile).clickMenuItem(R.id.action_remove_from_contacts);
        assertTrue(Device.waitFor(() -> !"both".equals(standIns.chat.subscription(me, peer.jid))));
        assertTrue(Device.waitFor(() -> action.getText().toString().equals("Add")));
    }
}
