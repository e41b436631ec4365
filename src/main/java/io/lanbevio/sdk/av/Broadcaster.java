/*
 * Records camera and audio through AVRecorder and turns the written HLS segments into a live
 * stream on S3. It also keeps a pending playlist for each stream in shared preferences. An
 * HlsFileObserver watches the output directory, and the muxer shares this object's EventBus;
 * segment and thumbnail events arrive through the @Subscribe methods. Each segment gets a playlist
 * entry and is then uploaded under a key built from the public token and the session UUID. Uploads
 * wait in a per-UUID queue until processHlsStream supplies credentials and an S3BroadcastManager.
 * Adaptive bitrate reacts to segment size and upload speed. The expected call order is: construct,
 * set listeners, token and bucket, startRecording, processHlsStream, stopRecording, then poll
 * isRecordingComplete.
 */
package io.lanbevio.sdk.av;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.BasicSessionCredentials;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.lanbevio.sdk.Lanbevio;
import io.lanbevio.sdk.PreferenceUtils;
import io.lanbevio.sdk.api.json.HlsStream;
import io.lanbevio.sdk.api.s3.S3BroadcastManager;
import io.lanbevio.sdk.event.BroadcastIsBufferingEvent;
import io.lanbevio.sdk.event.BroadcastIsLiveEvent;
import io.lanbevio.sdk.event.HlsSegmentWrittenEvent;
import io.lanbevio.sdk.event.MuxerFinishedEvent;
import io.lanbevio.sdk.event.S3UploadEvent;
import io.lanbevio.sdk.event.ThumbnailWrittenEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Primary interface for broadcasting.
 * <p/>
 * Extending AVRecorder, this class encodes, muxes, and broadcasts
 * audio and video simultaneously to a live HLS stream on S3.
 */

public class Broadcaster extends AVRecorder {
    private static final boolean VERBOSE = true;	// Lots of logging
    private static final String TAG = "Broadcaster";

    private Context mContext;
    private EventBus mEventBus;
    private BroadcastListener mBroadcastListener;
    private HlsFileObserver mFileObserver;
    private boolean mSentBroadcastLiveEvent;
    /**
     * Wall-clock time in ms of the last onBroadcastStillLive call; it starts at 0, so the first
     * segment written while recording passes the throttle.
     */
    private long lastLiveStatusTime;
    /**
     * Segments closer together than this do not each send a still-live call; with 2000 ms
     * segments, roughly every other segment sends one.
     */
    public static final int LIVE_STATUS_MIN_PERIOD = 3000;	// Minimum period to wait in ms, before sending another
    // broadcast live status hook.

    private int mVideoBitrate;						// desired bitrate for video encoding, kept for adaptive bitrate
    /**
     * Bytes per second from the last segment upload; 0 means nothing has been measured yet, and
     * onSegmentWritten then raises the bitrate without a bandwidth cap.
     */
    private int mLastRealizedBandwidthBytesPerSec;	// Last observed bandwitdh from segment upload
    /**
     * Floor in bits per second, applied only when onSegmentUploaded lowers the bitrate.
     */
    private static final int MIN_BITRATE = 300000;
    private Runnable onFirstFrameSavedRunnable;
    private S3BroadcastManager.OnFirstManifestUploadedCallback onFirstManifestUploadedCallback;
    private S3BroadcastManager.OnThreadStartAndShutDownCallback onS3ThreadStartAndShutDownCallback;
    /**
     * Supplied by the caller; it is drained into a DATERANGE tag each time a segment's playlist
     * entry is built.
     */
    private ArrayList<JSONObject> textOverlayChangesContainer;
    private SimpleDateFormat iso8601SimpleDateFormat = new Broadcaster.ISO8601SimpleDateFormat();
    /**
     * Pulls the number out of names such as index12.ts; that number becomes the DATERANGE ID.
     */
    Pattern tsIndexPattern = Pattern.compile("index(\\d+)\\.ts");
    /**
     * First component of every S3 key built by keyForFilename.
     */
    private String publicTokenForS3Use;
    private String awsBucket;
    /**
     * Time of the last stopRecording in ms, used for the muxing grace period; reset sets it back
     * to 0.
     */
    private long timeStoppedRecording;
    /**
     * A manager stored under a UUID means credentials have arrived for that stream, so its
     * segments upload right away instead of being queued.
     */
    private HashMap<String, S3BroadcastManager> streamUuidToS3ManagerMap = new HashMap<String, S3BroadcastManager>();
    /**
     * Key and file pairs held in write order until a manager exists for their stream.
     */
    private HashMap<String, ArrayDeque<Pair<String, File>>> streamUuidToS3UploadQueueMap = new HashMap<String, ArrayDeque<Pair<String, File>>>();
    /**
     * Becomes true after the last segment is handled, or after the muxing grace period in
     * isRecordingComplete runs out.
     */
    private boolean finalSegmentWritten = false;
    /**
     * One retriever shared by all segments; it is pointed at each new file to read its duration.
     */
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();


