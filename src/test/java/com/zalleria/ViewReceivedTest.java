/*
 * Checks that media a peer sends arrive in a chat and open the right screen. A picture opens in
 * the gallery and is shared as the stored bytes. A video is downloaded and started in the player.
 * A location opens on the map, and a contact card opens that contact's profile. Each test signs
 * in, waits until the user is online, and connects a Peer. It then calls receive, which sends one
 * chat message whose XML extensions carry the payload and opens the chat with that peer. Clicks on
 * message views record started intents, which the test reads, checks and launches itself. Media
 * bytes are put on the storage server beforehand with Peer.upload.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.LocationViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.activities.VideoActivity;
import com.zalleria.ui.utils.BaseProximityInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import standins.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing what a peer sent: a picture opens in the gallery and is shared from the chat, a video
 * is fetched and plays, a location opens on the map, a contact card opens that contact's profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewReceivedTest extends DeviceTest {

    @Before
    public void setUp() throws Exception {
        ChatScreen.freshProcess();
    }

    @Test
    public void aReceivedPictureOpensInTheGalleryAndIsSharedAsTheStoredFile() throws Exception {
        String me = Device.signIn(standIns, "1.5550108001", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550108002")) {
            // The storage key starts with the peer's public token and ends in a random id, so runs
            // never share an object.
            String key = peer.publicToken + "/" + UUID.randomUUID();
            // The URL points at the local storage port with the bucket as the first path segment.
            // The same bucket and key are uploaded just below, so the gallery can fetch the full
            // picture.
            String url = "http://127.0.0.1:" + StandIns.S3_PORT + "/videos.media.example/" + key;
            // Two sizes are used: the 1280 by 960 JPEG is the full picture, and the 64 by 48 one
            // goes inline as the base64 thumbnail.
            byte[] picture = jpeg(1280, 960);
            Peer.upload("videos.media.example/" + key, picture);
            String thumb = Base64.getEncoder().encodeToString(jpeg(64, 48));
            Activity chat = receive(main, me, peer, "\ud83d\udcf7 image", "<imagedata fullimageurl='" + url + "'>" + thumb + "</imagedata>");
            View[] image = new View[1];
            // The one-element array lets the lambda keep the view it found. find skips hidden
            // views, so this waits until the image container is actually shown.
            assertTrue(Device.waitFor(() -> (image[0] = find(chat.getWindow().getDecorView(), R.id.message_img_container)) != null));
            image[0].performClick();

            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(ImageGalleryActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(url, opened.getStringExtra("startingurl"));
            Activity gallery = Device.launch(opened);
            ViewPager pager = gallery.findViewById(R.id.imageGalleryPager);

            // The long click starts the chat's action mode, and the share item is then run
            // directly through that mode's menu.
            image[0].performLongClick();
            ((ChatViewActivity) chat).getActionMode().getMenu().performIdentifierAction(R.id.action_share_image, 0);
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
            // The started intent wraps the real send intent in EXTRA_INTENT, as an Android chooser
            // does, so it is unwrapped first.
            Intent shared = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared file must hold exactly the uploaded full-size bytes, not the thumbnail.
            assertArrayEquals(picture, Files.readAllBytes(new File(stream.getPath()).toPath()));
            // Even after sharing, the gallery must hold one page, for the one picture in the chat.
            assertEquals(1, pager.getAdapter().getCount());
        }
    }

    @Test
    public void aReceivedVideoIsFetchedFromStorageAndPlays() throws Exception {
        String me = Device.signIn(standIns, "1.5550108003", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550108004")) {
            // Here the key uses only the part of the public token before @, and it ends in .mp4.
            String key = peer.publicToken.split("@")[0] + "/" + UUID.randomUUID() + ".mp4";
            // These bytes are only compared after the download; ShadowMediaPlayer supplies what
            // the player reads about the clip.
            byte[] clip = "not really a clip".getBytes();
            Peer.upload("videos.media.example/" + key, clip);
            String thumb = Base64.getEncoder().encodeToString(jpeg(64, 48));
            // The message carries a thumbnail, plus the object path on the storage host with a
            // duration.
            Activity chat = receive(main, me, peer, "\ud83c\udfa5 video", "<imagedata>" + thumb + "</imagedata>"
                    + "<videourl duration='00:03'>/videos.media.example/" + key + "</videourl>");
            // Storage permissions are granted before the click that starts the download and save.
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            View[] play = new View[1];
            assertTrue(Device.waitFor(() -> (play[0] = find(chat.getWindow().getDecorView(), R.id.message_img_container)) != null));
            play[0].performClick();
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));

            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), opened.getComponent().getClassName());
            // the device's player reads the clip a minute long
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(opened.getStringExtra("video_path")), new ShadowMediaPlayer.MediaInfo(60000, 0));
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Each MediaPlayer shadow is collected as it is created, so the state of the first
            // player the video screen makes can be checked.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            Activity video = Device.launch(opened);
            File file = new File(opened.getStringExtra("video_path"));
            // Each poll drives the started TransferService by hand, which moves the download
            // forward; the preview hides once the video is ready.
            assertTrue(Device.waitFor(() -> {
                Device.runStartedServices(TransferService.class);
                return video.findViewById(R.id.video_preview).getVisibility() == View.GONE;
            }));
            // The file named by video_path must equal the uploaded bytes.
            assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
            assertEquals(View.VISIBLE, video.findViewById(R.id.video_view).getVisibility());
            // players.get(0) is the first player created, and it must be in the STARTED state.
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        }
    }

    @Test
    public void aReceivedLocationOpensOnTheMapAtThePlace() throws Exception {
        String me = Device.signIn(standIns, "1.5550108005", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550108006")) {
            String thumb = Base64.getEncoder().encodeToString(jpeg(64, 48));
            Activity chat = receive(main, me, peer, "\ud83d\udccd location", "<locationdata><latitude>37.7955</latitude>"
                    + "<longitude>-122.3936</longitude><locationthumbdata>" + thumb + "</locationthumbdata>"
                    + "<name>Ferry Building Marketplace</name><address>1 Ferry Building</address><foursquareID>sf-ferry-building</foursquareID>"
                    + "<foursquareIconPrefix>http://127.0.0.1:" + StandIns.FOURSQUARE_PORT + "/img/categories_v2/shops/food_grocery_</foursquareIconPrefix></locationdata>");
            View[] place = new View[1];
            assertTrue(Device.waitFor(() -> (place[0] = find(chat.getWindow().getDecorView(), R.id.message_img_container)) != null));
            // The bottom info line shows the address, not the place's name.
            assertEquals("1 Ferry Building", ((TextView) find(chat.getWindow().getDecorView(), R.id.magic_words_info_bottom)).getText().toString());
            place[0].performClick();
            // Tapping the place asks for a permission first; granting it lets the map screen
            // start.
            Device.answerPermissionRequest(chat, true);
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));

            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(LocationViewActivity.class.getName(), opened.getComponent().getClassName());
            FragmentActivity location = (FragmentActivity) Device.launch(opened);
            TextView name = (TextView) Device.waitForView(location, v -> v.getId() == R.id.location_marker_name);
            assertEquals("Ferry Building Marketplace", name.getText().toString());
            SupportMapFragment fragment = (SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.location_view_map_fragment);
            GoogleMap[] map = new GoogleMap[1];
            // getMapAsync hands the map to a callback, so the array captures it and the test waits
            // for it.
            fragment.getMapAsync(m -> map[0] = m);
            assertTrue(Device.waitFor(() -> map[0] != null));
            // The camera must be centred on the sent coordinates, to within 1e-9 degrees.
            assertEquals(37.7955, map[0].getCameraPosition().target.latitude, 1e-9);
            assertEquals(-122.3936, map[0].getCameraPosition().target.longitude, 1e-9);
            // the pin stands on the place, where the map is centred
            View mapView = fragment.getView();
            View pin = Device.findView(location, v -> v instanceof ImageView && v.getParent() == mapView);
            // The pin's horizontal middle must equal half the map width, and its bottom half the
            // height, each to within 1 pixel, so its tip marks the centre. For example, a 480 by
            // 800 map needs a middle of 240 and a bottom of 400.
            assertEquals(mapView.getWidth() / 2f, (pin.getLeft() + pin.getRight()) / 2f, 1f);
            assertEquals(mapView.getHeight() / 2f, pin.getBottom(), 1f);

            // reopened after the location permission was taken back, as a restored screen is: the
            // place still shows, without my own location
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            Activity reopened = Device.launch(opened);
            TextView shown = (TextView) Device.waitForView(reopened, v -> v.getId() == R.id.location_marker_name);
            assertEquals("Ferry Building Marketplace", shown.getText().toString());
        }
    }

    @Test
    public void aReceivedContactCardOpensThatContactsProfile() throws Exception {
        String me = Device.signIn(standIns, "1.5550108007", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        // carol[0] becomes the local part of the contact's jid, and carol[1] is sent as its
        // PUBLICTOKEN in the vCard.
        String[] carol = standIns.chat.registerAccount("1.5550108009", "carol");
        // The name is set on the server side so the profile can show it.
        standIns.chat.setName(carol[0], "Carol Kim");
        try (Peer peer = Peer.connect(standIns, "1.5550108008")) {
            String carolJid = carol[0] + "@" + standIns.chat.getDomain();
            Activity chat = receive(main, me, peer, "\ud83d\udc64 contact", "<contactdata><jid>" + carolJid + "</jid>"
                    + "<vCard xmlns='vcard-temp'><FN>Carol Kim</FN><N><GIVEN>Carol</GIVEN><FAMILY>Kim</FAMILY></N>"
                    + "<JABBERID>" + carolJid + "</JABBERID><PUBLICTOKEN>" + carol[1] + "</PUBLICTOKEN></vCard></contactdata>");
            // The card shows as a message body that starts with the contact's given name.
            View card = Device.waitForView(chat, v -> v.getId() == R.id.message_body && ((TextView) v).getText().toString().startsWith("Carol"));
            card.performClick();
            assertTrue(Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));

            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
            // The profile must open for the contact in the card, not for the sender.
            assertEquals(carolJid, opened.getStringExtra("contactJID"));
            Activity profile = Device.launch(opened);
            assertFalse(profile.isFinishing());
            TextView name = (TextView) Device.waitForView(profile, v -> v.getId() == R.id.profile_nick_points);
            // The test polls the name, since the profile fills it in after loading.
            assertTrue(Device.waitFor(() -> name.getText().toString().contains("Carol")));
        }
    }

    /** The peer sends a chat message with the extensions; returns the chat with the peer, opened. */
    private static Activity receive(Activity main, String me, Peer peer, String body, String extensions) throws Exception {
        // The recipient is the user's name joined to the part of the peer's jid from @ onward, so
        // both share the peer's domain. For example, "me" and peer "p@host" give "me@host".
        peer.sendChatXml(me + peer.jid.substring(peer.jid.indexOf('@')), "<body>" + body + "</body>" + extensions);
        BaseProximityInterface home = (BaseProximityInterface) main;
        // The peer's contact exists only once the message is processed. It is looked up by jid or
        // public token, and its id opens the chat.
        assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
        ContactObj bob = home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
        // Launching ChatViewActivity with CONTACT_ID opens that conversation directly instead of
        // through the home screen's list.
        return Device.launch(new Intent(Device.app(), ChatViewActivity.class).putExtra("CONTACT_ID", bob.getId()));
    }

    /**
     * Encodes a black image of the given size as JPEG with ImageIO; the size is the only thing
     * that varies between callers.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The first shown view with the id. */
    static View find(View view, int id) {
        // A hidden view hides its whole subtree, so any view returned has only visible ancestors.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // Children are searched in order, depth first, and the loop condition stops at once for a
        // view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
