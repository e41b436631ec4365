/*
 * Copies an existing video into a newly created video file and registers the copy with the
 * gallery. The constructor names the new file after the last path segment of videoPath.
 * doInBackground copies the file and reports the copy's URI, but only if the file object was
 * created and the task was not cancelled.
 */
package com.zalleria.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

public class SaveVideoTask extends AsyncTask<Void, Void, Void> {

    private File file;
    private String videoPath;
    private VideoSavedCallback callback;
    private Context context;

    public SaveVideoTask(Context context, String videoPath, VideoSavedCallback callback) {
        this.videoPath = videoPath;

        // A path with no slash leaves file null, and the background copy is then skipped.
        if (videoPath != null && videoPath.contains("/")) {
            // The substring keeps the slash, so "/a/b/clip.mp4" gives "/clip.mp4" and the check
            // below adds nothing.
            String filename = videoPath.substring(videoPath.lastIndexOf("/"));

            if (filename.charAt(0) != '/') {
                filename = "/" + filename;
            }
            try {
                file = ImageUtils.createVideoFile(context, filename);

            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
        }

        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled() && videoPath != null && file != null) {
            AndroidUtil.copy(new File(videoPath), file);

            System.out.println("### Uri.fromFile(file).toString(): " + Uri.fromFile(file).toString());
            if (callback != null) {
                // Called on the background thread with the URI of the copy, not of the source
                // file.
                callback.onVideoSaved(Uri.fromFile(file).toString());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Skipped for a cancelled task; when videoPath had no slash, file is still null when it
        // reaches this call.
        ImageUtils.addMediaToGallery(context, file);
    }

    public interface VideoSavedCallback {
        void onVideoSaved(String videoPath);
    }

}
