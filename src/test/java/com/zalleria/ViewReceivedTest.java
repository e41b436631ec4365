package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.VideoActivity;
import com.zalleria.ui.utils.BaseProximityInterface;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import standins.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: viewing what a peer sent: a picture opens in the gallery and is shared from the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewReceivedTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        ChatScreen.freshProcess();
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void aReceivedPictureOpensInTheGalleryAndIsSharedAsTheStoredFile() throws Exception {
        String me = Device.signIn(standIns, "1.5550108001", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550108002")) {
            String url = "http://127.0.0.1:" + StandIns.S3_PORT + "/videos.media.example/" + peer.publicToken + "/" + UUID.randomUUID();
            byte[] picture = jpeg(1280, 960);
            HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Authorization", "AWS " + standins.chat.UploadCredentials.ACCESS_KEY_ID + ":peer");
            try (OutputStream out = put.getOutputStream()) {
                out.write(picture);
            }
            assertEquals(200, put.getResponseCode());
            Message message = new Message();
            message.setAttr("id", UUID.randomUUID().toString());
            message.setAttr("to", me + "@" + standIns.chat.getDomain());
            message.setAttr("type", "chat");
            message.setBody("\ud83d\udcf7 image");
            String thumb = Base64.getEncoder().encodeToString(jpeg(64, 48));
            message.addExtension(new PacketExtension() {
                public String getElementName() {
                    return "imagedata";
                }

                public String getNamespace() {
                    return null;
                }

                public CharSequence toXML() {
                    return "<publictoken xmlns='proximity:publictoken'>" + peer.publicToken + "</publictoken>"
                            + "<imagedata fullimageurl='" + url + "'>" + thumb + "</imagedata>";
                }
            });
            peer.send(message);

            BaseProximityInterface home = (BaseProximityInterface) main;
            assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            ContactObj bob = home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
            Activity chat = Device.launch(new Intent(Device.app(), ChatViewActivity.class).putExtra("CONTACT_ID", bob.getId()));
            View[] image = new View[1];
            assertTrue(Device.waitFor(() -> (image[0] = find(chat.getWindow().getDecorView(), R.id.message_img_container)) != null));
            image[0].performClick();

            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(ImageGalleryActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(url, opened.getStringExtra("startingurl"));
            Activity gallery = Device.launch(opened);
            ViewPager pager = gallery.findViewById(R.id.imageGalleryPager);

            image[0].performLongClick();
            ((ChatViewActivity) chat).getActionMode().getMenu().performIdentifierAction(R.id.action_share_image, 0);
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
            Intent shared = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
            assertArrayEquals(picture, Files.readAllBytes(new File(stream.getPath()).toPath()));
            assertEquals(1, pager.getAdapter().getCount());
        }
    }

    @Test
    public void aReceivedVideoIsFetchedFromStorageAndPlays() throws Exception {
        String me = Device.signIn(standIns, "1.5550108003", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550108004")) {
            String key = peer.publicToken.split("@")[0] + "/" + UUID.randomUUID() + ".mp4";
            byte[] clip = "not really a clip".getBytes();
            put(key, clip);
            String thumb = Base64.getEncoder().encodeToString(jpeg(64, 48));
            Activity chat = receive(main, me, peer, "\ud83c\udfa5 video", "<imagedata>" + thumb + "</imagedata>"
                    + "<videourl duration='00:03'>/videos.media.example/" + key + "</videourl>");
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            View[] play = new View[1];
            assertTrue(Device.waitFor(() -> (play[0] = find(chat.getWindow().getDecorView(), R.id.message_img_container)) != null));
            play[0].performClick();
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));

            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), opened.getComponent().getClassName());
            Activity video = Device.launch(opened);
            File file = new File(opened.getStringExtra("video_path"));
            assertTrue(Device.waitFor(() -> {
                Device.runStartedServices(TransferService.class);
                return video.findViewById(R.id.video_view).getVisibility() == View.VISIBLE;
            }));
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
        }
    }

    /** Stores an object on the S3 stand-in as the peer's upload does. */
    private static void put(String key, byte[] data) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIns.S3_PORT + "/videos.media.example/" + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "AWS " + standins.chat.UploadCredentials.ACCESS_KEY_ID + ":peer");
        try (OutputStream out = put.getOutputStream()) {
            out.write(data);
        }
        assertEquals(200, put.getResponseCode());
    }

    /** The peer sends a chat message with the extensions; returns the chat with the peer, opened. */
    private static Activity receive(Activity main, String me, Peer peer, String body, String extensions) throws Exception {
        Message message = new Message();
        message.setAttr("id", UUID.randomUUID().toString());
        message.setAttr("to", me + peer.jid.substring(peer.jid.indexOf('@')));
        message.setAttr("type", "chat");
        message.setBody(body);
        message.addExtension(new PacketExtension() {
            public String getElementName() {
                return "imagedata";
            }

            public String getNamespace() {
                return null;
            }

            public CharSequence toXML() {
                return "<publictoken xmlns='proximity:publictoken'>" + peer.publicToken + "</publictoken>" + extensions;
            }
        });
        peer.send(message);
        BaseProximityInterface home = (BaseProximityInterface) main;
        assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
        ContactObj bob = home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
        return Device.launch(new Intent(Device.app(), ChatViewActivity.class).putExtra("CONTACT_ID", bob.getId()));
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The first shown view with the id. */
    static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
