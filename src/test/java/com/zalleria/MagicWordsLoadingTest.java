/*
 * Drives two popups end to end: an account signed in with Device and a connected peer share a chat
 * opened by MagicWordsTest.openChatWithPeer, a word is typed and sent with the IME send action,
 * and the test waits for the popup on screen. Its send button must then put a magic packet of that
 * word's type on the peer's connection. Each test uses its own pair of accounts, and tearDown
 * closes the peer after every test.
 */
package com.zalleria;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.LocationUtils;

import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "weather" typed in a chat opens the popup, which loads the weather where the device is;
 * its send button sends the weather to the peer; "youtube" opens it with the videos, whose arrows
 * page through them and whose send button sends the one shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicWordsLoadingTest extends DeviceTest {

    /**
     * Null until a test connects, so tearDown skips the close when a test failed before that
     * point.
     */
    private Peer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
    }

    @Test
    public void weatherTypedInAChatShowsTheWeatherHereAndSendsIt() throws Exception {
        // The fix is stamped with the current time and fed to this test's location manager, while
        // lastLocation below covers the client LocationUtils has kept.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.51);
        here.setLongitude(-0.09);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // LocationUtils keeps the client it built for the first Application of this JVM, whose
        // location manager is not this test's; the fix it last had is the one it hands out then
        LocationUtils.lastLocation = here;
        String me = Device.signIn(standIns, "1.5550100018", "Ann");
        peer = Peer.connect(standIns, "1.5550100019");
        ChatViewActivity chat = MagicWordsTest.openChatWithPeer(standIns, peer, me);

        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        out.setText("weather");
        out.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The send button is looked up again on every poll; the null check covers polls made
        // before the popup is in the window.
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_send_button) != null
                && chat.findViewById(R.id.magic_words_send_button).getVisibility() == View.VISIBLE));
        View preview = chat.findViewById(R.id.magic_words_message);
        assertEquals("London", ((TextView) preview.findViewById(R.id.magic_words_info_top)).getText().toString());
        // The top line holds the place and the bottom line the Fahrenheit temperature; 50°F is
        // 10°C, the figure the sent payload carries under its C key.
        assertEquals("50\u00b0F", ((TextView) preview.findViewById(R.id.magic_words_info_bottom)).getText().toString());

        chat.findViewById(R.id.magic_words_send_button).performClick();
        // The predicate matches the serialized XML, in which the magic element's type attribute is
        // written with single quotes.
        Packet sent = peer.await(p -> p.toXML().toString().contains("<magic type='weather'>"));
        assertNotNull(sent);
        String xml = sent.toXML().toString();
        assertTrue(xml, xml.contains("50\u00b0F in London"));
        // The JSON payload sits inside the XML as text, so its quotes appear escaped as &quot; and
        // the check matches that escaped form.
        assertTrue(xml, xml.contains("C&quot;:10"));
        // Sending also closes the popup, so its send button leaves the view tree.
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.magic_words_send_button) == null));
    }

    @Test
    public void youtubeTypedInAChatShowsTheVideosAndSendsTheOneShown() throws Exception {
        String me = Device.signIn(standIns, "1.5550100020", "Ann");
        peer = Peer.connect(standIns, "1.5550100021");
        ChatViewActivity chat = MagicWordsTest.openChatWithPeer(standIns, peer, me);

        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        out.setText("youtube");
        out.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Device.waitFor(() -> chat.findViewById(R.id.youtube_search_top_container) != null
                && chat.findViewById(R.id.youtube_search_top_container).getVisibility() == View.VISIBLE));
        assertEquals("Cats meeting a robot vacuum", ((TextView) chat.findViewById(R.id.youtube_search_video_title)).getText().toString());
        // the left arrow wraps round to the last video
        chat.findViewById(R.id.magic_words_popup_left_arrow).performClick();
        // Duration and view count belong to that last video, shown as minutes:seconds and as a
        // plain count followed by "views".
        assertEquals("Fixing a flat bike tyre", ((TextView) chat.findViewById(R.id.youtube_search_video_title)).getText().toString());
        assertEquals("0:58", ((TextView) chat.findViewById(R.id.youtube_search_video_duration)).getText().toString());
        assertEquals("88412 views", ((TextView) chat.findViewById(R.id.youtube_search_video_view_count)).getText().toString());

        chat.findViewById(R.id.youtube_search_send_button).performClick();
        Packet sent = peer.await(p -> p.toXML().toString().contains("<magic type='youtube'>"));
        assertNotNull(sent);
        // The packet carries the id of the video on screen, the one reached with the arrow, not
        // the first.
        assertTrue(sent.toXML().toString(), sent.toXML().toString().contains("vid-bike-005"));
    }
}
