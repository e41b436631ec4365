/*
 * Uploads one local video file to S3. doInBackground builds a key from the user's public token and
 * xmppid and asks the XMPP layer for upload data. The reply triggers sendVideo, which builds an S3
 * client from the returned session credentials and starts a TransferUtility upload. A listener set
 * through setTransferListener before that reply receives the transfer events, and stop cancels the
 * transfer by its stored id.
 */
package com.zalleria.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.zalleria.AWSImageHelper;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.S3TokenInfo;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;

import org.jivesoftware.smack.packet.Packet;

public class UploadVideoTask extends AsyncTask<Void, Void, Void>
{
	public static final String TAG = "UploadVideoTask";
	
	private BaseProximityInterface activity;
	private String xmppid;
	private String videoPath;
	/**
	 * Null until sendVideo runs; stop relies on this to tell whether a transfer exists.
	 */
	private TransferUtility transferUtility;
	/**
	 * Id of the running transfer, kept for stop to cancel.
	 */
	private int uploadTransferId;
	private TransferListener transferListener;

	public UploadVideoTask(BaseProximityInterface activity, String xmppid, String videoPath)
	{
		this.activity = activity;
		this.xmppid = xmppid;
		this.videoPath = videoPath;
	}
	
	/**
	 * Read only inside sendVideo, so it must be set before the XMPP reply arrives; a later call is
	 * not attached to a running observer.
	 */
	public void setTransferListener(TransferListener transferListener)
	{
		this.transferListener = transferListener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// Key of the form "<token>/<xmppid>.mp4", sent with the request for upload data.
		final String videoKey = MyInfo.getMyPublicTokenWithoutServerInfo() + "/" + xmppid + ".mp4";
		BaseProximityUtils.addXMPPAction(new XMPPActions.GetMediaUploadDataAction(videoKey, new IQPacketCallback()
		{
			@Override
			public void onReceive(Packet packet)
			{
				S3TokenInfo s3TokenInfo = ParseHelper.getS3TokenInfo(packet);
				Log.d(TAG, "### s3TokenInfo: " + s3TokenInfo);
				sendVideo(videoPath, s3TokenInfo);
			}
		}));
		return null;
	}

	private void sendVideo(String localVideoPath, S3TokenInfo s3TokenInfo)
	{
		// Missing or incomplete token info reports onError with id 0 and a null exception, and no
		// transfer starts.
		if (s3TokenInfo == null || !s3TokenInfo.isValidTokenInfo())
		{
			Log.e(TAG, "Error in sendVideo(): empty part in S3 Token Info!");
			if (transferListener != null)
				transferListener.onError(0, null);
			return;
		}
		final Context applicationContext = ((Context) activity).getApplicationContext();
		String bucket = ((Context) activity).getResources().getString(R.string.aws_bucket);
		BasicSessionCredentials basicCredentials = new BasicSessionCredentials(s3TokenInfo.getAwsAccessKey(), s3TokenInfo.getAwsSecretKey(), s3TokenInfo.getSessionToken());
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setMaxErrorRetry(10);
		clientConfiguration.setConnectionTimeout(300 * 1000);
		clientConfiguration.setSocketTimeout(300 * 1000);
		final AmazonS3 s3 = new AWSImageHelper(applicationContext).createS3Client(basicCredentials, clientConfiguration);
		
		
		this.transferUtility = new TransferUtility(s3, applicationContext);
		
		Log.d(TAG, "### new File(image): " + localVideoPath);
		// The object is stored under the server's item key, not under videoKey.
		TransferObserver observer = transferUtility.upload(bucket, s3TokenInfo.getItemKey(), new File(localVideoPath));
		uploadTransferId = observer.getId();
		if (transferListener != null)
			observer.setTransferListener(transferListener);
	}

	@Override
	protected void onPostExecute(Void arg0)
	{

	}

	/**
	 * Does nothing before sendVideo has created the transfer; any exception from cancel is printed
	 * and swallowed.
	 */
	public void stop()
	{
		if (transferUtility != null)
		{
			try
			{
				transferUtility.cancel(uploadTransferId);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
