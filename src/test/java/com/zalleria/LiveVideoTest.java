package com.zalleria;

import android.Manifest;
import android.view.View;

import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.ChatViewActivity;

import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: a live broadcast from a chat goes up to S3, the peer sees it live, then ended. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    private StandIns standIns;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
        standIns.stop();
    }

    private Packet peerGets(Predicate<String> xml) {
        Packet[] got = new Packet[1];
        assertTrue(Device.waitFor(() -> (got[0] = peer.poll(p -> xml.test(p.toXML().toString()))) != null));
        return got[0];
    }

    private static boolean showsLive(ChatViewActivity chat) {
        return chat.findViewById(R.id.camera_live_status_widget).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aBroadcastFromAChatGoesUpToS3AndThePeerSeesItLiveThenEnded() throws Exception {
        String me = Device.signIn(standIns, "1.5550100018", "Ann");
        peer = Peer.connect(standIns, "1.5550100019");
        ChatViewActivity chat = MagicWordsTest.openChatWithPeer(standIns, peer, me);

        chat.findViewById(R.id.chatview_look_button).performClick();
        assertTrue(Device.waitFor(chat::isVideoStreamFragmentVisible));
        View start = chat.findViewById(R.id.camera_start_button_container);
        start.performClick();

        // the live message, with the playlist's path on S3, then its live status
        Packet live = peerGets(xml -> xml.contains("<videourl"));
        String xml = live.toXML().toString();
        String prefix = MyInfo.getMyPublicTokenWithoutServerInfo() + "/" + live.getPacketID();
        assertTrue(xml, xml.contains("/" + chat.getString(R.string.aws_bucket) + "/" + prefix + "/all.m3u8"));
        peerGets(x -> x.contains("<live>true</live>") && x.contains(live.getPacketID()));
        String bucket = chat.getString(R.string.aws_bucket);
        assertNotNull(standIns.s3.get(bucket, prefix + "/index0.ts"));
        assertTrue(Device.waitFor(() -> showsLive(chat)));

        // the peer watches: the broadcast shows its watcher
        peer.send(new Packet() {
            public CharSequence toXML() {
                return "<message id='w1' type='chat' to='" + me + "@" + standIns.chat.getDomain() + "'><publictoken xmlns='proximity:publictoken'>"
                        + peer.publicToken + "</publictoken><xmppid>" + live.getPacketID() + "</xmppid><watching>true</watching></message>";
            }
        });
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.toolbar_watchers).getVisibility() == View.VISIBLE));

        // stop: the peer is told it ended, the playlist is closed, the chat no longer shows it live
        Device.waitFor(() -> start.isClickable());
        start.performClick();
        peerGets(x -> x.contains("<live>false</live>") && x.contains(live.getPacketID()));
        assertTrue(Device.waitFor(() -> standIns.s3.get(bucket, prefix + "/all.m3u8") != null
                && new String(standIns.s3.get(bucket, prefix + "/all.m3u8"), StandardCharsets.UTF_8).endsWith("#EXT-X-ENDLIST\n")));
        assertTrue(Device.waitFor(() -> !showsLive(chat)));
    }
}
