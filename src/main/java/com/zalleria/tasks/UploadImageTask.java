/*
 * Uploads one or more images to S3 in the background and reports progress through
 * ImageUploadedCallback. Each image gets a media token at construction. doInBackground registers
 * all tokens in currentUploadingTokens and then asks the XMPP layer for upload data per token.
 * Each reply supplies session credentials and an item key; the image is prepared as a file and
 * handed to TransferUtility. A listener reports start and completion and ends the token on
 * completion, failure or cancel, and the callback hears onAllImagesUploadCompleted once the shared
 * set becomes empty through endUpload.
 */
package com.zalleria.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.zalleria.AWSImageHelper;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.S3TokenInfo;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;

import org.jivesoftware.smack.packet.Packet;

public class UploadImageTask extends AsyncTask<Void, Void, Void>
{
	public static final String TAG = "UploadImageTask";
	
	private BaseProximityInterface activity;
	private Uri[] imageUris;
	/**
	 * Tokens that have already had their one retry; onError retries only tokens not yet in this
	 * set.
	 */
	private HashSet<String> failedRetrySet = new HashSet<String>();
	/**
	 * Parallel to imageUris: tokens[i] names the upload of imageUris[i].
	 */
	private String[] tokens;
	/**
	 * Tokens whose transfer has not yet completed, failed or been canceled.
	 * onAllImagesUploadCompleted fires when a COMPLETED, FAILED or CANCELED transition empties
	 * this set.
	 */
	private HashSet<String> currentUploadingTokens = new HashSet<String>();
	private ImageUploadedCallback callback;
	/**
	 * Passed unchanged to AWSImageHelper.prepareAsFile for every image in the batch.
	 */
	private int compressorType;

	/**
	 * Single-image form: wraps the Uri in a one-element array and creates one matching token.
	 */
	public UploadImageTask(BaseProximityInterface activity, Uri imageUri, ImageUploadedCallback callback, int compressorType)
	{
		this.activity = activity;
		this.imageUris = new Uri[] {imageUri};
		this.callback = callback;
		this.compressorType = compressorType;
		this.tokens = new String[] { generateMediaToken() };
	}

	public UploadImageTask(BaseProximityInterface activity, Uri[] imageUris, ImageUploadedCallback callback, int compressorType)
	{
		this.activity = activity;
		this.imageUris = imageUris;
		this.callback = callback;
		this.compressorType = compressorType;
		// One token per Uri at the same index, so the array lengths always match.
		this.tokens = new String[imageUris.length];
		for (int i = 0; i<tokens.length; i++)
		{
			this.tokens[i] = generateMediaToken();
		}
	}

	/**
	 * Takes the public token up to its first "@" and appends "/" and a random UUID, e.g.
	 * "name@host" becomes "name/<uuid>"; a public token without "@" makes substring throw.
	 */
	protected String generateMediaToken()
	{
		return MyInfo.getMyPublicToken().substring(0, MyInfo.getMyPublicToken().indexOf("@")) + "/" + UUID.randomUUID().toString();
	}

	/**
	 * Drops a token whose upload has ended, however it ended, and reports the batch's end when it
	 * was the last one.
	 */
	private void endUpload(String token)
	{
		// Same lock as doInBackground and uploadToCloud, so the removal and the emptiness check
		// happen together.
		synchronized (currentUploadingTokens)
		{
			currentUploadingTokens.remove(token);
			if (currentUploadingTokens.size() == 0)
			{
				callback.onAllImagesUploadCompleted();
			}
		}
	}

