/*
 * Stand-in for com.google.android.exoplayer2.upstream.DataSource of ExoPlayer 2, which is not served:
 * reads the data at a Uri (the stand-in sources read playlists through it; android.media.MediaPlayer
 * reads the media itself).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the data at the Uri; close() ends the read. */
    InputStream open(Uri uri) throws IOException;

    void close() throws IOException;
}
