/*
 * Downloads one S3 object to a local file in two stages. doInBackground only queues an XMPP
 * request for the media data of itemKey. When the reply arrives, its callback parses temporary S3
 * credentials from the packet, and downloadVideo starts a TransferUtility download of itemKey into
 * videoPath, from the bucket named in resources. The listener from setTransferListener receives
 * progress and completion, but it is attached only if it was set before downloadVideo runs. stop
 * cancels the transfer by its id.
 */
package com.zalleria.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.zalleria.AWSImageHelper;
import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.S3TokenInfo;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;

import org.jivesoftware.smack.packet.Packet;

public class DownloadVideoTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "DownloadVideoTask";
    /**
     * Must also be a Context, because downloadVideo casts it to reach the resources and the
     * application context.
     */
    private BaseProximityInterface activity;
    private String xmppid;
    private String itemKey;
    private String videoPath;
    /**
     * Id of the active transfer; it stays 0 until downloadVideo gets one from the observer.
     */
    private int downloadingID;
    private TransferUtility transferUtility;
    private TransferListener transferListener;

    public DownloadVideoTask(BaseProximityInterface activity, String xmppid, String itemKey, String videoPath) {
        this.activity = activity;
        this.xmppid = xmppid;
        this.itemKey = itemKey;
        this.videoPath = videoPath;
    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The task returns right after queueing the request. The download starts later in the
        // reply callback, so onPostExecute does not mark its end.
        BaseProximityUtils.addXMPPAction(new XMPPActions.GetMediaUploadDataAction(itemKey, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {

                S3TokenInfo s3TokenInfo = ParseHelper.getS3TokenInfo(packet);
                Log.d(TAG,"### videoPath: " + videoPath + ", s3TokenInfo: " + s3TokenInfo);

                downloadVideo(videoPath, s3TokenInfo);
            }

        }));
        return null;
    }

    private void downloadVideo(String filePath, S3TokenInfo s3TokenInfo) {
        if (s3TokenInfo != null && s3TokenInfo.isValidTokenInfo()) {

            Context context = (Context) activity;
            Context appContext = context.getApplicationContext();
            String bucket = context.getResources().getString(R.string.aws_bucket);

            // The client is built from the access key, secret key and session token carried in the
            // XMPP reply.
            BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(s3TokenInfo.getAwsAccessKey(), s3TokenInfo.getAwsSecretKey(), s3TokenInfo.getSessionToken());
            AmazonS3 amazonS3 = new AWSImageHelper(appContext).createS3Client(basicSessionCredentials, null);
            transferUtility = new TransferUtility(amazonS3, appContext);

            // The S3 key is the same itemKey that was sent in the XMPP request, and filePath is
            // the destination file.
            TransferObserver transferObserver = transferUtility.download(bucket, itemKey, new File(filePath));
            downloadingID = transferObserver.getId();
            if (transferListener != null) {
                transferObserver.setTransferListener(transferListener);
            }
        } else {
            // With missing or invalid token info nothing is downloaded and the listener gets an
            // error on the main thread, where transfer listeners are called.
            Log.e(TAG, "Error in sendVideo(): empty part in S3 Token Info!");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (transferListener != null) {
                        // No transfer was created on this path, so downloadingID still holds its
                        // earlier value, normally 0.
                        transferListener.onError(downloadingID, new Exception("Invalid S3 token info"));
                    }
                }
            });
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }

    /**
     * The listener is no longer told. Cancelling has no effect until downloadVideo has created
     * transferUtility. Cancel failures are only printed.
     */
    public void stop() {
        // If this runs before the reply arrives, a later downloadVideo attaches no listener, and
        // its error branch posts nothing.
        transferListener = null;
        if (transferUtility != null) {
            try {
                transferUtility.cancel(downloadingID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
