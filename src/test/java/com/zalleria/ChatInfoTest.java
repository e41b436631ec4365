/*
 * Robolectric tests of ChatInfoActivity for a group chat and a one-to-one chat, with Peer clients
 * sending raw XMPP packets to the chat server in standIns. groupOfPeer and infoOfPeersGroup create
 * a group the signed-in user is invited to, wait until the home screen's contacts state knows it,
 * and open its info screen with the CONTACT_ID extra. Screens the info screen starts for a result
 * are launched by hand, and their result code and intent are handed back through receiveResult, so
 * each edit, add or remove goes through the same path as on a device. The last test checks a
 * ContactSQL preference upgrade without any UI.
 */
package com.zalleria;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.ContactSQL;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatInfoActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MediaGridActivity;
import com.zalleria.ui.activities.UsersListActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.GroupInfoUser;
import com.zalleria.utils.PreferenceUtils;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info screen of a group chat and of a one-to-one chat, and the mute setting it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest extends DeviceTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests; a device's new process fetches the roster again.
        Field rosterFetched = MainActivity.class.getDeclaredField("haveTriedFetchRoster");
        // getDeclaredField with setAccessible reaches the field whatever its access; the null
        // receiver works because the field is static.
        rosterFetched.setAccessible(true);
        rosterFetched.set(null, false);
    }

    /** Bob makes a group "Walkers" and invites the app's user. */
    static String groupOfPeer(StandIns standIns, Peer bob, String ann) throws Exception {
        // A random room name gives every call a new room on the server's conference domain.
        String room = UUID.randomUUID() + "@conference." + standIns.chat.getDomain();
        // Bob joins first, with the MUC namespace, because only an occupant can then set the
        // subject and send the invitation that follow.
        XPacket join = new XPacket("presence");
        join.addAttr("to", room + "/" + bob.username);
        join.setBody("<x xmlns='http://jabber.org/protocol/muc'/>");
        bob.send(join);
        XPacket subject = new XPacket("message");
        subject.addAttr("to", room);
        subject.addAttr("type", "groupchat");
        subject.setBody("<subject>Walkers</subject>");
        bob.send(subject);
        XPacket invite = new XPacket("message");
        invite.addAttr("to", room);
        // The invitation goes to the user's full JID, built from the username and the server
        // domain.
        invite.setBody("<x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + ann + "@" + standIns.chat.getDomain() + "'/></x>");
        bob.send(invite);
        return room;
    }

    @Test
    public void aGroupIsRenamedMutedThinnedAndLeftFromItsInfoScreen() throws Exception {
        Peer bob = Peer.connect(standIns, "1.5550100021");
        String ann = Device.signIn(standIns, "1.5550100022", "Ann");
        BaseProximityActionBarActivity home = (BaseProximityActionBarActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(ann)));
        String room = groupOfPeer(standIns, bob, ann);
        ContactObj[] group = new ContactObj[1];
        // The one-element array lets the polling lambda hand the found contact out; it is
        // reassigned on each poll until the subject "Walkers" has arrived.
        assertTrue(Device.waitFor(() -> (group[0] = home.getContactsStateManager().getContactByJIDOrPublicToken(room)) != null
                && "Walkers".equals(group[0].getSubject())));

        // The chat header opens the info screen with the chat's id.
        Intent infoIntent = new Intent(home, ChatInfoActivity.class).putExtra("CONTACT_ID", group[0].getId());
        Activity info = Device.launch(infoIntent);

        // Tapping the name row starts an edit screen for a result; it is launched, given the new
        // name, confirmed, and its result fed back to the info screen.
        info.findViewById(R.id.groupinfo_name_container).performClick();
        Intent editIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity edit = Device.launch(editIntent);
        ((EditText) edit.findViewById(R.id.value)).setText("Ramblers");
        shadowOf(edit).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // A room found under the subject "Ramblers" shows the rename reached the server; bob must
        // also receive the new subject.
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Ramblers") != null));
        Packet renamed = bob.await(p -> p.toXML().toString().contains("<subject>Ramblers</subject>"));
        assertNotNull(renamed);

        Switch notifications = (Switch) info.findViewById(R.id.chatinfo_notification_switch);
        // Group notifications start enabled; reload rereads the contact so the preference check
        // after the tap sees current data.
        assertTrue(notifications.isChecked());
        info.findViewById(R.id.chatinfo_notification_container).performClick();
        assertFalse(PreferenceUtils.getChatNotificationEnabled(info, home.getContactsStateManager().reload(group[0])));

        info.findViewById(R.id.chatinfo_media_container).performClick();
        Intent media = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaGridActivity.class.getName(), media.getComponent().getClassName());
        // The media grid must open for this chat and not finish at once.
        assertFalse(Device.launch(media).isFinishing());

        // Remove a member: the picker lists the group's members.
        Device.waitForView(info, v -> v.getId() == R.id.removeGroupUserClick1).performClick();
        // The remove picker lists the group's members; bob's row is found by its tagged contact
        // JID.
        Intent kickIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity kick = Device.launch(kickIntent);
        Device.waitForView(kick, v -> v.getTag() instanceof SimpleContactObj && bob.jid.equals(((SimpleContactObj) v.getTag()).getJid())).performClick();
        shadowOf(kick).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(kickIntent, shadowOf(kick).getResultCode(), shadowOf(kick).getResultIntent());
        assertTrue(Device.waitFor(() -> !standIns.chat.roomMembers("Ramblers").contains(bob.jid)));
        // 307 is the XEP-0045 status code for a kicked occupant, so bob must learn he was removed.
        assertNotNull(bob.await(p -> p.toXML().toString().contains("307")));

        info.findViewById(R.id.groupinfo_leave_group_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After bob's removal and the user's departure the room has no members left.
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Ramblers").isEmpty()));
        // the server tells the one who left too: the conversation goes from home's chats and the database
        assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(room) == null
                && !HomeTest.texts(home).contains("Ramblers")));
        // Leaving the group also closes its info screen.
        assertTrue(info.isFinishing());
        bob.close();
    }

    /** The group's info screen, with the app's user and the group's members known. */
    private static Activity infoOfPeersGroup(StandIns standIns, Peer bob, String ann, String... others) throws Exception {
        BaseProximityActionBarActivity home = (BaseProximityActionBarActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(ann)));
        String room = groupOfPeer(standIns, bob, ann);
        for (String other : others) {
            XPacket invite = new XPacket("message");
            invite.addAttr("to", room);
            invite.setBody("<x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + other + "@" + standIns.chat.getDomain() + "'/></x>");
            bob.send(invite);
        }
        ContactObj[] group = new ContactObj[1];
        // Waits until the group's roster holds bob, the user and every invited account: 2 +
        // others.length, so five others give 7.
        assertTrue(Device.waitFor(() -> (group[0] = home.getContactsStateManager().getContactByJIDOrPublicToken(room)) != null
                && group[0].getGroupRosterCount() == 2 + others.length));
        Activity info = Device.launch(new Intent(home, ChatInfoActivity.class).putExtra("CONTACT_ID", group[0].getId()));
        // A plain group has no colour of its own: that row is a super group's.
        assertFalse(info.findViewById(R.id.groupinfo_color_container).isShown());
        return info;
    }

    /**
     * True only for a member row whose contact JID is the peer's.
     */
    private static boolean shows(View view, Peer peer) {
        return view instanceof GroupInfoUser && peer.jid.equals(((GroupInfoUser) view).getContact().getJid());
    }

    @Test
    public void aFriendAddedFromTheInfoScreenJoinsTheGroup() throws Exception {
        Peer bob = Peer.connect(standIns, "1.5550100023");
        Peer carol = Peer.connect(standIns, "1.5550100024");
        String ann = Device.signIn(standIns, "1.5550100025", "Ann");
        // Befriended before the info screen opens, so carol appears in the add picker, which lists
        // friends.
        standIns.chat.befriend(ann, carol.username);
        Activity info = infoOfPeersGroup(standIns, bob, ann);

        // The picker lists my friends.
        Device.waitForView(info, v -> v.getId() == R.id.newGroupUserClick1).performClick();
        Intent addIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity add = Device.launch(addIntent);
        Device.waitForView(add, v -> v.getTag() instanceof SimpleContactObj && carol.jid.equals(((SimpleContactObj) v.getTag()).getJid())).performClick();
        shadowOf(add).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // Carol receiving the "Walkers" subject shows she was invited into the room.
        assertNotNull(carol.await(p -> p.toXML().toString().contains("<subject>Walkers</subject>")));
        assertTrue(standIns.chat.roomMembers("Walkers").contains(carol.jid));
        // The info screen's member list must then show a row for carol.
        assertNotNull(Device.waitForView(info, v -> shows(v, carol)));
        bob.close();
        carol.close();
    }

    @Test
    public void allMembersOfABigGroupAreListedFromItsInfoScreen() throws Exception {
        Peer bob = Peer.connect(standIns, "1.5550100026");
        String ann = Device.signIn(standIns, "1.5550100027", "Ann");
        String[] others = new String[5];
        for (int i = 0; i < others.length; i++) {
            // Five new accounts; each username is the first element of registerAccount's result.
            others[i] = standIns.chat.registerAccount("1.555010003" + i, "secret")[0];
        }
        Activity info = infoOfPeersGroup(standIns, bob, ann, others);

        Device.waitForView(info, v -> v.getId() == R.id.all_group_users_text).performClick();
        Intent listIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(UsersListActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Device.launch(listIntent);
        // The title counts bob, the user and the five others: 7.
        assertEquals("7 members", ((AppCompatActivity) list).getSupportActionBar().getTitle().toString());
        assertNotNull(Device.waitForView(list, v -> v.getTag() instanceof SimpleContactObj && bob.jid.equals(((SimpleContactObj) v.getTag()).getJid())));
        for (String other : others) {
            String jid = other + "@" + standIns.chat.getDomain();
            assertNotNull(Device.waitForView(list, v -> v.getTag() instanceof SimpleContactObj && jid.equals(((SimpleContactObj) v.getTag()).getJid())));
        }
        bob.close();
    }

    @Test
    public void aChatsInfoScreenShowsThePeerAndMutesTheChatOnTheServerToo() throws Exception {
        Peer bob = Peer.connect(standIns, "1.5550100028");
        String ann = Device.signIn(standIns, "1.5550100029", "Ann");
        standIns.chat.befriend(ann, bob.username);
        // A friend with a server-side name, so his card gives the chat a public token and a last
        // name.
        standIns.chat.setName(bob.username, "Bob Walker");
        BaseProximityActionBarActivity home = (BaseProximityActionBarActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        ContactObj[] chat = new ContactObj[1];
        // opened once his card is in, as from his chat's header, which shows his name
        assertTrue(Device.waitFor(() -> (chat[0] = home.getContactsStateManager().getContactByJIDOrPublicToken(bob.jid)) != null
                && chat[0].getPublictoken() != null && "Walker".equals(chat[0].getLastName())));

        Activity info = Device.launch(new Intent(home, ChatInfoActivity.class).putExtra("CONTACT_ID", chat[0].getId()));
        assertEquals("Chat settings", ((AppCompatActivity) info).getSupportActionBar().getTitle().toString());
        TextView name = info.findViewById(R.id.single_user_name);
        // The name is shown as the first name plus the last name's initial, so the card must be
        // loaded.
        assertTrue(Device.waitFor(() -> name.isShown() && "Bob W.".equals(name.getText().toString())));
        // A one-to-one chat hides every group-only row but keeps the media row.
        assertFalse(info.findViewById(R.id.groupinfo_name_container).isShown());
        assertFalse(info.findViewById(R.id.groupinfo_color_container).isShown());
        assertFalse(info.findViewById(R.id.groupinfo_leave_group_container).isShown());
        assertTrue(info.findViewById(R.id.chatinfo_media_container).isShown());

        info.findViewById(R.id.chatinfo_notification_container).performClick();
        assertFalse(((Switch) info.findViewById(R.id.chatinfo_notification_switch)).isChecked());
        // Muting must also be saved on the server: the polled private data under the "settings"
        // element and "proximity:settings" namespace must hold this chat's key set to false in
        // JSON form.
        String key = PreferenceUtils.getChatNotificationPreferenceKey(chat[0]);
        assertTrue(Device.waitFor(() -> {
            String settings = standIns.chat.privateData(ann, "settings", "proximity:settings");
            return settings != null && settings.contains("\"" + key + "\":false");
        }));
        bob.close();
    }

    @Test
    public void aGroupMutedBeforeTheUpgradeStaysMutedAfterIt() {
        ContactSQL sql = new ContactSQL(Device.app());
        SQLiteDatabase db = sql.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(ContactSQL.COLUMN_NAME_CONTACT_JID, "walkers@conference.xmpp.example");
        row.put(ContactSQL.COLUMN_NAME_TYPE, ContactObj.TYPE_GROUP);
        // insert returns the new row's id, which is what the pre-upgrade preference key is built
        // from.
        long id = db.insert(ContactSQL.TABLE_NAME, null, row);
        PreferenceUtils.setBooleanPreference(Device.app(), "groupchatnotificationenabled-" + id, false);

        // The upgrade runs on the same database that holds the row and after the row-keyed mute
        // was stored.
        sql.upgradeToVersion69(db);

        // This ContactObj carries only the type and JID, not the row id, so the assertion passes
        // only if the mute can be found through those after the upgrade.
        ContactObj group = new ContactObj();
        group.type = ContactObj.TYPE_GROUP;
        group.stripResourceAndSetJID("walkers@conference.xmpp.example");
        assertFalse(PreferenceUtils.getChatNotificationEnabled(Device.app(), group));
    }
}
