package com.zalleria.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.NonNull;

import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.MyInfo;

import java.io.ByteArrayOutputStream;

/**
 * Video utility class
 *
 */

public class VideoUtil {

    /**
     * Durations of this many seconds or more are shown with an hours part by formatTimeValue.
     */
    private static final int ONE_HOUR_IN_SEC = 3600;

    /**
     * RenderScript context shared by all YUV conversions.
     */
    private static RenderScript sRenderScript;

    /**
     * Checks if given path is related to the video message or not
     *
     * @param videoPath - provided path to the video
     * @return - boolean value related to the correctness of the result
     */
    public static boolean isVideo(String videoPath){
        // Uses contains rather than endsWith, so a serialized "video|image" string also counts as
        // a video.
        return videoPath != null && videoPath.length() != 0 && (videoPath.contains(".mp4") || videoPath.contains("all.m3u8"));
    }

    /**
     * Returns video path
     *
     * @param fullImagePath - provided file path
     * @return - String with video path
     */
    public static String getVideoPath(String fullImagePath) {
        // Empty input gives an empty path, never null.
        String videoPath = "";

        if (fullImagePath != null && fullImagePath.length() != 0) {

            if(fullImagePath.contains(".mp4")) {
                // Expects the "video|image" form from getSerializedVideoInfo. The last ".mp4|"
                // marks the split and ".mp4" is kept. For "a/b.mp4|a/b.jpg", index = 3 + 4 = 7,
                // giving "a/b.mp4".
                int index = fullImagePath.lastIndexOf(".mp4|") + ".mp4".length();
                videoPath = fullImagePath.substring(0, index);
            }
            else {
                int index = fullImagePath.lastIndexOf("all.m3u8|") + "all.m3u8".length();
                // Stream paths are stored without a host, so the S3 host is prepended here but not
                // for .mp4 paths.
                videoPath = "https://s3.amazonaws.com" + fullImagePath.substring(0, index);
            }
        }
        return videoPath;
    }

    /**
     * Returns image path
     *
     * @param fullImagePath - provided file path
     * @return - String with Thumb path
     */
    public static String getImagePath(String fullImagePath) {
        String imagePath = "";

        if (fullImagePath != null && fullImagePath.length() != 0) {
            int index;
            if(fullImagePath.contains(".mp4"))  {
                index = fullImagePath.lastIndexOf(".mp4|") + ".mp4".length();
            }
            else {
                index = fullImagePath.lastIndexOf("all.m3u8|") + "all.m3u8".length();
            }
            // Skips the "|" after the video part. For "a/b.mp4|a/b.jpg", index is 7 and the result
            // is "a/b.jpg".
            imagePath = fullImagePath.substring(index + 1);
        }
        return imagePath;
    }

    /**
     * Returns noted string with video/image path
     *
     * @param historyRow - model with data
     * @return - String with video/image path data
     */
    public static String getSerializedVideoInfo(ChatHistoryRow historyRow) {

        // getVideoPath and getImagePath split this "video|image" form, so the separator must stay
        // "|".
        return historyRow.getVideoPath() +
                "|" + historyRow.getImagePath();
    }

    public static String getS3VideoLocation(ChatHistoryRow historyRow){

        if(historyRow == null){
            return "";
        }

        // Builds a host-less path from the current user's public token and the row's xmppid.
        return "/videos.media.example/" +
                MyInfo.getMyPublicTokenWithoutServerInfo() +
                "/" + historyRow.xmppid + ".mp4";
    }

    /**
     * Returns null if the source cannot be read or reports no duration; a missing duration makes
     * parseInt throw.
     */
    public static VideoData getVideoData(String sourcePath){
        VideoData videoData = new VideoData();

        // initialize metadata retriever
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // set video source path
            retriever.setDataSource(sourcePath);

            // extract video duration, in milliseconds
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // type conversion to the int
            int timeInMillisec = Integer.parseInt(time);

            // get formatted time format
            String formattedTime = formatTimeValue(timeInMillisec);

            videoData.setDuration(formattedTime);

            Bitmap frameAtTime = null;
            byte[] embeddedPicture = retriever.getEmbeddedPicture();
            // An embedded cover picture is preferred, and a frame of the video is used only when
            // there is none or it fails to decode.
            if (embeddedPicture != null) {
                frameAtTime = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
            }

            if (frameAtTime == null) {
                frameAtTime = retriever.getFrameAtTime();
            }

            // The thumb may still be null if no frame could be taken.
            videoData.setThumb(frameAtTime);
        }
        catch (Exception e){
            e.printStackTrace();
            videoData = null;
        }
        finally {
            try {
                // Release errors are swallowed so they cannot replace the result or the failure
                // already handled.
                retriever.release();
            } catch (Exception e) {}
        }

