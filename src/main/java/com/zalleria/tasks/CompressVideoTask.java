/*
 * Changes a video's resolution off the main thread and reports the outcome to a listener.
 * doInBackground passes inputFile and outputFile to the VideoResolutionChanger and logs both paths
 * and sizes. onPostExecute then calls onFinished with the output file when the change returned
 * true, or onError otherwise.
 */
package com.zalleria.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zalleria.utils.video.VideoResolutionChanger;

import java.io.File;

public class CompressVideoTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CompressVideoTask";

    private VideoResolutionChanger resolutionChanger;
    private File inputFile;
    private File outputFile;
    private CallbackListener listener;

    public CompressVideoTask(VideoResolutionChanger resolutionChanger, File inputFile, File outputFile, CallbackListener listener) {
        this.resolutionChanger = resolutionChanger;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Log.d(TAG, "### Initial video path: " + inputFile.getAbsolutePath());
            Log.d(TAG, "### INITIAL SIZE: " + inputFile.length());

            // Success is the changer's own boolean; the output file itself is not checked here.
            boolean result = resolutionChanger.changeResolution(inputFile, outputFile);

            Log.d(TAG, "### newVideoPath: " + outputFile.getAbsolutePath());
            Log.d(TAG, "### CONVERTED SIZE: " + outputFile.length());
            return result;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        // This runs on the main thread; with a null listener the outcome is simply not reported.
        if (b) {
            if (listener != null) {
                listener.onFinished(outputFile);
            }
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public interface CallbackListener {
        void onFinished(File video);
        void onError();
    }

}