	/**
	 * Only queues an XMPP request for upload data keyed by token; the rest runs in the reply
	 * callback, so this returns before any transfer exists. onError calls it again to retry.
	 */
	private void  uploadToCloud(final String token, final Uri imageURI, final int compressorType)
	{
		Log.d(TAG, "Starting Upload Service");
		// Missing credentials or inputs return without a request or any callback. The token is
		// dropped from currentUploadingTokens.
		if (MyInfo.getXMPPUsername() == null || MyInfo.getXMPPPassword() == null || token == null || imageURI == null)
		{
			synchronized (currentUploadingTokens)
			{
				currentUploadingTokens.remove(token);
			}
			return;
		}
		Log.d(TAG, "### token: " + token);
		BaseProximityUtils.addXMPPAction(new XMPPActions.GetMediaUploadDataAction(token, new IQPacketCallback()
		{
			@Override
			public void onReceive(Packet packet)
			{
				// Supplies the temporary credentials and the item key that the object is stored
				// under.
				S3TokenInfo s3TokenInfo = ParseHelper.getS3TokenInfo(packet);
				final Context applicationContext = ((Context) activity).getApplicationContext();
				String bucket = ((Context) activity).getResources().getString(R.string.aws_bucket);
				BasicSessionCredentials basicCredentials = new BasicSessionCredentials(s3TokenInfo.getAwsAccessKey(), s3TokenInfo.getAwsSecretKey(), s3TokenInfo.getSessionToken());
				ClientConfiguration clientConfiguration = new ClientConfiguration();
				// Ten SDK retries and 300 * 1000 = 300000 ms connect and socket timeouts.
				clientConfiguration.setMaxErrorRetry(10);
				clientConfiguration.setConnectionTimeout(300 * 1000);
				clientConfiguration.setSocketTimeout(300 * 1000);
				AWSImageHelper awsImageHelper = new AWSImageHelper(applicationContext);
				final AmazonS3 s3 = awsImageHelper.createS3Client(basicCredentials, clientConfiguration);
				
				
				TransferUtility transferUtility = new TransferUtility(s3, applicationContext);
				
				File imageFile = awsImageHelper.prepareAsFile(imageURI.toString(), compressorType);
				// If the file cannot be prepared, no transfer starts and the callback hears
				// only of the batch's end.
				if (imageFile == null || !imageFile.exists())
				{
					endUpload(token);
					return;
				}
				// The object key comes from the server reply, not from the token.
				TransferObserver observer = transferUtility.upload(bucket, s3TokenInfo.getItemKey(), imageFile);
				TransferListener transferListener = new TransferListener()
				{
					// Set when onError starts a retry of this token.
					private boolean retrying = false;

					@Override
					public void onStateChanged(int id, TransferState state)
					{
						Log.d(TAG, "### onStateChanged: " + id + " state: " + state);
						// With no callback, state changes are ignored entirely, so endUpload is
						// never reached from here.
						if (callback == null)
							return;
						switch(state)
						{
							case WAITING:
								break;

							case WAITING_FOR_NETWORK:
								break;

							case IN_PROGRESS:
								callback.onImageUploadStarted(token, imageURI);
								break;

							case PAUSED:
								break;

							// Reported before endUpload, so the last image's completion arrives
							// ahead of onAllImagesUploadCompleted.
							case COMPLETED:
								callback.onImageUploadCompleted(token, imageURI);
								endUpload(token);
								break;

							case CANCELED:
							case FAILED:
								AnalyticsUtils.track("Upload Photo Failed");
								// Once onError has started a retry, the token stays in the set and
								// the retried transfer's own listener ends it.
								if (!retrying)
								{
									endUpload(token);
								}
								break;

							default:
								break;
						}

					}

					@Override
					public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
					{
						Log.d(TAG, "### onProgressChanged: " + id + " bytesCurrent: " + bytesCurrent + " [" + bytesTotal + "]");
					}
					
					
					@Override
					public void onError(int id, Exception ex)
					{
						Log.d(TAG, "### onError: " + id + " ex: " + ex);
						// retry a failed upload once
						if (!failedRetrySet.contains(token))
						{
							failedRetrySet.add(token);
							retrying = true;
							try
							{
								// Short 100 ms pause before re-requesting upload data; an
								// interrupt just skips the rest of the wait.
								Thread.sleep(100);
							} catch (InterruptedException e)
							{
							}
							// The retry starts again from the XMPP request, so it gets fresh
							// credentials, a new transfer and a new listener.
							uploadToCloud(token, imageURI, compressorType);
						}
					}
				};
				
				observer.setTransferListener(transferListener);

			}
		}));
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		
		// All tokens are added before any upload is requested, so the listener can find and
		// remove them.
		synchronized (this.currentUploadingTokens)
		{
			for (int i = 0; i < this.tokens.length; i++)
			{
				this.currentUploadingTokens.add(this.tokens[i]);
			}
		}
		// Requests go out one by one, 100 ms apart; each call only queues a request, so the loop
		// ends before the uploads do.
		for (int i = 0; i< imageUris.length; i++)
		{
			uploadToCloud(tokens[i], imageUris[i], compressorType);

			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
			}

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void arg0)
	{

	}

	/**
	 * Per-image calls carry the token and Uri of that image; onAllImagesUploadCompleted comes once
	 * for the batch.
	 */
	public interface ImageUploadedCallback
	{
		void onImageUploadStarted(String token, Uri imageUri);
		void onImageUploadCompleted(String token, Uri imageUri);
		void onAllImagesUploadCompleted();
	}
}