    /**
     * init runs after super so that getSessionConfig, which AVRecorder sets up, is already
     * available.
     */
    public Broadcaster(Context context, SessionConfig config) throws IOException {
        super(config, context);
        init(context);
    }

    /**
     * Any earlier observer is stopped first, so only one observer watches the output directory at
     * a time.
     */
    protected void initFileObserver(SessionConfig config) {
        System.out.println("### initFileObserver");
        String watchDir = new File(config.getOutputDirectory()).getAbsolutePath();
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        mFileObserver = new HlsFileObserver(watchDir, mEventBus);
        mFileObserver.startWatching();
        Log.i(TAG, "Watching " + watchDir);
    }

    protected void init(Context context) {
        mContext = context;
        mVideoBitrate = getSessionConfig().getVideoBitrate();
        Log.i(TAG, "Initial video bitrate : " + mVideoBitrate);
        mLastRealizedBandwidthBytesPerSec = 0;
        mSentBroadcastLiveEvent = false;
        mEventBus = new EventBus(TAG);
        mEventBus.register(this);
        getSessionConfig().getMuxer().setEventBus(mEventBus);
    }

    public void setBroadcastListener(BroadcastListener listener) {
        mBroadcastListener = listener;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Primary control method to begin streaming
     */
    @Override
    public void startRecording() {

        // The directory is created before the observer is pointed at it.
        new File(getSessionConfig().getOutputDirectory()).mkdirs();

        initFileObserver(getSessionConfig());
        super.startRecording();
        // Clears the live flag for the new recording, so the next manifest upload can announce the
        // broadcast again.
        mSentBroadcastLiveEvent = false;
        // The thumbnail produced by this request comes back as a ThumbnailWrittenEvent.
        mCamEncoder.requestThumbnailOnFrameWithScaling(2, 1);
    }

    public void processHlsStream(HlsStream stream) {
        Log.i(TAG, "got StartStreamResponse");
        onGotStreamResponse(stream);
    }

    /**
     * Builds temporary credentials from the stream response and configures a manager for them. It
     * then registers the manager and flushes queued uploads before the upload thread starts, so
     * segments written before credentials arrived are handed over first.
     */
    private void onGotStreamResponse(HlsStream stream) {
        Log.i(TAG, "Got hls start stream " + stream);
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(stream.getAwsKey(), stream.getAwsSecret(), stream.getToken());
        S3BroadcastManager s3BroadcastManager = new S3BroadcastManager(mContext, this, stream, sessionCredentials);
        s3BroadcastManager.setRegion(stream.getRegion());
        s3BroadcastManager.setContext(mContext.getApplicationContext());
        s3BroadcastManager.setOnFirstManifestUploadedCallback(onFirstManifestUploadedCallback);
        s3BroadcastManager.setOnThreadStartAndShutDownCallback(onS3ThreadStartAndShutDownCallback);
        submitQueuedUploadsToS3(stream.getUUID(), s3BroadcastManager);
        s3BroadcastManager.startUploadThread();
        // Buffering is announced here; the live event follows only when the first manifest upload
        // reaches onManifestUploaded.
        mEventBus.post(new BroadcastIsBufferingEvent());
        if (mBroadcastListener != null)
            mBroadcastListener.onBroadcastStart();
    }


    public byte[] getThumbnameData() {
        return getSessionConfig().getThumbnailData();
    }

    public boolean isLive() {
        return mSentBroadcastLiveEvent;
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        // Stamped after the superclass stops, which starts the grace period that
        // isRecordingComplete checks.
        timeStoppedRecording = System.currentTimeMillis();

    }

    public void setGIFCreationCallback(EglSurfaceBase.GIFCreationCallback creationCallback) {
        if (mCamEncoder != null) {
            mCamEncoder.setGIFCreationCallback(creationCallback);
        }
    }

    public void setOnFirstFrameSavedRunnable(Runnable onFirstFrameSavedRunnable) {
        this.onFirstFrameSavedRunnable = onFirstFrameSavedRunnable;
    }

    public void setOnFirstManifestUploadedCallback(S3BroadcastManager.OnFirstManifestUploadedCallback onFirstManifestUploadedCallback) {
        this.onFirstManifestUploadedCallback = onFirstManifestUploadedCallback;
    }

    public void setOnS3ThreadStartAndShutDownCallback(S3BroadcastManager.OnThreadStartAndShutDownCallback onS3ThreadStartAndShutDownCallback) {
        this.onS3ThreadStartAndShutDownCallback = onS3ThreadStartAndShutDownCallback;
    }



    public void setAwsBucket(String awsBucket) {
        this.awsBucket = awsBucket;
    }

    @Subscribe
    public void onSegmentWritten(HlsSegmentWrittenEvent event) {
        try {
            // A segment arriving after recording has stopped is treated as the final one, so its
            // playlist entry gets ENDLIST.
            boolean isLastEntry = !isRecording();
            Log.i(TAG, "onSegmentWritten. Last segment? " + isLastEntry);

            File segment = event.getSegment();
            // A playlist entry that can't be made is printed, and the segment is still uploaded.
            try {
                generateAndSaveNewM3U8InfoForSegment(segment, isLastEntry);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The listener held in the static Lanbevio accessor receives the stop;
            // mBroadcastListener is not told here.
            if (isLastEntry && Lanbevio.getBroadcastListener() != null) {
                Log.i(TAG, "Sending onBroadcastStop");
                Lanbevio.getBroadcastListener().onBroadcastStop();
            }
            if (mBroadcastListener != null && isRecording() && System.currentTimeMillis() - lastLiveStatusTime >= LIVE_STATUS_MIN_PERIOD) {
                mBroadcastListener.onBroadcastStillLive(null);
                lastLiveStatusTime = System.currentTimeMillis();
            }

            // For example, token tok, UUID u1 and file index3.ts give the key tok/u1/index3.ts.
            String key = keyForFilename(segment.getName());
            queueOrSubmitUpload(key, segment);

            if (Lanbevio.isKitKat() && getSessionConfig().isAdaptiveBitrate() && isRecording()) {
                // Raise the bitrate when the segment came out well below the expected size
                long realizedSegmentBytes = segment.length();
                // Expected bytes are (audio bps / 8 + video bps / 8) × segment duration. For
                // example, 128000 audio, 1000000 video and 2 give (16000 + 125000) × 2 = 282000
                // bytes.
                long expectedSegmentBytes = (long) Math.round((getSessionConfig().getAudioBitrate() / 8 + mVideoBitrate / 8) * getSessionConfig().getHlsSegmentDuration());
                float ratio = (float) realizedSegmentBytes / (float) expectedSegmentBytes;
                Log.i(TAG, "OnSegmentWritten. Segment size: " + realizedSegmentBytes / 1000 + "kB. ratio: " + ratio);
                // A 150000-byte segment against 282000 gives a ratio of about 0.53. The bitrate is
                // then multiplied by about 1.88, giving roughly 1880000, unless the measured
                // bandwidth × 8 is lower (200000 B/s caps it at 1600000).
                if (ratio < 0.7) {
                    if (mLastRealizedBandwidthBytesPerSec != 0) {
                        // Scale our video bitrate to no more than the realized bandwidth
                        mVideoBitrate = (int) Math.min((float) mVideoBitrate * (1.f / ratio), (mLastRealizedBandwidthBytesPerSec * 8));

                    } else {
                        mVideoBitrate = (int) ((float) mVideoBitrate * (1.f / ratio));
                    }
                    Log.i(TAG, "Scaling video bitrate to " + mVideoBitrate + " bps");
                    adjustVideoBitrate(mVideoBitrate);

                }
            }
            // After the last segment this object leaves the bus, so no later events reach it;
            // reset creates a new bus for the next session.
            if (isLastEntry) {
                mEventBus.unregister(this);
                finalSegmentWritten = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String keyForFilename(String fileName) {
        return publicTokenForS3Use + "/" + getSessionConfig().getUUID() + "/" + fileName;
    }

    /**
     * Only acts while recording with adaptive bitrate on KitKat or later. If upload bytes per
     * second fall below the encoder's output (video + audio) / 8, video is set to the bandwidth ×
     * 8, kept between MIN_BITRATE and the configured bitrate. For example, 100000 B/s against
     * 1000000 video and 128000 audio (141000 B/s) gives min(800000, 1000000) = 800000.
     */
    public void onSegmentUploaded(S3UploadEvent uploadEvent) {
        try {
            if (Lanbevio.isKitKat() && getSessionConfig().isAdaptiveBitrate() && isRecording()) {
                // Scale down target bitrate to fit if necessary
                mLastRealizedBandwidthBytesPerSec = uploadEvent.getUploadByteRate();
                Log.i(TAG, "Bandwidth: " + mLastRealizedBandwidthBytesPerSec / 1000.0 + " kBps. Encoder: " + (mVideoBitrate + getSessionConfig().getAudioBitrate()) / 8 / 1000.0 + " kBps");
                if (mLastRealizedBandwidthBytesPerSec < (mVideoBitrate + getSessionConfig().getAudioBitrate()) / 8) {
                    // Scale video bitrate to the last upload speed (converted to bits)
                    mVideoBitrate = Math.max(Math.min(mLastRealizedBandwidthBytesPerSec * 8, getSessionConfig().getVideoBitrate()), MIN_BITRATE);
                    Log.i(TAG, String.format("Adjusting video bitrate to %f kBps. Bandwidth: %f kBps", (double) mVideoBitrate / 8000, (double) mLastRealizedBandwidthBytesPerSec / (double) 1000));
                    adjustVideoBitrate(mVideoBitrate);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "OnSegUpload excep");
            e.printStackTrace();
        }
    }

    /**
     * Only the first manifest upload after start or reset posts BroadcastIsLiveEvent and calls
     * onBroadcastLive; later uploads just log.
     */
    public void onManifestUploaded(S3UploadEvent uploadEvent) {
        String uploadUrl = uploadEvent.getDestinationUrl();
        Log.i(TAG, "##### onManifestUploaded: " + uploadUrl);
        if (!mSentBroadcastLiveEvent) {
            mEventBus.post(new BroadcastIsLiveEvent(null));
            mSentBroadcastLiveEvent = true;
            if (mBroadcastListener != null) {
                mBroadcastListener.onBroadcastLive(null);
            }
        }
    }

    /**
     * Reads the thumbnail file's bytes into the session config before running the first-frame
     * runnable, so the runnable can read them through getThumbnameData.
     */
    @Subscribe
    public void onThumbnailWritten(ThumbnailWrittenEvent e) {
        try {
            byte[] thumbnailData = loadDataFromUri(Uri.fromFile(e.getThumbnailFile()));
            getSessionConfig().setThumbnailData(thumbnailData);
            if (onFirstFrameSavedRunnable != null) {
                onFirstFrameSavedRunnable.run();
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error writing thumbanil");
            ex.printStackTrace();
        }
    }

    /**
     * Reads all bytes behind a content or file Uri. It returns null if the resolver gives no
     * stream or if reading throws; streams that were opened are closed in finally, and close
     * errors are ignored.
     */
    public byte[] loadDataFromUri(Uri uri) {
        byte[] data = null;
        ByteArrayOutputStream buffer = null;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(uri);
            if (is != null) {
                is = new BufferedInputStream(is);
                buffer = new ByteArrayOutputStream();
                copyStream(is, buffer);
                data = buffer.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception e) { //skip
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) { //skip
                }
            }
        }
        return data;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a null stream on either side copies
     * nothing, and the caller's streams are left open.
     */
    public void copyStream(final InputStream in, final OutputStream out) throws IOException {
        if (in == null || out == null) {
            return;
        }
        byte buffer[] = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public void onThumbnailUploaded(S3UploadEvent uploadEvent) {
    }

    /**
     * Guava posts a DeadEvent for any event on this bus that has no subscriber; it is only logged.
     */
    @Subscribe
    public void onDeadEvent(DeadEvent e) {
        Log.i(TAG, "DeadEvent ");
    }

    @Subscribe
    public void onMuxerFinished(MuxerFinishedEvent e) {
    }

    /**
     * A new bus is needed because the last segment of the previous session unregistered this
     * object from the old one. Adaptive bitrate state, the live flag and the completion flags all
     * return to their start values for the new config.
     */
    @Override
    public void reset(SessionConfig config) throws IOException {
        super.reset(config);
        mEventBus = new EventBus(TAG);
        mEventBus.register(this);
        getSessionConfig().getMuxer().setEventBus(mEventBus);
        mSentBroadcastLiveEvent = false;
        mVideoBitrate = config.getVideoBitrate();
        mLastRealizedBandwidthBytesPerSec = 0;
        finalSegmentWritten = false;
        timeStoppedRecording = 0;
    }

    /**
     * Whether a manager exists is checked against the current session UUID each time.
     */
    private void queueOrSubmitUpload(String key, File file) {
        if (streamUuidToS3ManagerMap.get(getSessionConfig().getUUID()) != null) {
            submitUpload(key, file);
        } else {
            Log.i(TAG, "queueing " + key + " until S3 Credentials available");
            queueUpload(key, file);
        }
    }

    /**
     * Creates the queue for the current UUID on first use, then appends to it in write order.
     */
    private void queueUpload(String key, File file) {
        if (streamUuidToS3UploadQueueMap.get(getSessionConfig().getUUID()) == null) {
            streamUuidToS3UploadQueueMap.put(getSessionConfig().getUUID(), new ArrayDeque<Pair<String, File>>());
        }
        streamUuidToS3UploadQueueMap.get(getSessionConfig().getUUID()).add(new Pair<>(key, file));
    }

    /**
     * Stores the manager before flushing, so segments written after this point go directly to it.
     * It returns how many queued entries were handed over, or 0 when nothing was queued.
     */
    private int submitQueuedUploadsToS3(String streamUUID, S3BroadcastManager s3BroadcastManager) {
        streamUuidToS3ManagerMap.put(streamUUID, s3BroadcastManager);
        if (streamUuidToS3UploadQueueMap.get(streamUUID) == null) {
            return 0;
        }
        int size = streamUuidToS3UploadQueueMap.get(streamUUID).size();
        for (Pair<String, File> pair : streamUuidToS3UploadQueueMap.get(streamUUID)) {
            submitUpload(pair.first, pair.second);
        }
        return size;
    }

    private void submitUpload(String key, File file) {
        streamUuidToS3ManagerMap.get(getSessionConfig().getUUID()).queueUpload(awsBucket, key, file);
    }

    /**
     * Adds the session UUID to the pendinguploadstreams preference set if it is missing. It then
     * builds this segment's playlist lines and appends them to the preference string
     * pendingupload-<UUID>.
     */
    protected void generateAndSaveNewM3U8InfoForSegment(File segment, boolean isLastEntry) {
        String m3u8Info = "";
        Set<String> pendingUploadStreamIDs = PreferenceUtils.getStringSetPreference(mContext, "pendinguploadstreams");
        String messageId = getSessionConfig().getUUID();

        if (!(pendingUploadStreamIDs.contains(messageId))) {
            pendingUploadStreamIDs.add(messageId);
            PreferenceUtils.setStringSetPreference(mContext, "pendinguploadstreams", pendingUploadStreamIDs);
        }


        // Overlay changes collected since the previous segment are tagged on this segment.
        String textOverlayChangesEncodedString = textOverlayChangesToBase64String(); // retrieve any changes to text overlay before the segment was written
        if (textOverlayChangesEncodedString != null) {

            Matcher m = tsIndexPattern.matcher(segment.getName());
            // Stays -1 when the file name does not match indexN.ts.
            int tsFileIndex = -1;
            if (m.find()) {
                tsFileIndex = Integer.valueOf(m.group(1));
            }
            m3u8Info = m3u8Info + "#EXT-X-DATERANGE:ID=\"" + tsFileIndex + "\",START-DATE=\""
                    + iso8601SimpleDateFormat.format(new Date())
                    + "\",X-TEXT-OVERLAY=\""
                    + textOverlayChangesEncodedString
                    + "\"\n";
        }

        mediaMetadataRetriever.setDataSource(mContext, Uri.fromFile(segment));
        String duration;
        // The duration comes in milliseconds as text; for example, 2040 gives 2.04 seconds and the
        // text 2.04. Locale.US keeps a dot as the decimal separator.
        String durationInMillis = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durationInMillis != null) {
            Float durationInSec = Long.parseLong(durationInMillis) / 1000.0f;
            duration = String.format(Locale.US, "%.2f", durationInSec);
        } else {
            // A segment whose duration cannot be read is listed as 1.00 seconds.
            duration = String.format(Locale.US, "%.2f", 1.0f);
        }
        m3u8Info = m3u8Info + "#EXTINF:" + duration + ",\n" + segment.getName() + "\n";
        if (isLastEntry)
            m3u8Info = m3u8Info + "#EXT-X-ENDLIST\n";
        // A trailing ENDLIST in the stored text is removed before appending, so ENDLIST can only
        // appear at the end of the whole playlist.
        String oldm3u8Info = PreferenceUtils.getStringPreference(mContext, "pendingupload-" + messageId);
        if (oldm3u8Info.endsWith("#EXT-X-ENDLIST\n")) {
            oldm3u8Info = oldm3u8Info.substring(0, oldm3u8Info.length() - "#EXT-X-ENDLIST\n".length());
        }
        PreferenceUtils.setStringPreference(mContext, "pendingupload-" + messageId, oldm3u8Info + m3u8Info);
    }

    public void setTextOverlayChangesContainer(ArrayList<JSONObject> textOverlayChangesContainer) {
        this.textOverlayChangesContainer = textOverlayChangesContainer;
    }

    /**
     * The list's toString joins each JSON object inside brackets. That text is Base64-encoded
     * without line breaks and the list is cleared, so each change is reported only once. It
     * returns null when no changes are pending.
     */
    public String textOverlayChangesToBase64String() {
        // Stores all of the changes made to the overlay text as a base64 string
        // Then it clears the array for future changes to be saved
        String textOverlayChangesEncoded = null;
        if (textOverlayChangesContainer.size() == 0) {
            return null;
        } else {
            textOverlayChangesEncoded = Base64.encodeToString(textOverlayChangesContainer.toString().getBytes(), Base64.NO_WRAP);
            textOverlayChangesContainer.clear();
        }
        return textOverlayChangesEncoded;
    }


    public SimpleDateFormat getIso8601SimpleDateFormat() {
        return iso8601SimpleDateFormat;
    }


    /**
     * Writes and reads ISO 8601 times whose zone offset contains a colon.
     */
    public static class ISO8601SimpleDateFormat extends SimpleDateFormat {
        public ISO8601SimpleDateFormat() {
            super("yyyy-MM-dd'T'HH:mm:ssZ");
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo,
                                   FieldPosition pos) {
            // Z produces an offset such as +0530; inserting a colon two characters from the end
            // turns it into +05:30.
            StringBuffer rfcFormat = super.format(date, toAppendTo, pos);
            return rfcFormat.insert(rfcFormat.length() - 2, ":");
        }

        @Override
        public Date parse(String text, ParsePosition pos) {
            if (text.length() > 3)
                text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
            return super.parse(text, pos);
        }
    }

    public boolean isRecordingComplete() {
        // Muxing gets 2000 ms after stopRecording to finish. After that the final segment is
        // treated as written and the muxer is forced to stop. While recording, the period never
        // counts as exceeded.
        boolean maxTimeToFinishMuxingExceeded = !isRecording() && (System.currentTimeMillis() - timeStoppedRecording) > (float) 2000;
        if ((!isRecording() && maxTimeToFinishMuxingExceeded)) {
            finalSegmentWritten = true;
        }
        // Assumes the session's muxer is an FFmpegMuxer; any other muxer makes this cast throw.
        boolean muxerLooperIsQuit = ((FFmpegMuxer) getSessionConfig().getMuxer()).isLooperQuit();
        if (!muxerLooperIsQuit && maxTimeToFinishMuxingExceeded) {
            getSessionConfig().getMuxer().forceStop();
        }
        // Both conditions must hold, so callers poll this method until it returns true.
        return (muxerLooperIsQuit && finalSegmentWritten);
    }

    public void setPublicTokenForS3Use(String publicToken) {
        publicTokenForS3Use = publicToken;
    }

    /**
     * Drops the manager and any queue for the stream; segments for that UUID written later are
     * queued again until a new manager is registered.
     */
    public void s3UploadingCompleteForStreamUUID(String streamUUID) {
        streamUuidToS3ManagerMap.remove(streamUUID);
        streamUuidToS3UploadQueueMap.remove(streamUUID);
    }

    /**
     * Delegates to the camera encoder.
     */
    public boolean isSurfaceTextureReadyForDisplay() {
        return mCamEncoder.isSurfaceTextureReadyForDisplay();
    }

}
