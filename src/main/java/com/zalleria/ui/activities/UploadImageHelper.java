/*
 * Receives the upload callbacks for one chat message image. When the upload finishes, it gives the
 * message a remote image URL, refreshes it in the chat view and sends it. The activity passed in
 * must also be a Context, because it is cast for the string lookup and the image deletion. Start
 * and all-done events are ignored.
 */
package com.zalleria.ui.activities;

import android.content.Context;
import android.net.Uri;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.tasks.UploadImageTask;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.utils.MessageSender;

public class UploadImageHelper implements UploadImageTask.ImageUploadedCallback
{
    public static final String TAG = "UploadImageHelper";
    private final BaseProximityInterface activity;
    private ChatHistoryRow row;
    private boolean deleteLocalImageAfterUploading = false;

    public UploadImageHelper(BaseProximityInterface activity, ChatHistoryRow row, boolean deleteLocalImageAfterUploading)
    {
        this.activity = activity;
        this.row = row;
        this.deleteLocalImageAfterUploading = deleteLocalImageAfterUploading;
    }

    @Override
    public void onImageUploadStarted(String uniqueToken, Uri fullImgUri)
    {
    }

    /**
     * The remote URL is the CDN base string followed by the unique token; for token "abc" it is
     * that base plus "abc". It is set before the chat view update and the send, so both see the
     * remote URL.
     */
    @Override
    public void onImageUploadCompleted(String uniqueToken, Uri imgUri)
    {
        // Deletes the local full-size file only when the constructor was told to; otherwise it
        // stays on the device.
        if(deleteLocalImageAfterUploading)
        {
            ChatViewActivity.deleteImage((Context)activity, row.fullImgLocalUri);
        }

        // set remote url here
        row.fullImgURL = ((Context) activity).getString(R.string.img_cdn_base_url) + uniqueToken;

        // update chat view
        activity.getChatViewStateManager().updateMessage(row);

        // send message after image is uploaded
        MessageSender.sendStandardMessage(activity, row);
    }

    @Override
    public void onAllImagesUploadCompleted()
    {
    }

}
