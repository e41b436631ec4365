/*
 * Drives the team and channel screens end to end under Robolectric and checks what reaches the
 * chat server or a connected peer. Each step clicks a view or menu item, reads the intent the
 * screen started through shadowOf, and launches it with Device.launch. The launched screen's
 * result code and intent go back to its starter through receiveResult, so screens waiting for
 * results advance in the order the app expects. The first test creates a team and its channels
 * from the user's side. The second has a peer announce a team through raw IQ packets, then
 * previews, joins, recolours, thins and leaves it. channelRow and iq are helpers used by both.
 */
package com.zalleria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.XPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Teams ("super groups") and channels ("subgroups"). */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest extends DeviceTest {

    @Test
    public void aTeamCreatedFromMyGroupsReachesTheServerAndOpensItsDrawer() throws Exception {
        // signIn returns the username used for the online check. The test waits for it so the
        // app's connection is up before any team request is sent.
        String ann = Device.signIn(standIns, "1.5550100011", "Ann");
        Activity home = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(ann)));

        // The menu click only records a started intent; Device.launch is what actually creates the
        // My Groups screen.
        shadowOf(home).clickMenuItem(R.id.action_my_groups);
        Activity myGroups = Device.launch(shadowOf(home).getNextStartedActivity());
        // The test polls instead of looking once, since the create-team icon appears only after
        // the screen loads; the predicate also requires the view to be clickable.
        View createTeam = Device.waitForView(myGroups, v -> v.findViewById(R.id.create_team_icon) != null && v.isClickable());
        assertNotNull(createTeam);
        createTeam.performClick();

        // getNextStartedActivityForResult takes the oldest pending request, so successive calls
        // return requests in start order: first the explainer, later the create screen.
        Intent explainerIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        Activity explainer = Device.launch(explainerIntent);
        explainer.findViewById(R.id.te_got_it_button).performClick();
        // Handing the explainer's result back to My Groups makes it start the create screen read
        // on the next line.
        shadowOf(myGroups).receiveResult(explainerIntent, shadowOf(explainer).getResultCode(), shadowOf(explainer).getResultIntent());

        Intent createIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        Activity create = Device.launch(createIntent);
        ((EditText) create.findViewById(R.id.team_name)).setText("Hikers");
        shadowOf(create).clickMenuItem(R.id.action_continue);
        Intent pickerIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity picker = Device.launch(pickerIntent);
        shadowOf(picker).clickMenuItem(R.id.action_continue);
        // Results are returned innermost first: the picker's result goes to the create screen,
        // then the create screen's result to My Groups, matching who started whom. Continuing in
        // the picker without choosing anyone still yields a result.
        shadowOf(create).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(myGroups).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        // teamMembers gives null until the server knows the team, so a non-null value shows the
        // creation reached it.
        assertTrue(Device.waitFor(() -> standIns.chat.teamMembers("Hikers") != null));
        // A General channel row in the drawer shows that the new team's drawer opened with that
        // channel.
        assertNotNull(Device.waitForView(myGroups, v -> channelRow(v, "General")));

        // The drawer's "create a new subgroup" row: a name, then the members (skipped).
        myGroups.findViewById(R.id.create_new_subgroup).performClick();
        Intent channelIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        Activity createChannel = Device.launch(channelIntent);
        ((EditText) createChannel.findViewById(R.id.channel_name)).setText("Trips");
        shadowOf(createChannel).clickMenuItem(R.id.action_continue);
        shadowOf(myGroups).receiveResult(channelIntent, shadowOf(createChannel).getResultCode(), shadowOf(createChannel).getResultIntent());
        // Channel creation takes two requests from My Groups: the name screen's result makes My
        // Groups start the members picker read here.
        Intent membersIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        Activity members = Device.launch(membersIntent);
        shadowOf(members).clickMenuItem(R.id.action_continue);
        shadowOf(myGroups).receiveResult(membersIntent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Trips") != null));
        // With no one picked, the channel's membership must equal the whole team's.
        assertEquals(standIns.chat.teamMembers("Hikers"), standIns.chat.roomMembers("Trips"));

        // A second channel of that name is refused, and the user is told.
        myGroups.findViewById(R.id.create_new_subgroup).performClick();
        channelIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        createChannel = Device.launch(channelIntent);
        ((EditText) createChannel.findViewById(R.id.channel_name)).setText("trips");
        shadowOf(createChannel).clickMenuItem(R.id.action_continue);
        shadowOf(myGroups).receiveResult(channelIntent, shadowOf(createChannel).getResultCode(), shadowOf(createChannel).getResultIntent());
        membersIntent = shadowOf(myGroups).getNextStartedActivityForResult().intent;
        members = Device.launch(membersIntent);
        shadowOf(members).clickMenuItem(R.id.action_continue);
        shadowOf(myGroups).receiveResult(membersIntent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // The test polls the newest dialog, not one captured earlier, because the refusal appears
        // only after the server answers. android.R.id.message is the message view of a standard
        // alert.
        assertTrue(Device.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("already exists");
        }));
    }

    @Test
    public void aPeersTeamArrivesFromPubsubAndIsPreviewedJoinedRecolouredThinnedAndLeft() throws Exception {
        Peer bob = Peer.connect(standIns, "1.5550100013");
        String ann = Device.signIn(standIns, "1.5550100014", "Ann");
        Activity home = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(ann)));
        String domain = standIns.chat.getDomain();
        // A random local part gives each run its own team address on the server's conference
        // domain.
        String team = UUID.randomUUID() + "@conference." + domain;
        // Both IQs go out from the peer as raw XML. The first announces the team with a name and
        // colour and invites the user's full jid. The second adds a public channel to that team.
        bob.send(iq("set", "<query xmlns='proximity:networks'><network>" + team + "</network><name>Climbers</name>"
                + "<color>#0A82EC</color><invites><invite to='" + ann + "@" + domain + "'/></invites></query>"));
        bob.send(iq("set", "<query xmlns='proximity:channels'><network>" + team + "</network><channel type='public'>Peaks</channel></query>"));
        // Waiting for the room on the server ensures both IQs were handled before the UI is
        // opened.
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Peaks") != null));

        shadowOf(home).clickMenuItem(R.id.action_my_groups);
        Activity myGroups = Device.launch(shadowOf(home).getNextStartedActivity());
        View climbers = Device.waitForView(myGroups, v -> v instanceof TextView && "Climbers".contentEquals(((TextView) v).getText()));
        assertNotNull(climbers);
        // The matched view is only the label. The loop climbs its parents until one has a click
        // listener, so the click reaches the row's handler.
        while (!climbers.hasOnClickListeners()) {
            climbers = (View) climbers.getParent();
        }
        climbers.performClick();

        // A tap on a channel not joined shows its history as a preview.
        View peaks = Device.waitForView(myGroups, v -> channelRow(v, "Peaks"));
        assertNotNull(peaks);

        // The member count lists the team's members.
        myGroups.findViewById(R.id.group_header_members_count).performClick();
        Activity memberList = Device.launch(shadowOf(myGroups).getNextStartedActivity());
        // Member rows are matched by their SimpleContactObj tag, whose jid must be the peer's.
        assertNotNull(Device.waitForView(memberList, v -> v.getTag() instanceof SimpleContactObj && bob.jid.equals(((SimpleContactObj) v.getTag()).getJid())));
        peaks.performClick();
        assertTrue(Device.waitFor(() -> shadowOf(myGroups).peekNextStartedActivity() != null));
        Intent preview = shadowOf(myGroups).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), preview.getComponent().getClassName());
        // Tapping the unjoined channel starts ChatViewActivity, and the CONTACT_ID extra must
        // carry the id of the row's ContactObj tag.
        assertEquals(((ContactObj) peaks.getTag()).getId(), preview.getIntExtra("CONTACT_ID", 0));

        // The row's right button joins the channel. Afterwards the user's full jid must appear in
        // the room on the server, and the same chat screen is started again.
        peaks.findViewById(R.id.user_right_button).performClick();
        assertTrue(Device.waitFor(() -> standIns.chat.roomMembers("Peaks").contains(ann + "@" + domain)));
        assertTrue(Device.waitFor(() -> shadowOf(myGroups).peekNextStartedActivity() != null));
        assertEquals(preview.getComponent(), shadowOf(myGroups).getNextStartedActivity().getComponent());

        // The team's settings, from the drawer header: a new colour reaches the other members.
        myGroups.findViewById(R.id.group_header_settings).performClick();
        Activity info = Device.launch(shadowOf(myGroups).getNextStartedActivity());
        info.findViewById(R.id.groupinfo_color_container).performClick();
        Intent colorIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity chooser = Device.launch(colorIntent);
        // the team's colour is marked as the chosen one
        assertEquals(2, ((ViewGroup) Device.findView(chooser, v -> "#0A82EC".equals(v.getTag())).getParent()).getChildCount());
        Device.findView(chooser, v -> "#833706".equals(v.getTag())).performClick();
        shadowOf(info).receiveResult(colorIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // bob.await inspects what the peer receives, so the new colour must be pushed to other
        // members and not only stored.
        assertNotNull(bob.await(p -> p.toXML().toString().contains("<color>#833706</color>")));

        // Removing a member, then leaving, from the same screen.
        Device.waitForView(info, v -> v.getId() == R.id.removeGroupUserClick1).performClick();
        Intent kickIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity kick = Device.launch(kickIntent);
        Device.waitForView(kick, v -> v.getTag() instanceof SimpleContactObj && bob.jid.equals(((SimpleContactObj) v.getTag()).getJid())).performClick();
        shadowOf(kick).clickMenuItem(R.id.action_continue);
        shadowOf(info).receiveResult(kickIntent, shadowOf(kick).getResultCode(), shadowOf(kick).getResultIntent());
        assertNotNull(bob.await(p -> p.toXML().toString().contains("user-kick")));
        info.findViewById(R.id.groupinfo_leave_group_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the peer is kicked and the user leaves, the team's member list on the server must
        // be empty.
        assertTrue(Device.waitFor(() -> standIns.chat.teamMembers("Climbers").isEmpty()));
        bob.close();
    }

    /**
     * A view counts as a channel row only if its tag is a ContactObj whose subject equals the name
     * exactly; any other tag, or none, gives false.
     */
    static boolean channelRow(View view, String name) {
        return view.getTag() instanceof ContactObj && name.equals(((ContactObj) view.getTag()).getSubject());
    }

    /**
     * Builds an iq stanza with the given type, a fresh random id on each call, and the query XML
     * set as its raw body.
     */
    static XPacket iq(String type, String query) {
        XPacket iq = new XPacket("iq");
        iq.addAttr("type", type);
        iq.addAttr("id", UUID.randomUUID().toString());
        iq.setBody(query);
        return iq;
    }
}
