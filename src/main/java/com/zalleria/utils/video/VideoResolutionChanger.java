/*
 * Turns one video file into a smaller MP4. changeResolution opens two MediaExtractors on the input
 * and builds an encoder whose input is an EGL window surface (InputSurface) and a decoder that
 * renders into a SurfaceTexture (OutputSurface). It then runs transcodeVideo and then copyAudio
 * into one MediaMuxer. The order of setup matters: the encoder's EGL context is made current
 * before OutputSurface is built, and the muxer gets both its tracks when the encoder reports its
 * format and before it starts. Audio samples are written only after the video loop has ended. The
 * extractors, codecs, surfaces and muxer are local to one call and are freed by release in the
 * finally block, so separate calls share no state.
 */
package com.zalleria.utils.video;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Re-encodes a video smaller before it is sent: H.264 with the longest side at most 640 pixels and
 * about 1 Mbit/s; an AAC sound track is copied as it is. Frames go from the decoder through a
 * SurfaceTexture and are drawn with OpenGL ES onto the encoder's input surface, which does the
 * scaling. The rotation of the source is kept as the output's orientation hint. Needs API 18 and
 * must not run on the main thread (decoded frames are announced there).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoResolutionChanger {
    private static final String TAG = "VideoResolutionChanger";

    /**
     * Output track format, H.264, made by an encoder created by this type.
     */
    private static final String OUTPUT_VIDEO_MIME_TYPE = "video/avc";
    /**
     * Used as a MIME prefix in selectTrack, so only a track whose type starts with this string is
     * copied; any other sound format is dropped.
     */
    private static final String PASSTHROUGH_AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int OUTPUT_VIDEO_MAX_SIZE = 640;
    /**
     * Target encoder bit rate in bits per second, so about 1 Mbit/s.
     */
    private static final int OUTPUT_VIDEO_BIT_RATE = 1000000;
    private static final int OUTPUT_VIDEO_FRAME_RATE = 30;
    /**
     * MediaFormat's key frame interval is given in seconds, so the encoder is asked for a key
     * frame every 10 seconds.
     */
    private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 10;
    /**
     * Wait for every dequeue call on the codecs, in microseconds, so 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * Longest time awaitNewImage waits for one decoded frame to reach the SurfaceTexture before it
     * gives up with an exception.
     */
    private static final int FRAME_WAIT_MS = 2500;
    /**
     * Audio sample buffer size when the track format has no KEY_MAX_INPUT_SIZE, 262,144 bytes.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 256 * 1024;

    /**
     * Holds no state: every resource lives only inside one changeResolution call.
     */
    public VideoResolutionChanger() {
    }

    /**
     * Writes the smaller copy of input to output. Returns false when the platform is too old or
     * the input has no video track; a failed conversion throws and leaves no output file.
     */
    public boolean changeResolution(File input, File output) throws IOException {
        // MediaMuxer, createInputSurface and the EGL14 presentation time call all need API 18, so
        // older platforms return before touching any of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        boolean success = false;

        try {
            // A separate extractor for video and for audio, so each keeps its own read position;
            // the audio one is read from its start only after the video has been fully transcoded.
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(input.getAbsolutePath());
            int videoTrack = selectTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                Log.w(TAG, "No video track in " + input);
                // This return still runs the finally block, where success is false, so output is
                // deleted here too.
                return false;
            }
            videoExtractor.selectTrack(videoTrack);
            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);

            MediaFormat audioFormat = null;
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(input.getAbsolutePath());
            int audioTrack = selectTrack(audioExtractor, PASSTHROUGH_AUDIO_MIME_TYPE);
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
                audioFormat = audioExtractor.getTrackFormat(audioTrack);
            } else {
                Log.d(TAG, "No AAC track to copy, the output has no sound");
            }

            // Width and height as stored in the track, before rotation; the rotation is not
            // applied to the pixels but kept as the hint below.
            int[] size = outputSize(inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, size[0], size[1]);
            // Surface colour format means the encoder takes its frames from createInputSurface
            // rather than from input buffers; it has to be set before configure for that call to
            // work.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_VIDEO_BIT_RATE);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);

            encoder = MediaCodec.createEncoderByType(OUTPUT_VIDEO_MIME_TYPE);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is only allowed between configure and start, and the EGL context
            // has to be current before any GL call in OutputSurface's constructor.
            inputSurface = new InputSurface(encoder.createInputSurface());
            inputSurface.makeCurrent();
            encoder.start();

            // created while the encoder's EGL context is current, so both share the texture
            outputSurface = new OutputSurface(size[0], size[1]);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // Giving the decoder a Surface makes it render decoded frames into the SurfaceTexture
            // instead of handing back their bytes.
            decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
            decoder.start();

            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The hint has to be set before the muxer starts, which happens inside transcodeVideo;
            // an unreadable rotation gives 0.
            muxer.setOrientationHint(readRotation(input));

            int[] muxerTracks = transcodeVideo(videoExtractor, decoder, encoder, inputSurface, outputSurface, muxer, audioFormat);
            // Records whether the muxer was started so release knows whether stop may be called.
            muxerStarted = muxerTracks != null;
            if (!muxerStarted) {
                throw new IOException("The encoder produced no output for " + input);
            }
            if (audioFormat != null) {
                // muxerTracks[1] is the audio track added in transcodeVideo; it is only valid when
                // audioFormat was not null there as well.
                copyAudio(audioExtractor, audioFormat, muxer, muxerTracks[1]);
            }
            success = true;
        } finally {
            release(videoExtractor, audioExtractor, decoder, encoder, outputSurface, inputSurface, muxer, muxerStarted);
            if (!success) {
                // Runs on any exception and on the early false return, so a half-written file is
                // never left behind.
                output.delete();
            }
        }
        return true;
    }

    /**
     * Longest side at most OUTPUT_VIDEO_MAX_SIZE, proportions kept, both sides multiples of 16 as
     * hardware encoders want them. 1920x1080 gives 640x368.
     */
    private static int[] outputSize(int width, int height) {
        // The scale never exceeds 1, so a small video is not enlarged: 320x240 gives scale 1 and
        // stays 320x240.
        float scale = Math.min(1f, OUTPUT_VIDEO_MAX_SIZE / (float) Math.max(width, height));
        // Each side is rounded to the nearest multiple of 16; for 1080 at scale 1/3 that is 360/16
        // = 22.5, rounded to 23, times 16 = 368. Math.max keeps a tiny side from rounding down to
        // 0, so a 5 pixel side becomes 16.
        int outWidth = Math.max(16, Math.round(width * scale / 16f) * 16);
        int outHeight = Math.max(16, Math.round(height * scale / 16f) * 16);
        return new int[]{outWidth, outHeight};
    }

    /**
     * Returns the index of the first track whose MIME type starts with mimePrefix, or -1 when none
     * does; the track is not selected here.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static int readRotation(File input) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input.getAbsolutePath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation entry counts as 0; a value that is not a number throws
            // NumberFormatException, which the catch below also turns into 0.
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't read the rotation of " + input + ": " + e);
            return 0;
        } finally {
            try {
                // Release errors are ignored so they cannot replace the rotation already returned.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs extractor -> decoder -> surface -> encoder -> muxer until the encoder reports the end
     * of the stream. The muxer is started (with the audio track, if any) once the encoder
     * announces its output format. Returns the muxer's video and audio track indexes (audio -1
     * without sound), or null when the muxer never started.
     */
    @SuppressWarnings("deprecation")
    private static int[] transcodeVideo(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder,
                                          InputSurface inputSurface, OutputSurface outputSurface,
                                          MediaMuxer muxer, MediaFormat audioFormat) {
        // The buffer arrays of the deprecated API; the encoder's array is fetched again whenever
        // the encoder reports that its output buffers changed.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();

        // The three done flags move forward in order: the extractor runs out, then the decoder
        // emits end of stream, then the encoder does, which ends the loop.
        boolean extractorDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        boolean muxerStarted = false;
        int videoMuxerTrack = -1;
        int audioMuxerTrack = -1;

        // Each pass feeds at most one sample to the decoder, takes at most one frame from the
        // decoder, then drains the encoder until it has nothing ready.
        while (!encoderDone) {
            if (!extractorDone) {
                int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputIndex >= 0) {
                    int sampleSize = extractor.readSampleData(decoderInputBuffers[inputIndex], 0);
                    // A negative size means the selected track has no more samples; an empty
                    // buffer with the end of stream flag is queued so the decoder can flush its
                    // last frames.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractorDone = true;
                    } else {
                        // The sample's time in microseconds travels with the buffer and comes back
                        // in decoderInfo.presentationTimeUs.
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            if (!decoderDone) {
                int outputIndex = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_USEC);
                // Negative results such as try again later or format changes are not acted on
                // here; the decoder is simply asked again on the next pass.
                if (outputIndex >= 0) {
                    boolean render = decoderInfo.size != 0;
                    // Releasing with render true sends the frame to the SurfaceTexture; this must
                    // come before awaitNewImage, or the frame it waits for never arrives and it
                    // times out.
                    decoder.releaseOutputBuffer(outputIndex, render);
                    if (render) {
                        outputSurface.awaitNewImage();
                        outputSurface.drawImage();
                        // The decoder gives microseconds and EGL wants nanoseconds: 33,333 µs
                        // becomes 33,333,000 ns, which the encoder uses as this frame's time.
                        inputSurface.setPresentationTime(decoderInfo.presentationTimeUs * 1000);
                        inputSurface.swapBuffers();
                    }
                    if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // An encoder fed through a Surface has no input buffers to flag, so end of
                        // stream is signalled with this call.
                        encoder.signalEndOfInputStream();
                        decoderDone = true;
                    }
                }
            }

            while (true) {
                int encoderIndex = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_USEC);
                if (encoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (encoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // All tracks must be added before start and none can be added after, so the
                    // audio track is added here too, even though its samples come only after the
                    // video is done.
                    if (!muxerStarted) {
                        videoMuxerTrack = muxer.addTrack(encoder.getOutputFormat());
                        if (audioFormat != null) {
                            audioMuxerTrack = muxer.addTrack(audioFormat);
                        }
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (encoderIndex >= 0) {
                    ByteBuffer encoded = encoderOutputBuffers[encoderIndex];
                    // codec config data is already part of the format given to the muxer
                    boolean codecConfig = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Samples are written only once the muxer has started, and empty buffers are
                    // skipped.
                    if (!codecConfig && encoderInfo.size != 0 && muxerStarted) {
                        // Limits the buffer to the encoded bytes that encoderInfo reports for this
                        // sample.
                        encoded.position(encoderInfo.offset);
                        encoded.limit(encoderInfo.offset + encoderInfo.size);
                        muxer.writeSampleData(videoMuxerTrack, encoded, encoderInfo);
                    }
                    // Every output buffer is given back to the encoder, written or not, or the
                    // encoder runs out of buffers.
                    encoder.releaseOutputBuffer(encoderIndex, false);
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                        break;
                    }
                }
            }
        }
        // Without the format change the muxer never started, and the caller treats null as a
        // failed conversion.
        return muxerStarted ? new int[]{videoMuxerTrack, audioMuxerTrack} : null;
    }

    @SuppressWarnings("deprecation")
    private static void copyAudio(MediaExtractor extractor, MediaFormat audioFormat, MediaMuxer muxer, int audioMuxerTrack) {
        // The buffer has to hold the largest sample; readSampleData fails on a sample that does
        // not fit.
        int bufferSize = audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_AUDIO_BUFFER_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Only the audio track is selected on this extractor, so each sample read here is
            // audio; a negative size marks its end.
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }
            // The extractor's sync flag is turned into the codec flag the muxer reads, so key
            // samples stay marked in the output.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
            // Offset 0 because readSampleData writes each sample from the buffer's start.
            info.set(0, sampleSize, extractor.getSampleTime(), flags);
            muxer.writeSampleData(audioMuxerTrack, buffer, info);
            extractor.advance();
        }
    }

    /**
     * The decoder is stopped before the SurfaceTexture it renders into is released, and the
     * encoder before its EGL input surface is destroyed.
     */
    private static void release(MediaExtractor videoExtractor, MediaExtractor audioExtractor, MediaCodec decoder,
                                MediaCodec encoder, OutputSurface outputSurface, InputSurface inputSurface,
                                MediaMuxer muxer, boolean muxerStarted) {
        // each release is tried even when an earlier one fails
        try {
            if (videoExtractor != null) videoExtractor.release();
        } catch (Exception e) {
            Log.w(TAG, "Releasing the video extractor: " + e);
        }
        try {
            if (audioExtractor != null) audioExtractor.release();
        } catch (Exception e) {
            Log.w(TAG, "Releasing the audio extractor: " + e);
        }
        try {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Releasing the decoder: " + e);
        }
        try {
            if (outputSurface != null) outputSurface.release();
        } catch (Exception e) {
            Log.w(TAG, "Releasing the output surface: " + e);
        }
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Releasing the encoder: " + e);
        }
        try {
            if (inputSurface != null) inputSurface.release();
        } catch (Exception e) {
            Log.w(TAG, "Releasing the input surface: " + e);
        }
        try {
            if (muxer != null) {
                // MediaMuxer.stop throws on a muxer that was never started, so it is only called
                // when transcodeVideo started it.
                if (muxerStarted) muxer.stop();
                muxer.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Releasing the muxer: " + e);
        }
    }

    /**
     * An EGL window surface on the encoder's input Surface, with a recordable GLES 2 context.
     */
    private static class InputSurface {
        /**
         * A config attribute that this code asks to be 1 in eglChooseConfig, so the chosen config
         * must be recordable.
         */
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;

        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private Surface surface;

        InputSurface(Surface surface) {
            this.surface = surface;
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Fills version[0] and version[1] with the EGL major and minor version; their values
            // are not used further.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed");
            }
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            // Asks for at most one matching config; a count of 0 means the device offers none with
            // 8-bit RGB, ES 2 and the recordable attribute.
            if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0) {
                throw new RuntimeException("No recordable EGL config");
            }
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // A GLES 2 context that shares with no other; the texture in OutputSurface belongs to
            // it because it is created while this context is current.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            checkEglError("eglCreateContext");
            int[] surfaceAttributes = {EGL14.EGL_NONE};
            // The window surface draws straight into the encoder's input Surface, so every
            // swapBuffers hands one frame to the encoder.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttributes, 0);
            checkEglError("eglCreateWindowSurface");
        }

        void makeCurrent() {
            // Binds the same surface for drawing and reading on the calling thread; all later GL
            // calls in this class's users depend on it.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        void swapBuffers() {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }

        void setPresentationTime(long nanoseconds) {
            // Sets the time the encoder sees for the frame handed over by the next swapBuffers, so
            // it must be called before that swap.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nanoseconds);
        }

        void release() {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // Unbinds the context before destroying it; the fields are reset afterwards so a
                // second release makes no EGL calls.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(eglDisplay);
            }
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
            if (surface != null) {
                // This is the Surface from encoder.createInputSurface, released here rather than
                // by the encoder.
                surface.release();
                surface = null;
            }
        }

        private static void checkEglError(String operation) {
            // Reads and clears the last EGL error on this thread, so it only checks the call made
            // just before it.
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(operation + ": EGL error 0x" + Integer.toHexString(error));
            }
        }
    }

    /**
     * The decoder's output: a SurfaceTexture on an external texture, drawn as a full-screen quad
     * into the current EGL surface.
     */
    private static class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Passes the quad corner through unchanged and turns the texture coordinate with the
         * SurfaceTexture's transform matrix.
         */
        private static final String VERTEX_SHADER =
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n";
        /**
         * An external OES sampler is required to read a SurfaceTexture's texture, hence the
         * extension line.
         */
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
        /** x, y of the quad's corners as a triangle strip, then u, v. */
        private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        /**
         * Texture corners in the same order as the positions, so the whole decoded frame is mapped
         * onto the whole surface.
         */
        private static final float[] QUAD_TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

        private final int width;
        private final int height;
        /**
         * Refreshed from the SurfaceTexture before each draw, since the transform can differ
         * between frames.
         */
        private final float[] textureMatrix = new float[16];
        /**
         * frameLock guards frameAvailable, which onFrameAvailable sets and awaitNewImage clears.
         */
        private final Object frameLock = new Object();
        private boolean frameAvailable;

        private int program;
        private int textureId;
        private int positionHandle;
        private int textureCoordHandle;
        private int textureMatrixHandle;
        private final FloatBuffer positions = asFloatBuffer(QUAD_POSITIONS);
        private final FloatBuffer textureCoords = asFloatBuffer(QUAD_TEXTURE_COORDS);

        private SurfaceTexture surfaceTexture;
        private Surface surface;

        OutputSurface(int width, int height) {
            this.width = width;
            this.height = height;
            // Needs the encoder's EGL context to be current on this thread, as every GL call in
            // this constructor does.
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            textureMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // Linear filtering smooths the frame as it is scaled to the output size; clamping
            // stops edge pixels from wrapping around.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            // The Surface handed to the decoder; frames it renders appear in textureId only after
            // updateTexImage.
            surface = new Surface(surfaceTexture);
        }

        Surface getSurface() {
            return surface;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            // Called from a different thread than the transcoding loop, hence the lock and
            // notifyAll.
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }

        /**
         * Waits for the decoder's frame and latches it into the texture.
         */
        void awaitNewImage() {
            synchronized (frameLock) {
                // The deadline is fixed before the loop, so spurious wakeups do not reset the
                // 2,500 ms limit.
                long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
                while (!frameAvailable) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new RuntimeException("Timed out waiting for a decoded frame");
                    }
                    try {
                        frameLock.wait(left);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into an
                        // exception.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted waiting for a decoded frame", e);
                    }
                }
                // Cleared while holding the lock, so the next call waits for the next frame rather
                // than reusing this one.
                frameAvailable = false;
            }
            // Called outside the lock; it latches the newest frame into the texture and must run
            // on the thread where the context is current.
            surfaceTexture.updateTexImage();
        }

        void drawImage() {
            surfaceTexture.getTransformMatrix(textureMatrix);
            // Drawing the full quad into a viewport of the output size is what scales each frame
            // down.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            GLES20.glUniformMatrix4fv(textureMatrixHandle, 1, false, textureMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Blocks until the drawing is finished, before the caller sets the time and swaps.
            GLES20.glFinish();
        }

        void release() {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            // The texture is deleted without checking its id; this relies on the context still
            // being current.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }

        private static FloatBuffer asFloatBuffer(float[] values) {
            // Four bytes per float in a direct, native-order buffer, the form GL reads for
            // client-side vertex arrays.
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // put moves the position to the end; it is reset to 0 so GL reads from the first
            // value.
            buffer.put(values).position(0);
            return buffer;
        }

        private static int createProgram(String vertexSource, String fragmentSource) {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // On a link failure the log is read before the program is deleted, because it can't be
            // read afterwards.
            if (linked[0] != GLES20.GL_TRUE) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Can't link the frame program: " + log);
            }
            return program;
        }

        private static int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A status of 0 means compilation failed; the shader's log goes into the exception
            // message.
            if (compiled[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Can't compile shader: " + log);
            }
            return shader;
        }
    }
}
