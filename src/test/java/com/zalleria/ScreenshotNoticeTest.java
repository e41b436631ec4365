/*
 * Signs in, receives a disappearing message from a Peer, starts its countdown, and takes a
 * screenshot of the chat while it counts down. It then checks two things: the chat shows the local
 * notice, and the peer receives a message carrying it. The screenshot helper writes a file into
 * the app's screenshots folder and notifies the media store of a new image. It then idles the
 * looper of the thread named screenshot_observer, so the watcher's queued work runs before the
 * test goes on.
 */
package com.zalleria;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screenshot taken while a disappearing message shows sends the notice into the chat. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotNoticeTest extends DeviceTest {

    @Before
    public void setUp() throws Exception {
        ChatScreen.freshProcess();
        // granted by the user when the program asks for storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void aScreenshotOfADisappearingMessageSendsTheNotice() throws Exception {
        String username = Device.signIn(standIns, "1.5550100041", "Ann");
        // signIn returns the bare username; the peer needs the full address with the server's
        // domain to send to it.
        String me = username + "@" + standIns.chat.getDomain();
        MainActivity main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        // Waits until standIns.chat sees the session, so the peer's message has somewhere to
        // arrive.
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(username)));
        try (Peer peer = Peer.connect(standIns, "1.5550100042")) {
            ChatScreen.sendDisappearing(peer, me, "secret words", 10);
            ChatViewActivity chat = ChatScreen.openChat(main, peer.jid);
            // The message's START control appears only once the message has arrived and been
            // drawn, and tapping it starts the countdown.
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "START") != null));
            ChatScreen.text(chat, "START").performClick();
            // while the message counts down
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "\ud83d\udca39s") != null));
            screenshot(chat, 1);

            // The body is matched from a leading space, so whatever precedes the notice text in
            // the peer's copy may vary.
            assertTrue(Device.waitFor(() -> ChatScreen.text(chat, "You took a screenshot!") != null));
            assertNotNull(peer.await(p -> p.toXML().toString().contains(" took a screenshot!</body>")));
        }
    }

    /** The system saves a screenshot and tells the media store. */
    private static void screenshot(ChatViewActivity chat, int number) throws Exception {
        File screenshots = new File(ImageUtils.getScreenshotsPath());
        screenshots.mkdirs();
        // The file holds just the opening four bytes of a PNG signature, not a full image; its
        // name carries the given number.
        try (FileOutputStream out = new FileOutputStream(new File(screenshots, "Screenshot_" + number + ".png"))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // The URI ends in the same number as the file name, so calls with different numbers look
        // like separate new images.
        chat.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Integer.toString(number)), null);
        // The watcher looks on its own thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only that thread's looper is idled; every other looper is left untouched.
            if ("screenshot_observer".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        Device.waitFor(() -> true);
    }
}
