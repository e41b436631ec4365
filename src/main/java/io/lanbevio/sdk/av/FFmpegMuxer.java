package io.lanbevio.sdk.av;

import android.util.Log;

import io.lanbevio.sdk.event.MuxerFinishedEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Muxes a session into HLS the way FFmpeg's hls muxer does: the playlist at the output path
 * (index.m3u8) and, in the same folder, segments named after it with their number (index0.ts,
 * index1.ts, ...). A segment ends at the first frame that reaches the segment duration; each time
 * one ends the playlist is rewritten with it, and the final playlist ends with #EXT-X-ENDLIST.
 * <p/>
 * Frames are written on the muxer's own thread (its looper), in the order they were handed over.
 * Each finished file is also reported to the HlsFileObserver watching the folder, so the broadcast
 * learns of it where the file system's close-write events don't come.
 */
public class FFmpegMuxer extends Muxer {
    private static final String TAG = "FFmpegMuxer";

    private final ExecutorService mLooper;
    private final File mPlaylist;
    private final String mSegmentBaseName;
    private final long mSegmentDurationUs;
    private final StringBuilder mPlaylistEntries = new StringBuilder();
    private int mTargetDuration;

    // Used on the looper thread only
    private File mSegment;
    private OutputStream mSegmentOut;
    private int mSegmentIndex;
    private long mSegmentStartUs;
    private long mLastPtsUs;
    private long mLastFrameDurationUs;

    FFmpegMuxer(String outputPath, float hlsSegmentDuration) {
        super(outputPath);
        mPlaylist = new File(outputPath);
        String name = mPlaylist.getName();
        mSegmentBaseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        mSegmentDurationUs = (long) (hlsSegmentDuration * 1000000);
        mTargetDuration = Math.max(1, Math.round(hlsSegmentDuration));
        mLooper = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    void writeSampleData(final byte[] data, final long presentationTimeUs) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSegmentOut != null && presentationTimeUs - mSegmentStartUs >= mSegmentDurationUs) {
                        closeSegment(presentationTimeUs, false);
                    }
                    if (mSegmentOut == null) {
                        openSegment(presentationTimeUs);
                    }
                    mSegmentOut.write(data);
                    mLastFrameDurationUs = presentationTimeUs - mLastPtsUs;
                    mLastPtsUs = presentationTimeUs;
                } catch (IOException e) {
                    Log.e(TAG, "Can't write to " + mSegment, e);
                }
            }
        });
    }

    @Override
    void signalEndOfStream() {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSegmentOut != null) {
                        // The last frame lasts as long as the one before it
                        closeSegment(mLastPtsUs + mLastFrameDurationUs, true);
                    } else {
                        writePlaylist(true);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Can't finish " + mPlaylist, e);
                }
                if (mEventBus != null) {
                    mEventBus.post(new MuxerFinishedEvent());
                }
                mLooper.shutdown();
            }
        });
    }

    /**
     * True once the muxer's thread has stopped taking frames: after the end of the stream has been
     * written, or after forceStop.
     */
    public boolean isLooperQuit() {
        return mLooper.isShutdown();
    }

    @Override
    public void forceStop() {
        mLooper.shutdownNow();
        boolean terminated = false;
        try {
            terminated = mLooper.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (terminated && mSegmentOut != null) {
            try {
                mSegmentOut.close();
            } catch (IOException e) { //skip
            }
            mSegmentOut = null;
        }
    }

    private void execute(Runnable task) {
        try {
            mLooper.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Muxer has stopped, dropped a frame");
        }
    }

    private void openSegment(long startUs) throws IOException {
        mPlaylist.getParentFile().mkdirs();
        mSegment = new File(mPlaylist.getParentFile(), mSegmentBaseName + mSegmentIndex++ + ".ts");
        mSegmentOut = new BufferedOutputStream(new FileOutputStream(mSegment));
        mSegmentStartUs = startUs;
    }

    private void closeSegment(long endUs, boolean last) throws IOException {
        mSegmentOut.close();
        mSegmentOut = null;
        double seconds = (endUs - mSegmentStartUs) / 1000000.0;
        // HLS: every segment's duration, rounded to whole seconds, is at most the target duration
        mTargetDuration = Math.max(mTargetDuration, (int) Math.round(seconds));
        mPlaylistEntries.append(String.format(Locale.US, "#EXTINF:%.3f,\n%s\n", seconds, mSegment.getName()));
        HlsFileObserver.reportWritten(mSegment);
        writePlaylist(last);
    }

    private void writePlaylist(boolean last) throws IOException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-TARGETDURATION:").append(mTargetDuration).append("\n")
                .append("#EXT-X-MEDIA-SEQUENCE:0\n")
                .append(mPlaylistEntries);
        if (last) {
            playlist.append("#EXT-X-ENDLIST\n");
        }
        OutputStream out = new FileOutputStream(mPlaylist);
        try {
            out.write(playlist.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        HlsFileObserver.reportWritten(mPlaylist);
    }
}
