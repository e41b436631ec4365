/*
 * Makes sure each given image is stored locally, then hands the local paths to a callback for
 * forwarding. The constructor shows a modal progress dialog at once. doInBackground downloads each
 * image that is not already stored. onPostExecute and onCancelled both dismiss the dialog, and
 * only onPostExecute passes the paths on.
 */
package com.zalleria.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalleria.R;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareImageTask extends AsyncTask<Void, Void, String[]> {
    private Context mContext;
    private String[] mImageUrls;
    private ForwardImageCallback mCallback;
    private ProgressDialog mProgressDialog;

    public interface ForwardImageCallback {
        void forwardImages(String[] imagePaths);
    }

    public ShareImageTask(Context context, String[] imageUrls, ForwardImageCallback callback) {
        mImageUrls = imageUrls;
        mContext = context;
        if (imageUrls != null && imageUrls.length > 1) {
                    // The plural message is used for two or more URLs; one URL, zero URLs or a
                    // null array get the singular text.
                    mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.downloading_images), true);
        } else {
                    mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.downloading_image), true);
        }
        mCallback = callback;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Null URLs are skipped, so the result can be shorter than mImageUrls; the remaining paths
        // keep their order.
        List<String> imagePaths = new ArrayList<>();
        for (String imageUrl : mImageUrls) {
            if (imageUrl != null) {
                if (!ImageUtils.isImageStoredLocally(imageUrl)) {
                    ImageUtils.downloadImage(mContext, imageUrl);
                }
                // The path is added whether or not the download succeeded, because it is computed
                // from the URL.
                imagePaths.add(ImageUtils.getFullImagePathForFilename(imageUrl));
            }
        }
        return imagePaths.toArray(new String[imagePaths.size()]);
    }

    @Override
    protected void onPostExecute(String[] imagePaths) {
        super.onPostExecute(imagePaths);
        AndroidUtil.dismiss(mProgressDialog);
        // mCallback is called without a null check, so the task needs a non-null callback.
        mCallback.forwardImages(imagePaths);

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        AndroidUtil.dismiss(mProgressDialog);
    }

}
