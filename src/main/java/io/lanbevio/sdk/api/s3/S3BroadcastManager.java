package io.lanbevio.sdk.api.s3;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zalleria.AWSImageHelper;

import io.lanbevio.sdk.PreferenceUtils;
import io.lanbevio.sdk.api.json.HlsStream;
import io.lanbevio.sdk.av.Broadcaster;
import io.lanbevio.sdk.event.S3UploadEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads one broadcast's HLS stream to S3 while it is written, on a thread of its own: each
 * segment the Broadcaster queues, and after each segment the playlist "all.m3u8", which lists the
 * segments uploaded so far. The playlist's entries are those the Broadcaster keeps in the
 * "pendingupload-" + stream id setting; the playlist is also written to the stream's folder, where
 * the app plays its own broadcasts from.
 * <p/>
 * A manager without a Broadcaster finishes a stream an earlier run left unfinished: it uploads
 * every listed segment still in the folder, and a playlist that ends the stream.
 * <p/>
 * The thread ends when the stream has ended (its last segment is up), or when the recording is
 * over and nothing has come for a while. Once every listed segment is up, the stream is taken off
 * the "pendinguploadstreams" setting; otherwise it stays there to be finished later.
 */
public class S3BroadcastManager implements Runnable {
    private static final String TAG = "S3BroadcastManager";

    /**
     * A segment's number, from a playlist line with its name ("index12.ts\n" gives 12).
     */
    public static final Pattern tsIndexPatternWithNewLine = Pattern.compile("index(\\d+)\\.ts\n");

    private static final String MANIFEST_NAME = "all.m3u8";
    private static final String ENDLIST = "#EXT-X-ENDLIST\n";
    private static final String PENDING_UPLOAD_STREAMS = "pendinguploadstreams";
    private static final String PENDING_UPLOAD_PREFIX = "pendingupload-";
    private static final Pattern EXTINF_PATTERN = Pattern.compile("#EXTINF:([0-9.]+),");
    // How long the thread waits for more segments once the recording is over
    private static final long IDLE_AFTER_RECORDING_MS = 5000;

    public interface OnFirstManifestUploadedCallback {
        /**
         * @param streamId the playlist's path on S3, "/" + bucket + "/" + key
         * @param xmppId   the stream's id, which is the id of its chat message
         */
        void onFirstManifestUploaded(String streamId, String xmppId);
    }

    public interface OnThreadStartAndShutDownCallback {
        void onThreadStart(String streamUUID);

        void onThreadShutdown(String streamUUID);
    }

    private static class Upload {
        final String bucket;
        final String key;
        final File file;

        Upload(String bucket, String key, File file) {
            this.bucket = bucket;
            this.key = key;
            this.file = file;
        }
    }

    private Context mContext;
    private final Broadcaster mBroadcaster;
    private final HlsStream mStream;
    private final AWSCredentials mCredentials;
    private String mRegion;
    private OnFirstManifestUploadedCallback mOnFirstManifestUploadedCallback;
    private OnThreadStartAndShutDownCallback mOnThreadStartAndShutDownCallback;
    private final LinkedBlockingQueue<Upload> mQueue = new LinkedBlockingQueue<>();

    // Used on the upload thread only
    private AmazonS3 mS3;
    private final Set<String> mUploadedSegments = new HashSet<>();
    private String mLastUploadedSegment;
    private boolean mManifestUploaded;
    private boolean mSegmentReceived;
    private String mProgramDateTime;

