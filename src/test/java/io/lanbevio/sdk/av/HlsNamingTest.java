/*
 * Writes four one-byte samples through an HLS muxer set to one-second segments and ends the
 * stream. It then waits for the playlist and checks the exact playlist text and the second segment
 * file. It also checks that the app's segment-index pattern reads index 1 from the last entry.
 */
package io.lanbevio.sdk.av;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;

import io.lanbevio.sdk.api.s3.S3BroadcastManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A broadcast's playlist and segment names, as the muxer writes them and the app reads them back. */
@RunWith(RobolectricTestRunner.class)
public class HlsNamingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void segmentsAreNumberedAfterThePlaylistAndTheLastEndsIt() throws Exception {
        SessionConfig config = new SessionConfig.Builder(folder.getRoot().getPath(), Muxer.FORMAT.HLS)
                .withUUID("s1").withHlsSegmentDuration(1.0f).build();
        Muxer muxer = config.getMuxer();
        // Times are in microseconds: 0, 0.5, 1.0 and 1.6 s. Segment 0 runs from 0 to 1.0 s, giving
        // 1.000. Segment 1 starts at 1.0 s and its last frame gets the 0.6 s gap before it, so it
        // ends at 2.2 s, giving 1.200.
        for (long pts : new long[]{0, 500000, 1000000, 1600000}) {
            muxer.writeSampleData(new byte[]{1}, pts);
        }
        muxer.signalEndOfStream();
        File playlist = new File(config.getOutputDirectory(), "index.m3u8");
        // Polls up to 50 times at 20 ms, about one second in all, until the looper has quit and
        // the playlist exists. A timeout is not an error here; the read below then fails.
        for (int i = 0; i < 50 && !(((FFmpegMuxer) muxer).isLooperQuit() && playlist.exists()); i++) Thread.sleep(20);

        String text = new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8);
        // a segment ends at the first frame a second in; the last frame lasts as long as the one before
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:1.000,\nindex0.ts\n#EXTINF:1.200,\nindex1.ts\n#EXT-X-ENDLIST\n", text);
        assertTrue(new File(config.getOutputDirectory(), "index1.ts").exists());
        // Only the text from the last EXTINF onward is matched, so group 1 must hold the final
        // segment's index.
        Matcher last = S3BroadcastManager.tsIndexPatternWithNewLine.matcher(text.substring(text.lastIndexOf("#EXTINF")));
        assertTrue(last.find());
        assertEquals("1", last.group(1));
    }
}
