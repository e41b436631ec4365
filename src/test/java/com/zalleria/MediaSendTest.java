/*
 * Drives whole media-sending flows through the app's screens under Robolectric, with a second XMPP
 * account (Peer) that sees what arrives and the standIns servers that hold uploads. Each test
 * signs in and opens a chat with the peer. It walks the picker or camera screens by launching each
 * started activity with launchNext and handing results back with returnResult, then polls the peer
 * until the expected message shows up. Upload tests run started TransferService instances on each
 * poll so S3 transfers progress, and then read the stored object back from standIns.s3. Tests run
 * in name order, and tearDown clears the static window flag that one of them sets.
 */
package com.zalleria;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.utils.BaseProximityInterface;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending media from a chat; each upload lands on the S3 stand-in and the peer gets the message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@org.robolectric.annotation.Config(shadows = {ShadowPostingResultReceiver.class, ShadowNativeMemoryChunk.class,
        ShadowGifImage.class, ShadowGifImage.Frame.class, ShadowVisibleWindowManagerGlobal.class})
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MediaSendTest extends DeviceTest {

    @After
    public void tearDown() {
        // aGifFoundBySearchReachesThePeer sets this static flag to true; since the field is
        // static, it would otherwise carry over into later tests.
        ShadowVisibleWindowManagerGlobal.windowsVisible = false;
    }

    /** The device's media store: one picture in the "Camera" folder. */
    public static class Gallery extends ContentProvider {
        /**
         * Path the query rows report; the test sets it before registering the provider, and as a
         * static it holds for every later query.
         */
        static String picture;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection and selection: every query returns the same single row with
         * the picture's path in DATA and the bucket name Camera, so the gallery shows one folder
         * holding one picture.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME});
            cursor.addRow(new Object[]{picture, "Camera"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aGalleryPictureIsUploadedScaledAndThePeerGetsItsAddress() throws Exception {
        File picture = new File(Device.app().getExternalFilesDir(null), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.picture = picture.getAbsolutePath();
        // Registered under the media authority, the one MediaStore URIs use, so the app's image
        // queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String me = Device.signIn(standIns, "1.5550107001", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        try (Peer peer = Peer.connect(standIns, "1.5550107002")) {
            // The incoming message makes the peer appear as a contact, whose id the chat screen
            // needs in CONTACT_ID.
            peer.sendChat(me + "@" + standIns.chat.getDomain(), "send me a picture");
            BaseProximityInterface home = (BaseProximityInterface) main;
            assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            ContactObj bob = home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
            Activity chat = Device.launch(new Intent(Device.app(), ChatViewActivity.class).putExtra("CONTACT_ID", bob.getId()));

            // The + button opens a popup menu; choose taps its gallery entry, and the screen it
            // starts is then launched by hand.
            chat.findViewById(R.id.chatview_plus_button).performClick();
            choose(R.id.action_open_gallery);
            Activity folders = launchNext(chat);
            GridView folderGrid = folders.findViewById(R.id.gridGallery);
            // Position 0 is the only folder, the Camera bucket that Gallery reports, and it opens
            // the picture grid.
            folderGrid.performItemClick(null, 0, 0);
            Activity pictures = launchNext(folders);
            GridView pictureGrid = pictures.findViewById(R.id.gridGallery);
            pictureGrid.performItemClick(null, 0, 0);
            // Selecting the picture and pressing continue finishes the picture screen; its result
            // is then passed up through the folder screen to the chat.
            shadowOf(pictures).clickMenuItem(R.id.action_continue);
            returnResult(pictures, folders);
            returnResult(folders, chat);

            // One-slot array so the lambda can hand the matched packet out; locals captured by a
            // lambda must be effectively final.
            Packet[] got = new Packet[1];
            assertTrue(Device.waitFor(() -> {
                // Uploads run in TransferService, which Robolectric only starts when asked, so
                // each poll runs it before checking the peer.
                Device.runStartedServices(TransferService.class);
                return (got[0] = peer.poll(p -> p instanceof Message && p.toXML().toString().contains("<imagedata"))) != null;
            }));
            // Captures the object key from the fullimageurl attribute, which must point at the
            // local S3 port; the key is then looked up in the same bucket.
            Matcher url = Pattern.compile("fullimageurl='http://127.0.0.1:" + StandIns.S3_PORT + "/videos.media.example/([^']+)'").matcher(got[0].toXML());
            assertTrue(url.find());
            BufferedImage stored = ImageIO.read(new ByteArrayInputStream(standIns.s3.get("videos.media.example", url.group(1))));
            // The 2400 x 1800 original arrives with a 1280 long side, the chat-image limit
            // MediaRulesTest checks.
            assertEquals(1280, Math.max(stored.getWidth(), stored.getHeight()));
        }
    }

    @Test
    public void aGifFoundBySearchReachesThePeer() throws Exception {
        String me = Device.signIn(standIns, "1.5550107011", "Ann");
        try (Peer peer = Peer.connect(standIns, "1.5550107012")) {
            Activity chat = openChat(me, peer);
            ((android.widget.EditText) chat.findViewById(R.id.edit_text_out)).setText("cat");
            chat.findViewById(R.id.chatview_gif_button).performClick();
            Activity search = launchNext(chat);
            android.support.v7.widget.RecyclerView gifs = search.findViewById(R.id.gif_list);
            // Any direct child of the list is a result cell, so this returns the first one once
            // results load.
            View first = Device.waitForView(search, v -> v.getParent() == gifs);
            // the cell keeps the picture's shape: 480 x 270, its preview 100 x 56
            assertEquals(first.getWidth() * 56 / 100, first.getHeight(), 1);
            first.performClick();
            // Set before the fullscreen screen starts and left on until tearDown clears it.
            ShadowVisibleWindowManagerGlobal.windowsVisible = true;
            Activity fullscreen = launchNext(search);
            // Matches the done view only once its label reads the send string, not merely once it
            // exists.
            View send = Device.waitForView(fullscreen, v -> v.getId() == R.id.actionbar_done && fullscreen.getString(R.string.action_send)
                    .equals(((android.widget.TextView) v.findViewById(R.id.actionbar_done_value)).getText().toString()));
            send.performClick();
            // Results go back in reverse launch order: first fullscreen to search, then search to
            // chat.
            returnResult(fullscreen, search);
            returnResult(search, chat);

            assertTrue(Device.waitFor(() -> peer.poll(p -> p instanceof Message && p.toXML().toString().contains("/media/cat-wave/")
                    && p.toXML().toString().contains("<imagedata")) != null));
        }
    }

    @Test
    public void aPhotoFromTheChatCameraReachesThePeer() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550107042")) {
            // openCamera also stores the chat screen in the chat field, which returnResult below
            // needs.
            Activity camera = openCamera(Device.signIn(standIns, "1.5550107041", "Ann"), peer);
            takePhoto(camera);
            // The send button is looked for by waiting, since it appears only after the photo is
            // taken.
            Device.waitForView(camera, v -> v.getId() == R.id.send_button).performClick();
            returnResult(camera, chat);

            Packet[] got = new Packet[1];
            assertTrue(Device.waitFor(() -> {
                Device.runStartedServices(TransferService.class);
                return (got[0] = peer.poll(p -> p instanceof Message && p.toXML().toString().contains("<imagedata"))) != null;
            }));
            Matcher url = Pattern.compile("fullimageurl='http://127.0.0.1:" + StandIns.S3_PORT + "/videos.media.example/([^']+)'").matcher(got[0].toXML());
            assertTrue(url.find());
            // Only checks that the stored object decodes as an image; the size limit is covered by
            // the gallery test.
            assertTrue(ImageIO.read(new ByteArrayInputStream(standIns.s3.get("videos.media.example", url.group(1)))) != null);
        }
    }

    @Test
    public void aVideoFromTheChatCameraReachesThePeer() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550107052")) {
            Activity camera = openCamera(Device.signIn(standIns, "1.5550107051", "Ann"), peer);
            recordVideo(camera);
            Device.waitForView(camera, v -> v.getId() == R.id.send_button).performClick();
            returnResult(camera, chat);

            Packet[] got = new Packet[1];
            assertTrue(Device.waitFor(() -> {
                Device.runStartedServices(TransferService.class);
                // Video messages are matched by the .mp4 in their XML instead of an imagedata
                // element.
                return (got[0] = peer.poll(p -> p instanceof Message && p.toXML().toString().contains(".mp4"))) != null;
            }));
            // The key runs up to the first single quote, double quote, < or |, so it matches
            // whichever delimiter follows the URL; the assertion message shows the XML if nothing
            // matches.
            Matcher url = Pattern.compile("/videos.media.example/([^'\"<|]+\\.mp4)").matcher(got[0].toXML());
            assertTrue(got[0].toXML().toString(), url.find());
            byte[] video = standIns.s3.get("videos.media.example", url.group(1));
            // MP4 files carry the ftyp box type at bytes 4 to 7, so this checks the uploaded
            // object is an MP4.
            assertTrue(video != null && new String(video, 4, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("ftyp"));
        }
    }

    @Test
    public void aPhotoAndAVideoSavedFromTheCameraLandInTheGallery() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550107072")) {
            Activity camera = openCamera(Device.signIn(standIns, "1.5550107071", "Ann"), peer);
            // Saved media are expected in a folder named after the app inside the public Pictures
            // directory.
            File gallery = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                    camera.getString(R.string.app_name));
            takePhoto(camera);
            Device.waitForView(camera, v -> v.getId() == R.id.preview_save).performClick();
            // The scanner shadow keeps every path scanned during the test, so the count is 1 after
            // the photo and 2 after the video.
            assertTrue(Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1));
            File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
            assertEquals(gallery, saved.getParentFile());
            // The camera keeps the photo it took, the one Send would upload, beside it.
            File[] taken = gallery.listFiles((dir, name) -> name.endsWith(".jpg") && !name.equals(saved.getName()));
            assertEquals(1, taken.length);
            // The gallery copy must decode as an image and be byte-for-byte the taken photo.
            assertTrue(ImageIO.read(saved) != null && Arrays.equals(Files.readAllBytes(taken[0].toPath()), Files.readAllBytes(saved.toPath())));

            // Closing the preview returns to the live camera so a second capture can start.
            Device.waitForView(camera, v -> v.getId() == R.id.preview_close).performClick();
            recordVideo(camera);
            Device.waitForView(camera, v -> v.getId() == R.id.preview_save).performClick();
            assertTrue(Device.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 2));
            // Picks the video out of the two scanned paths by its .mp4 ending.
            File savedVideo = new File(ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p.endsWith(".mp4")).findFirst().get());
            // The path given to the preview player is the recorded file.
            File recorded = new File(shadowOf((android.widget.VideoView) camera.findViewById(R.id.video_preview_view)).getVideoPath());
            assertEquals(gallery, savedVideo.getParentFile());
            byte[] video = Files.readAllBytes(savedVideo.toPath());
            // The saved video must be a separate, non-empty file with the same bytes as the
            // recording.
            assertTrue(!savedVideo.equals(recorded) && video.length > 0 && Arrays.equals(Files.readAllBytes(recorded.toPath()), video));
        }
    }

    @Test
    public void aRefusedImageUploadIsRetriedOnceWithFreshCredentials() throws Exception {
        File picture = new File(Device.app().getCacheDir(), "retry.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String me = Device.signIn(standIns, "1.5550107061", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        // Uploads signed with this key are refused until allow is called for it.
        standIns.s3.revoke(standins.chat.UploadCredentials.ACCESS_KEY_ID);
        boolean[] done = new boolean[1];
        // Only onAllImagesUploadCompleted matters here; it sets done, which the second wait below
        // polls.
        new com.zalleria.tasks.UploadImageTask((BaseProximityInterface) main, Uri.fromFile(picture),
                new com.zalleria.tasks.UploadImageTask.ImageUploadedCallback() {
                    public void onImageUploadStarted(String token, Uri imageUri) {
                    }

                    public void onImageUploadCompleted(String token, Uri imageUri) {
                    }

                    public void onAllImagesUploadCompleted() {
                        done[0] = true;
                    }
                }, AWSImageHelper.COMPRESSOR_CHAT_IMAGE).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // A separate TransferUtility, used only to list upload transfers and read their states.
        com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility transfers = new com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility(
                new com.amazonaws.services.s3.AmazonS3Client(), Device.app());
        // The first upload is refused; the key is good again before the retry reaches S3.
        assertTrue(Device.waitFor(() -> {
            // As soon as any upload shows FAILED, the key is allowed again and the wait ends;
            // until then each round runs TransferService so the first attempt is made.
            if (transfers.getTransfersWithType(com.amazonaws.mobileconnectors.s3.transferutility.TransferType.UPLOAD).stream()
                    .anyMatch(t -> t.getState() == com.amazonaws.mobileconnectors.s3.transferutility.TransferState.FAILED)) {
                standIns.s3.allow(standins.chat.UploadCredentials.ACCESS_KEY_ID);
                return true;
            }
            Device.runStartedServices(TransferService.class);
            return false;
        }));
        // Keeps running TransferService until the task reports all images done, which needs the
        // retry to succeed.
        assertTrue(Device.waitFor(() -> {
            Device.runStartedServices(TransferService.class);
            return done[0];
        }));
        // Exactly one object is stored: the refused attempt leaves nothing, and the retry is not
        // duplicated.
        assertEquals(1, standIns.s3.keys().size());
    }

    @Test
    public void aVenueNearTheDeviceReachesThePeerAsALocation() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager)
                Device.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location is enabled and a fix simulated before the picker opens, so it has a current
        // position to search around.
        shadowOf(locations).setLocationEnabled(true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7955);
        here.setLongitude(-122.3936);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        String me = Device.signIn(standIns, "1.5550107021", "Ann");
        try (Peer peer = Peer.connect(standIns, "1.5550107022")) {
            Activity chat = openChat(me, peer);
            chat.findViewById(R.id.chatview_plus_button).performClick();
            choose(R.id.action_open_location_picker);
            Activity picker = launchNext(chat);
            android.support.v7.widget.RecyclerView venues = picker.findViewById(R.id.nearby_venues_list);
            View[] venue = new View[1];
            assertTrue(Device.waitFor(() -> {
                // Venue and address lookups run in intent services, so each round runs them before
                // looking for a clickable row in the venue list.
                Device.runStartedServices(com.zalleria.ui.magicwords.FetchFoursquareIntentService.class,
                        com.zalleria.ui.magicwords.FetchAddressIntentService.class);
                return (venue[0] = Device.findView(picker, v -> v.getParent() == venues && v.hasOnClickListeners())) != null;
            }));
            venue[0].performClick();
            shadowOf(picker).clickMenuItem(R.id.action_continue);
            // returnResult asserts that the picker is finishing, so the test first waits for
            // continue to take effect.
            assertTrue(Device.waitFor(picker::isFinishing));
            returnResult(picker, chat);

            // The location message must carry the chosen venue's name.
            assertTrue(Device.waitFor(() -> peer.poll(p -> p instanceof Message && p.toXML().toString().contains("Ferry Building Marketplace")) != null));

            // the picker opened again gets its own venues
            chat.findViewById(R.id.chatview_plus_button).performClick();
            choose(R.id.action_open_location_picker);
            // The first picker's entry was taken by returnResult, so the started activity peeked
            // here is the new picker.
            Activity again = launchNext(chat);
            android.support.v7.widget.RecyclerView listed = again.findViewById(R.id.nearby_venues_list);
            assertTrue(Device.waitFor(() -> {
                Device.runStartedServices(com.zalleria.ui.magicwords.FetchFoursquareIntentService.class,
                        com.zalleria.ui.magicwords.FetchAddressIntentService.class);
                return Device.findView(again, v -> v.getParent() == listed && v.hasOnClickListeners()) != null;
            }));
        }
    }

    @Test
    public void aContactCardReachesThePeer() throws Exception {
        String me = Device.signIn(standIns, "1.5550107031", "Ann");
        // Two peers: one to chat with, and one whose card is sent; try-with-resources closes both.
        try (Peer peer = Peer.connect(standIns, "1.5550107032"); Peer carol = Peer.connect(standIns, "1.5550107033")) {
            // Befriending the second peer on the server puts it in the roster, which the contact
            // picker lists.
            standIns.chat.befriend(me, carol.username);
            Activity chat = openChat(me, peer);
            BaseProximityInterface home = (BaseProximityInterface) chat;
            // Waits until the roster, set up on first use if needed, holds that peer before
            // opening the picker.
            assertTrue(Device.waitFor(() -> home.getContactsStateManager().getRosterContactsAndSetupIfNecessary().stream()
                    .anyMatch(c -> carol.jid.equals(c.getJid()))));
            chat.findViewById(R.id.chatview_plus_button).performClick();
            choose(R.id.action_open_contact_picker);
            Activity picker = launchNext(chat);
            // Rows are matched by their SimpleContactObj tag and its jid.
            View row = Device.waitForView(picker, v -> v.getTag() instanceof com.zalleria.dal.SimpleContactObj
                    && carol.jid.equals(((com.zalleria.dal.SimpleContactObj) v.getTag()).getJid()));
            row.performClick();
            returnResult(picker, chat);

            // The card message names the sent contact by jid.
            assertTrue(Device.waitFor(() -> peer.poll(p -> p instanceof Message && p.toXML().toString().contains(carol.jid)) != null));
        }
    }

    // Chat screen opened by openCamera; camera tests hand their result back to it, so it is only
    // valid after openCamera has run.
    private Activity chat;

    /**
     * Opens the chat camera from the chat's + menu, on a device with a back camera whose preview
     * surface the device creates once the screen is up.
     */
    private Activity openCamera(String me, Peer peer) throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera id 0 as back-facing with the Camera shadow so the camera screen finds a
        // back camera.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        chat = openChat(me, peer);
        chat.findViewById(R.id.chatview_plus_button).performClick();
        choose(R.id.action_open_custom_camera);
        Activity camera = launchNext(chat);
        android.view.SurfaceView preview = camera.findViewById(R.id.surface_view);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Calls surfaceCreated on each registered callback to report the preview surface as ready;
        // it loops over a copy so callbacks that add or remove themselves meanwhile don't break
        // the iteration.
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return camera;
    }

    /** Taps the camera button, which takes a photo. */
    private static void takePhoto(Activity camera) {
        View take = camera.findViewById(R.id.camera_take);
        // Down and up back to back, with no wait between, make a short press.
        take.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        take.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Holds the camera button, with the camera delivering frames, past the second that makes a press a video. */
    private static void recordVideo(Activity camera) {
        // The fragment in R.id.root also listens for camera frames; calling it directly with null
        // signals a new frame.
        android.graphics.SurfaceTexture.OnFrameAvailableListener lens = (android.graphics.SurfaceTexture.OnFrameAvailableListener)
                ((android.support.v4.app.FragmentActivity) camera).getSupportFragmentManager().findFragmentById(R.id.root);
        View take = camera.findViewById(R.id.camera_take);
        long pressed = System.currentTimeMillis();
        take.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(Device.waitFor(() -> {
            lens.onFrameAvailable(null);
            // Releases only after the progress indicator is showing and 1500 ms have passed since
            // the press.
            return camera.findViewById(R.id.camera_take_progress).isShown() && System.currentTimeMillis() - pressed > 1500;
        }));
        take.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Signs in, gets a first message from the peer and opens the chat with them. */
    private Activity openChat(String me, Peer peer) throws Exception {
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        // Waits for the server to see the account online before the peer writes, and for the peer
        // to be a known contact before reading its id.
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
        peer.sendChat(me + "@" + standIns.chat.getDomain(), "hello");
        BaseProximityInterface home = (BaseProximityInterface) main;
        assertTrue(Device.waitFor(() -> home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
        ContactObj contact = home.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid);
        return Device.launch(new Intent(Device.app(), ChatViewActivity.class).putExtra("CONTACT_ID", contact.getId()));
    }

    /** Taps the item of the popup menu on the screen. */
    static void choose(int itemId) {
        // The + menu is a popup window whose content holds a ListView somewhere in its view tree;
        // its adapter items are MenuItems.
        ListView list = list(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks by position, passing null for the view and the position as the id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // No item with that id in the latest popup fails the test.
        throw new AssertionError("no such menu item");
    }

    private static ListView list(View view) {
        // Depth-first search for the first ListView in the tree; returns null when there is none,
        // including for a view that isn't a ViewGroup.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Launches the activity that the given one started last, as the device does. */
    static Activity launchNext(Activity from) {
        // Peeking leaves the intent queued; returnResult later takes it with
        // getNextStartedActivity, so a launchNext should be followed by one returnResult on the
        // same caller.
        assertTrue(Device.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        // Copied so that setting the component below leaves the recorded intent unchanged.
        Intent next = new Intent(shadowOf(from).peekNextStartedActivity());
        if (next.getComponent() == null) {
            // An implicit intent has no component, so it is resolved through the package manager
            // to the activity that would handle it.
            android.content.pm.ActivityInfo found = Device.app().getPackageManager().resolveActivity(next, 0).activityInfo;
            next.setComponent(new android.content.ComponentName(found.packageName, found.name));
        }
        return Device.launch(next);
    }

    /** Hands the result of a finished activity back to the one that started it for that result. */
    static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        // Takes the caller's next started intent as the request this result answers, and delivers
        // the finished activity's result code and data with it.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