        return videoData;
    }

    /**
     * Converts time from ms value to the sec value and formats it
     *
     * @param timeInMillisec - time in ms
     * @return - formatted string with video time
     */
    @NonNull
    private static String formatTimeValue(int timeInMillisec) {

        // convert time value from milliseconds to seconds
        float timeInSec = timeInMillisec/(float)1000;
        // round to whole seconds
        int durationServiceTimeRepresentation = Math.round(timeInSec);

        // Hours are shown only when non-zero, and minutes are zero-padded only after hours. 65 s
        // gives "1:05", and 3725 s gives "1:02:05". Math.round rounds half up, so 59500 ms shows
        // as "1:00".
        StringBuilder durationActualTimeRepresentationBuilder = new StringBuilder();

        int minutes, seconds, hours = 0;
        // in case of video is smaller than 1 hour
        if (durationServiceTimeRepresentation < ONE_HOUR_IN_SEC) {
            minutes = durationServiceTimeRepresentation / 60;
            seconds = durationServiceTimeRepresentation % 60;
        }
        // conditional expression for the long video cases
        else {
            hours = durationServiceTimeRepresentation / ONE_HOUR_IN_SEC;
            // get required result of minutes       ((SEC - (HOURS * 3600)) / 60)
            minutes = ((durationServiceTimeRepresentation - hours * ONE_HOUR_IN_SEC) / 60);
            // prepare required seconds result
            seconds = ((durationServiceTimeRepresentation - hours * ONE_HOUR_IN_SEC) % 60);
        }

        // check and append hours value
        if(hours != 0){
            durationActualTimeRepresentationBuilder.append(hours).append(":");
        }

        // check and add prefix "0" of minutes value
        if (minutes < 10 && hours != 0) durationActualTimeRepresentationBuilder.append("0");
        // added minutes
        durationActualTimeRepresentationBuilder.append(minutes).append(":");

        // check and add prefix "0" of seconds value
        if (seconds < 10){
            durationActualTimeRepresentationBuilder.append("0").append(seconds);
        }
        else {
            durationActualTimeRepresentationBuilder.append(seconds);
        }

        return String.valueOf(durationActualTimeRepresentationBuilder);
    }

    /**
     * Inverse of formatTimeValue. "1:02:05" gives 5 + 2*60 + 1*3600 = 3725. A value with no ":"
     * gives 0. If a part fails to parse, the sum of the parts already read is returned.
     */
    public static int fromFormattedTimeFormatToSec(String dateValue){
        int result = 0;

        if(dateValue == null || dateValue.length() == 0 || !dateValue.contains(":")){
            return result;
        }

        try{
            String secValue = dateValue.substring(dateValue.lastIndexOf(":") + 1);
            String minuteAndHourValue = dateValue.substring(0, dateValue.lastIndexOf(":"));

            result += Integer.parseInt(secValue);

            if(minuteAndHourValue.contains(":")){
                String minutesValue = minuteAndHourValue.substring(minuteAndHourValue.lastIndexOf(":") + 1);
                String hoursValue = minuteAndHourValue.substring(0, minuteAndHourValue.lastIndexOf(":"));

                result += Integer.parseInt(minutesValue) * 60;
                result += Integer.parseInt(hoursValue) * 60 * 60;
            }
            else {
                result += Integer.parseInt(minuteAndHourValue) * 60;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Expects NV21 bytes for exactly previewWidth by previewHeight.
     */
    public static Bitmap decodeYUVData(Context context, byte[] bytes, int previewWidth, int previewHeight){
        Bitmap result;

        // decode method depends on the API version
        if (Build.VERSION.SDK_INT >= 18) {
            // The bitmap size must match the width by height output allocation that copyTo fills.
            result = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

            Allocation bmData = renderScriptNV21ToRGBA888(context, previewWidth, previewHeight, bytes);

            // copy data to the output target
            bmData.copyTo(result);
            bmData.destroy();
        } else {
            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, previewWidth, previewHeight, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Round trip through a JPEG at quality 100, then decode back to a Bitmap.
            yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);
            byte[] byteArray = baos.toByteArray();
            result = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }

        return result;
    }

    private static synchronized RenderScript getRenderScript(Context context) {
        if (sRenderScript == null) {
            sRenderScript = RenderScript.create(context.getApplicationContext());
        }
        return sRenderScript;
    }

    @TargetApi(17)
    private static Allocation renderScriptNV21ToRGBA888(Context context, int width, int height, byte[] nv21) {
        // initialize object in terms of Renderscript API
        RenderScript rs = getRenderScript(context);

        // create object which presents NV21 to RGB conversion functionality
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // construct new type that will be used by input allocation object
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        // The input is a flat byte buffer of the whole NV21 frame. A 640 by 480 frame is
        // 640*480*3/2 = 460800 bytes.
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        // construct target type by using size of frame
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        // copy data to the input allocation object
        in.copyFrom(nv21);

        // set input for the conversion object
        yuvToRgbIntrinsic.setInput(in);

        // initialize conversion action
        yuvToRgbIntrinsic.forEach(out);
        in.destroy();
        yuvToRgbIntrinsic.destroy();
        return out;
    }

    public static class VideoData {
        private Bitmap thumb;
        private String duration;

        public Bitmap getThumb() {
            return thumb;
        }

        public void setThumb(Bitmap thumb) {
            this.thumb = thumb;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

    }

}
