package com.zalleria;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.ContactSQL;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatInfoActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.MediaGridActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.PreferenceUtils;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the info screen of a group chat, and the mute setting it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Bob makes a group "Walkers" and invites the app's user. */
    static String groupOfPeer(StandIns standIns, Peer bob, String ann) throws Exception {
        String room = UUID.randomUUID() + "@conference." + standIns.chat.getDomain();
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
        assertTrue(Device.waitFor(() -> (group[0] = home.getContactsStateManager().getContactByJIDOrPublicToken(room)) != null
                && "Walkers".equals(group[0].getSubject())));

        // The chat header opens the info screen with the chat's id.
        Intent infoIntent = new Intent(home, ChatInfoActivity.class).putExtra("CONTACT_ID", group[0].getId());
        Activity info = Device.launch(infoIntent);

        info.findViewById(R.id.groupinfo_name_container).performClick();
        Intent editIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity edit = Device.launch(editIntent);
        ((EditText) edit.findViewById(R.id.value)).setText("Ramblers");
        shadowOf(edit).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Ramblers") != null));
        Packet renamed = bob.await(p -> p.toXML().toString().contains("<subject>Ramblers</subject>"));
        assertNotNull(renamed);

        Switch notifications = (Switch) info.findViewById(R.id.chatinfo_notification_switch);
        assertTrue(notifications.isChecked());
        info.findViewById(R.id.chatinfo_notification_container).performClick();
        assertFalse(PreferenceUtils.getChatNotificationEnabled(info, home.getContactsStateManager().reload(group[0])));

        info.findViewById(R.id.chatinfo_media_container).performClick();
        Intent media = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaGridActivity.class.getName(), media.getComponent().getClassName());
        assertFalse(Device.launch(media).isFinishing());

        // Remove a member: the picker lists the group's members.
        Device.waitForView(info, v -> v.getId() == R.id.removeGroupUserClick1).performClick();
        Intent kickIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity kick = Device.launch(kickIntent);
        Device.waitForView(kick, v -> v.getTag() instanceof SimpleContactObj && bob.jid.equals(((SimpleContactObj) v.getTag()).getJid())).performClick();
        shadowOf(kick).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(kickIntent, shadowOf(kick).getResultCode(), shadowOf(kick).getResultIntent());
        assertTrue(Device.waitFor(() -> !standIns.chat.roomMembers("Ramblers").contains(bob.jid)));
        assertNotNull(bob.await(p -> p.toXML().toString().contains("307")));

        info.findViewById(R.id.groupinfo_leave_group_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Ramblers").isEmpty()));
        bob.close();
    }

    @Test
    public void aGroupMutedBeforeTheUpgradeStaysMutedAfterIt() {
        ContactSQL sql = new ContactSQL(Device.app());
        SQLiteDatabase db = sql.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(ContactSQL.COLUMN_NAME_CONTACT_JID, "walkers@conference.xmpp.example");
        row.put(ContactSQL.COLUMN_NAME_TYPE, ContactObj.TYPE_GROUP);
        long id = db.insert(ContactSQL.TABLE_NAME, null, row);
        PreferenceUtils.setBooleanPreference(Device.app(), "groupchatnotificationenabled-" + id, false);

        sql.upgradeToVersion69(db);

        ContactObj group = new ContactObj();
        group.type = ContactObj.TYPE_GROUP;
        group.stripResourceAndSetJID("walkers@conference.xmpp.example");
        assertFalse(PreferenceUtils.getChatNotificationEnabled(Device.app(), group));
    }
}