    /**
     * @param broadcaster the broadcast being recorded, or null to finish a stream of an earlier run
     * @param credentials the stream's temporary AWS credentials
     */
    public S3BroadcastManager(Context context, Broadcaster broadcaster, HlsStream stream, AWSCredentials credentials) {
        mContext = context;
        mBroadcaster = broadcaster;
        mStream = stream;
        mCredentials = credentials;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The AWS region of the bucket, e.g. "us-east-1". It isn't used when the app points S3 at an
     * endpoint of its own.
     */
    public void setRegion(String region) {
        mRegion = region;
    }

    public void setOnFirstManifestUploadedCallback(OnFirstManifestUploadedCallback callback) {
        mOnFirstManifestUploadedCallback = callback;
    }

    public void setOnThreadStartAndShutDownCallback(OnThreadStartAndShutDownCallback callback) {
        mOnThreadStartAndShutDownCallback = callback;
    }

    /**
     * Queues a segment; it may be queued before the thread starts.
     */
    public void queueUpload(String bucket, String key, File file) {
        mQueue.add(new Upload(bucket, key, file));
    }

    /**
     * Starts the upload thread. The start is reported at once, so a second manager for the same
     * stream isn't made meanwhile.
     */
    public void startUploadThread() {
        if (mOnThreadStartAndShutDownCallback != null) {
            mOnThreadStartAndShutDownCallback.onThreadStart(mStream.getUUID());
        }
        new Thread(this, TAG + " " + mStream.getUUID()).start();
    }

    @Override
    public void run() {
        mS3 = new AWSImageHelper(mContext).createS3Client(mCredentials, null);
        if (mRegion != null && TextUtils.isEmpty(mContext.getString(com.zalleria.R.string.s3_endpoint))) {
            mS3.setRegion(Region.getRegion(Regions.fromName(mRegion)));
        }
        File directory = new File(mStream.getUploadDirectoryPath());
        File firstSegment = new File(directory, "index0.ts");
        mProgramDateTime = new Broadcaster.ISO8601SimpleDateFormat().format(
                new Date(firstSegment.exists() ? firstSegment.lastModified() : System.currentTimeMillis()));
        if (mBroadcaster == null) {
            for (String name : segmentNames(storedPlaylist())) {
                File segment = new File(directory, name);
                if (segment.exists()) {
                    queueUpload(mStream.getBucket(), mStream.getAwsS3Prefix() + "/" + name, segment);
                }
            }
        }

        boolean complete = false;
        long lastUploadTime = System.currentTimeMillis();
        try {
            while (true) {
                Upload upload = mQueue.poll(500, TimeUnit.MILLISECONDS);
                if (upload != null) {
                    uploadSegment(upload);
                    lastUploadTime = System.currentTimeMillis();
                    continue;
                }
                String playlist = storedPlaylist();
                complete = allSegmentsUploaded(playlist, directory);
                if (complete && playlist.endsWith(ENDLIST) || mBroadcaster == null
                        || recordingOver() && System.currentTimeMillis() - lastUploadTime > IDLE_AFTER_RECORDING_MS) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Upload thread of " + mStream.getUUID() + " interrupted");
        }
        uploadManifest(true);

        if (complete) {
            Set<String> pending = PreferenceUtils.getStringSetPreference(mContext, PENDING_UPLOAD_STREAMS);
            pending.remove(mStream.getUUID());
            PreferenceUtils.setStringSetPreference(mContext, PENDING_UPLOAD_STREAMS, pending);
            PreferenceUtils.setStringPreference(mContext, PENDING_UPLOAD_PREFIX + mStream.getUUID(), null);
        }
        if (mBroadcaster != null) {
            mBroadcaster.s3UploadingCompleteForStreamUUID(mStream.getUUID());
        }
        if (mOnThreadStartAndShutDownCallback != null) {
            mOnThreadStartAndShutDownCallback.onThreadShutdown(mStream.getUUID());
        }
        Log.i(TAG, "Upload thread of " + mStream.getUUID() + " done, complete: " + complete);
    }

    private void uploadSegment(Upload upload) {
        mSegmentReceived = true;
        int byteRate;
        try {
            byteRate = put(upload.bucket, upload.key, upload.file, "video/MP2T", null);
        } catch (AmazonClientException e) {
            Log.e(TAG, "Can't upload " + upload.key, e);
            return;
        }
        mUploadedSegments.add(upload.file.getName());
        mLastUploadedSegment = upload.file.getName();
        if (mBroadcaster != null) {
            mBroadcaster.onSegmentUploaded(new S3UploadEvent(mS3.getUrl(upload.bucket, upload.key).toString(), byteRate));
        }
        uploadManifest(false);
    }

    /**
     * Writes and uploads the playlist with the segments uploaded so far; ended adds the end of the
     * stream if the stored entries don't have it yet.
     */
    private void uploadManifest(boolean ended) {
        if (mLastUploadedSegment == null) {
            return;
        }
        String entries = entriesUpTo(storedPlaylist(), mLastUploadedSegment);
        if (ended && !entries.endsWith(ENDLIST)) {
            entries += ENDLIST;
        }
        File manifest = new File(mStream.getUploadDirectoryPath(), MANIFEST_NAME);
        String bucket = mStream.getBucket();
        String key = mStream.getAwsS3Prefix() + "/" + MANIFEST_NAME;
        int byteRate;
        try {
            OutputStream out = new FileOutputStream(manifest);
            try {
                out.write(("#EXTM3U\n"
                        + "#EXT-X-VERSION:6\n"
                        + "#EXT-X-TARGETDURATION:" + targetDuration(entries) + "\n"
                        + "#EXT-X-START:TIME-OFFSET=0\n"
                        + "#EXT-X-PLAYLIST-TYPE:EVENT\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXT-X-PROGRAM-DATE-TIME:" + mProgramDateTime + "\n"
                        + entries).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            byteRate = put(bucket, key, manifest, "application/x-mpegURL", "no-cache");
        } catch (IOException | AmazonClientException e) {
            Log.e(TAG, "Can't upload " + key, e);
            return;
        }
        if (mBroadcaster != null) {
            mBroadcaster.onManifestUploaded(new S3UploadEvent(mS3.getUrl(bucket, key).toString(), byteRate));
        }
        if (!mManifestUploaded) {
            mManifestUploaded = true;
            if (mOnFirstManifestUploadedCallback != null) {
                mOnFirstManifestUploadedCallback.onFirstManifestUploaded("/" + bucket + "/" + key, mStream.getUUID());
            }
        }
    }

    /**
     * Uploads the file and returns the bytes per second it went up at.
     */
    private int put(String bucket, String key, File file, String contentType, String cacheControl) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        if (cacheControl != null) {
            metadata.setCacheControl(cacheControl);
        }
        long start = System.currentTimeMillis();
        mS3.putObject(new PutObjectRequest(bucket, key, file).withMetadata(metadata));
        long millis = Math.max(1, System.currentTimeMillis() - start);
        return (int) (file.length() * 1000 / millis);
    }

    /**
     * The playlist entries the Broadcaster has stored for the stream ("" when none).
     */
    private String storedPlaylist() {
        return PreferenceUtils.getStringPreference(mContext, PENDING_UPLOAD_PREFIX + mStream.getUUID());
    }

    /**
     * The entries up to and with the segment's, and the end of the stream if only that follows.
     */
    private static String entriesUpTo(String entries, String segmentName) {
        int at = entries.indexOf("\n" + segmentName + "\n");
        if (at < 0) {
            return entries;
        }
        String head = entries.substring(0, at + segmentName.length() + 2);
        return entries.substring(head.length()).equals(ENDLIST) ? entries : head;
    }

    private static List<String> segmentNames(String entries) {
        List<String> names = new ArrayList<>();
        for (String line : entries.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                names.add(line);
            }
        }
        return names;
    }

    /**
     * Every listed segment is up, or gone from the folder (so it can't be).
     */
    private boolean allSegmentsUploaded(String entries, File directory) {
        for (String name : segmentNames(entries)) {
            if (!mUploadedSegments.contains(name) && new File(directory, name).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The longest segment rounded to whole seconds (at least 1): HLS wants every segment, rounded,
     * to be no longer than the target duration.
     */
    private static int targetDuration(String entries) {
        double longest = 1;
        Matcher m = EXTINF_PATTERN.matcher(entries);
        while (m.find()) {
            longest = Math.max(longest, Double.parseDouble(m.group(1)));
        }
        return (int) Math.round(longest);
    }

    /**
     * The recorder has moved on from this stream: it stopped after segments of it came, or it
     * records another session now.
     */
    private boolean recordingOver() {
        return !mStream.getUUID().equals(mBroadcaster.getSessionConfig().getUUID())
                || !mBroadcaster.isRecording() && mSegmentReceived;
    }
}
