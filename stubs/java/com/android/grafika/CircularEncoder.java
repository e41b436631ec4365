/*
 * Stand-in for com.android.grafika.CircularEncoder (Grafika, Android camera and GL sample code, not
 * published as a library). The real one encodes the frames drawn on its input surface and keeps the
 * last seconds of video in a ring buffer. This plain one has no GL and no codec: it keeps the times
 * of the frames it is told about (frameAvailableSoon) within the span, and saveVideo writes an MP4
 * container of that duration with no picture track, then calls fileSaveComplete.
 */
package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

public class CircularEncoder {

    /**
     * Told, on the encoder's thread, how much video the buffer holds and when a save ends.
     */
    public interface Callback {
        /**
         * @param status 0 when the file was written
         */
        void fileSaveComplete(int status);

        void bufferStatus(long totalTimeMsec);
    }

    private static final int SAVE_FAILED = 1;
    /** Seconds since 1904-01-01 (the MP4 epoch) at 1970-01-01. */
    private static final long MP4_EPOCH_OFFSET_SECONDS = 2082844800L;

    private final long mSpanNanos;
    private final Callback mCallback;
    private final SurfaceTexture mInputTexture;
    private final Surface mInputSurface;
    /** The times (System.nanoTime) of the buffered frames, oldest first. */
    private final ArrayDeque<Long> mFrameTimes = new ArrayDeque<>();
    private boolean mShutdown;

    public CircularEncoder(int width, int height, int bitRate, int frameRate, int desiredSpanSec, Callback cb)
            throws IOException {
        mSpanNanos = desiredSpanSec * 1000000000L;
        mCallback = cb;
        mInputTexture = new SurfaceTexture(0);
        mInputTexture.setDefaultBufferSize(width, height);
        mInputSurface = new Surface(mInputTexture);
    }

    /**
     * The surface frames to encode are drawn on.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * A frame is about to be drawn on the input surface: it joins the buffer, frames older than
     * the span drop out, and the callback hears the buffered duration.
     */
    public void frameAvailableSoon() {
        long span;
        synchronized (mFrameTimes) {
            if (mShutdown) {
                return;
            }
            long now = System.nanoTime();
            mFrameTimes.addLast(now);
            while (now - mFrameTimes.peekFirst() > mSpanNanos) {
                mFrameTimes.removeFirst();
            }
            span = bufferedNanos();
        }
        mCallback.bufferStatus(span / 1000000L);
    }

    /**
     * Writes the buffered video to the file on a thread of its own; fileSaveComplete tells when.
     */
    public void saveVideo(final File outputFile) {
        final long durationMs;
        synchronized (mFrameTimes) {
            durationMs = bufferedNanos() / 1000000L;
        }
        new Thread("CircularEncoder save") {
            @Override
            public void run() {
                int status = 0;
                try {
                    writeMp4(outputFile, durationMs);
                } catch (IOException e) {
                    status = SAVE_FAILED;
                }
                mCallback.fileSaveComplete(status);
            }
        }.start();
    }

    /**
     * Empties the buffer: the next save holds only frames from now on.
     */
    public void reset() {
        synchronized (mFrameTimes) {
            mFrameTimes.clear();
        }
    }

    public void shutdown() {
        synchronized (mFrameTimes) {
            mShutdown = true;
            mFrameTimes.clear();
        }
        mInputSurface.release();
        mInputTexture.release();
    }

    private long bufferedNanos() {
        return mFrameTimes.isEmpty() ? 0 : mFrameTimes.peekLast() - mFrameTimes.peekFirst();
    }

    /**
     * An MP4 file of the given duration: a file type box and a movie box with its header only.
     */
    private void writeMp4(File file, long durationMs) throws IOException {
        long now = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET_SECONDS;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            // ftyp
            out.writeInt(24);
            out.writeBytes("ftyp");
            out.writeBytes("isom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeBytes("mp41");
            // moov > mvhd (version 0)
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);                    // version and flags
            out.writeInt((int) now);            // creation time
            out.writeInt((int) now);            // modification time
            out.writeInt(1000);                 // time scale: ms
            out.writeInt((int) durationMs);     // duration
            out.writeInt(0x00010000);           // rate 1.0
            out.writeShort(0x0100);             // volume 1.0
            out.write(new byte[10]);            // reserved
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int value : matrix) {
                out.writeInt(value);
            }
            out.write(new byte[24]);            // pre-defined
            out.writeInt(1);                    // next track id
        } finally {
            out.close();
        }
    }
}
