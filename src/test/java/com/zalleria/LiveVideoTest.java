package com.zalleria;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.ChatViewActivity;

import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A live broadcast from a chat goes up to S3, the peer sees it live, then ended; the peer's
 * broadcast plays in the chat, which tells the peer it is watched and shows when it ended.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest extends DeviceTest {

    private Peer peer;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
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

    @Test
    public void aBroadcastFromThePeerPlaysWhenTappedAndTheChatShowsItEnded() throws Exception {
        String me = Device.signIn(standIns, "1.5550100026", "Ann");
        peer = Peer.connect(standIns, "1.5550100027");
        ChatViewActivity chat = MagicWordsTest.openChatWithPeer(standIns, peer, me);
        String to = me + "@" + standIns.chat.getDomain();

        // the peer broadcasts: a first segment and the live playlist on S3, the live message, its live status
        String id = java.util.UUID.randomUUID().toString();
        String bucket = chat.getString(R.string.aws_bucket);
        String prefix = peer.publicToken.split("@")[0] + "/" + id;
        Peer.upload(bucket + "/" + prefix + "/index0.ts", "segment".getBytes(StandardCharsets.UTF_8));
        String playlist = "#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nindex0.ts\n";
        Peer.upload(bucket + "/" + prefix + "/all.m3u8", playlist.getBytes(StandardCharsets.UTF_8));
        String url = chat.getString(R.string.s3_endpoint) + "/" + bucket + "/" + prefix + "/all.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.app(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the device's disk, which sizes the player's cache
        org.robolectric.shadows.ShadowStatFs.registerStats(Device.app().getCacheDir(), 100000, 50000, 50000);
        MediaPlayer[] played = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        String thumb = java.util.Base64.getEncoder().encodeToString(ViewReceivedTest.jpeg(64, 48));
        peer.send(peerMessage(to, id, "<body>\ud83d\ude1c live video</body><imagedata>" + thumb + "</imagedata><videourl>/" + bucket + "/" + prefix
                + "/all.m3u8</videourl>"));
        View[] badge = new View[1];
        assertTrue(Device.waitFor(() -> {
            sendLive(to, id, true);
            return (badge[0] = Device.findView(chat, v -> v.getId() == R.id.exploding_counter_right
                    && chat.getString(R.string.live_word).equals(((TextView) v).getText().toString()))) != null;
        }));

        // tapped, the row plays in the stream view and the peer is told Ann is watching
        View look = Device.findView(chat, v -> v.getId() == R.id.video_look_play);
        look.performClick();
        assertTrue(Device.waitFor(() -> {
            sendLive(to, id, true);
            return played[0] != null && played[0].isPlaying() && chat.findViewById(R.id.video_preview).getVisibility() == View.GONE;
        }));
        peerGets(x -> x.contains("<watching>true</watching>") && x.contains(id));
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.camera_live).getVisibility() == View.VISIBLE));

        // the broadcast stops: the playlist is closed, the peer says it is no longer live, and the chat shows it ended
        Peer.upload(bucket + "/" + prefix + "/all.m3u8", (playlist + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        sendLive(to, id, false);
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.camera_live).getVisibility() == View.GONE
                && Device.findView(chat, v -> v.getId() == R.id.exploding_counter_right) == null));

        // in a later run of the app the chat's history comes from the database: played to its end, the
        // broadcast tells the peer it was watched
        ChatScreen.freshProcess();
        Intent reopen = new Intent(Device.app(), ChatViewActivity.class);
        reopen.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", peer.jid);
        ChatViewActivity later = (ChatViewActivity) Device.launch(reopen);
        played[0] = null;
        View[] again = new View[1];
        assertTrue(Device.waitFor(() -> (again[0] = Device.findView(later, v -> v.getId() == R.id.video_look_play)) != null));
        again[0].performClick();
        assertTrue(Device.waitFor(() -> played[0] != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        peerGets(x -> x.contains("<watched>"));
    }

    /** The broadcaster's live status, as it sends it while the broadcast goes on and once it stops. */
    private void sendLive(String to, String id, boolean live) {
        try {
            peer.send(peerMessage(to, java.util.UUID.randomUUID().toString(), "<xmppid>" + id + "</xmppid><live>" + live + "</live>"
                    + "<active xmlns='http://jabber.org/protocol/chatstates'/>"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Packet peerMessage(String to, String id, String content) {
        return new Packet() {
            public CharSequence toXML() {
                return "<message id='" + id + "' type='chat' to='" + to + "'><publictoken xmlns='proximity:publictoken'>"
                        + peer.publicToken + "</publictoken>" + content + "</message>";
            }
        };
    }
}
