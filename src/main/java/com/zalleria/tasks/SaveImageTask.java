/*
 * Saves a bitmap to a newly created image file in the background, then registers that file with
 * the gallery. The constructor creates the file and cancels the task if creation fails, so
 * doInBackground skips the save. After saving, the callback gets the file's URI string.
 */
package com.zalleria.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalleria.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<Void, Void, Void> {

    private Bitmap image;
    private File file;
    private ImageSavedCallback callback;
    private Context context;

    public SaveImageTask(Context context, Bitmap image, ImageSavedCallback callback) {
        this(context, image, null, callback);
    }

    public SaveImageTask(Context context, Bitmap image, String filename, ImageSavedCallback callback) {
        // A non-null name gets a leading slash, so "pic.jpg" becomes "/pic.jpg".
        if (filename != null && filename.charAt(0) != '/') {
            filename = "/" + filename;
        }
        try {
            // A null filename is passed through as it is, which leaves the choice of name to
            // ImageUtils.
            file = ImageUtils.createImageFile(context, filename);

        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
        }

        this.image = image;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled()) {
            ImageUtils.saveImage(context, image, file.getAbsolutePath());
            if (callback != null) {
                // This runs on the background thread, so the callback must not touch views
                // directly.
                callback.onImageSaved(Uri.fromFile(file).toString());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask skips onPostExecute for a cancelled task, so a failed file creation never gets
        // here.
        ImageUtils.addMediaToGallery(context, file);
    }

    public interface ImageSavedCallback {
        void onImageSaved(String uri);
    }

}
