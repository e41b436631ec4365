/*
 * Stand-in for com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist of ExoPlayer 2,
 * which is not served: what the stand-in player reads from an HLS media playlist, with the
 * #EXT-X-DATERANGE tag lines (dateRanges) the app carries its own data in.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist {

    private static final String TAG_DATERANGE = "#EXT-X-DATERANGE";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION:";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";
    private static final String TAG_PLAYLIST_TYPE = "#EXT-X-PLAYLIST-TYPE:";

    /** The #EXT-X-DATERANGE tag lines, whole and in playlist order. */
    public final List<String> dateRanges;
    /** Whether the playlist ends (#EXT-X-ENDLIST): if not, it is live and grows. */
    public final boolean hasEndTag;
    /** The playlist type (VOD, EVENT), or null. */
    public final String playlistType;
    public final long targetDurationUs;
    /** The sum of the segments' durations. */
    public final long durationUs;
    /** The number of media segments. */
    public final int segmentCount;

    public HlsMediaPlaylist(List<String> dateRanges, boolean hasEndTag, String playlistType, long targetDurationUs,
            long durationUs, int segmentCount) {
        this.dateRanges = Collections.unmodifiableList(dateRanges);
        this.hasEndTag = hasEndTag;
        this.playlistType = playlistType;
        this.targetDurationUs = targetDurationUs;
        this.durationUs = durationUs;
        this.segmentCount = segmentCount;
    }

    /**
     * Reads a media playlist.
     */
    public static HlsMediaPlaylist parse(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        List<String> dateRanges = new ArrayList<>();
        boolean hasEndTag = false;
        String playlistType = null;
        long targetDurationUs = 0;
        long durationUs = 0;
        int segmentCount = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith(TAG_DATERANGE)) {
                    dateRanges.add(line);
                } else if (line.startsWith(TAG_TARGET_DURATION)) {
                    targetDurationUs = Long.parseLong(line.substring(TAG_TARGET_DURATION.length())) * 1000000L;
                } else if (line.startsWith(TAG_MEDIA_DURATION)) {
                    String value = line.substring(TAG_MEDIA_DURATION.length());
                    int comma = value.indexOf(',');
                    durationUs += (long) (Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value) * 1000000L);
                } else if (line.startsWith(TAG_ENDLIST)) {
                    hasEndTag = true;
                } else if (line.startsWith(TAG_PLAYLIST_TYPE)) {
                    playlistType = line.substring(TAG_PLAYLIST_TYPE.length());
                } else if (!line.startsWith("#")) {
                    segmentCount++;
                }
            } catch (NumberFormatException e) {
                throw new IOException("Malformed playlist line: " + line, e);
            }
        }
        return new HlsMediaPlaylist(dateRanges, hasEndTag, playlistType, targetDurationUs, durationUs, segmentCount);
    }
}
