/*
 * Sends chat messages, first uploading any local image or video that has no remote URL yet.
 * sendMessage chooses the path from the row's local URI and remote URL fields; uploads run on
 * AsyncTask's thread pool, and on success the row goes through sendStandardMessage, which queues
 * an XMPP send action for the row's contact. Rows are saved through the chat view state manager
 * along the way, and a failure sets the error delivery status and refreshes an open chat view.
 * Video uploads in progress sit in a static map keyed by message id so they can be cancelled.
 */
package com.zalleria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalleria.AWSImageHelper;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.tasks.UploadImageTask;
import com.zalleria.tasks.UploadVideoTask;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.UploadImageHelper;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;

import java.io.File;
import java.util.HashMap;

public class MessageSender {

    private static final String TAG = "MessageSender";
    /**
     * Keyed by the row's xmppid; an entry is added when a video upload starts and removed on
     * completion, on error or by cancelUploading. A second upload for the same id replaces the
     * earlier entry.
     */
    private static HashMap<String, UploadVideoTask> activeUploadVideoTasks = new HashMap<>();

    public static void sendMessage(BaseProximityInterface activity, ChatHistoryRow row) {
        sendMessage(activity, row, false);
    }

    /**
     * A row with no local media is sent as text. A video is uploaded only when videoURL is empty,
     * and an image only when fullImgURL is null; otherwise the already uploaded media is sent
     * again. The delete flag is passed on only for images.
     */
    public static void sendMessage(BaseProximityInterface activity, ChatHistoryRow row, boolean deleteLocalMediaAfterUploading) {
        if (row.fullImgLocalUri == null) {
            sendStandardMessage(activity, row);
        } else {
            if (row.isVideo()) {
                if (!TextUtils.isEmpty(row.videoURL)) {
                    // resend video
                    sendStandardMessage(activity, row);
                } else {
                    sendVideoMessage(activity, row);
                }
            } else {
                if (row.fullImgURL != null) {
                    // resend image.
                    sendStandardMessage(activity, row);
                } else {
                    // upload local image and then send it.
                    if (row.fullImgLocalUri != null) {
                        sendImageMessage(activity, row, deleteLocalMediaAfterUploading);
                    }
                }
            }
        }
    }

    private static void sendImageMessage(BaseProximityInterface activity, final ChatHistoryRow row, final boolean deleteFileAfterUploading) {
        try {
            // The scaled preview is stored and saved before the upload starts, so the chat can
            // show it meanwhile. On any exception the row is marked failed.
            Uri imageUri = Uri.parse(row.fullImgLocalUri);
            Bitmap scaledImage = ImageUtils.decodeUriToChatSize((Context) activity, imageUri);
            row.setImage(scaledImage);
            activity.getChatViewStateManager().updateMessage(row);
            // UploadImageHelper receives the row and the delete flag, so the steps after the image
            // upload are handled by that helper rather than here.
            UploadImageTask uploadImageTask = new UploadImageTask(activity, new Uri[]{imageUri}, new UploadImageHelper(activity, row, deleteFileAfterUploading), AWSImageHelper.COMPRESSOR_CHAT_IMAGE);
            uploadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_ERROR;
            activity.getChatViewStateManager().updateMessage(row);
            if (activity instanceof ChatViewActivity) {
                ((ChatViewActivity) activity).triggerUpdate(false);
            }
        }
    }

    private static void sendVideoMessage(final BaseProximityInterface activity, final ChatHistoryRow row) {
        try {
            boolean alreadyCompressedAndMovedVideoFile = row.fullImgLocalUri.contains("video");
            String path = row.fullImgLocalUri.replaceAll("file://", "");
            final VideoUtil.VideoData videoData = VideoUtil.getVideoData(path);
            // Thumbnail and duration are applied to the row in memory; the copy branch saves them
            // before the upload, while the other branch saves them only on completion or error.
            if (videoData != null) {
                if (videoData.getThumb() != null) {
                    row.setImage(videoData.getThumb());
                }
                if (videoData.getDuration() != null) {
                    row.setVideoDuration(videoData.getDuration());
                }
            }

            TransferListener transferListener = new TransferListener() {
                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, "TransferListener.onStateChanged: " + id + " state: " + state);
                    // Only COMPLETED is acted on, and other states are just logged. The remote
                    // location is derived from the row and saved before the row is sent as a
                    // standard message.
                    if (state == TransferState.COMPLETED) {
                        activeUploadVideoTasks.remove(row.xmppid);
                        row.videoURL = VideoUtil.getS3VideoLocation(row);
                        activity.getChatViewStateManager().updateMessage(row);
                        sendStandardMessage(activity, row);
                        Log.d(TAG, "ON SENT: " + row.xmppid);
                    }
                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "TransferListener.onProgressChanged: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal);
                }

                public void onError(int id, Exception ex) {
                    Log.d(TAG, "TransferListener.onError: " + id + " ex: " + ex);
                    // The row is marked with the error delivery status and saved, and an open chat view is
                    // refreshed so the failure shows.
                    activeUploadVideoTasks.remove(row.xmppid);
                    Log.d(TAG, "ON FAILED: " + row.xmppid);
                    row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_ERROR;
                    activity.getChatViewStateManager().updateMessage(row);
                    if (activity instanceof ChatViewActivity) {
                        ((ChatViewActivity) activity).triggerUpdate(false);
                    }
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                }
            };
            if (alreadyCompressedAndMovedVideoFile) {
                Log.d(TAG, "already compressed " + row.xmppid);
                File to = new File(path);
                UploadVideoTask uploadVideoTask = new UploadVideoTask(activity, row.xmppid, to.getAbsolutePath());
                uploadVideoTask.setTransferListener(transferListener);
                activeUploadVideoTasks.put(row.xmppid, uploadVideoTask);
                uploadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Moves the file by copying it and then deleting the source. fullImgLocalUri is
                // pointed at the new path and saved before the upload, so the stored row refers to
                // the moved file.
                File from = new File(path);
                File to = new File(row.getVideoPath());
                AndroidUtil.copyFile(from, to);
                from.delete();
                row.fullImgLocalUri = row.getVideoPath();

                activity.getChatViewStateManager().updateMessage(row);

                UploadVideoTask uploadVideoTask = new UploadVideoTask(activity, row.xmppid, to.getAbsolutePath());
                uploadVideoTask.setTransferListener(transferListener);
                activeUploadVideoTasks.put(row.xmppid, uploadVideoTask);
                uploadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_ERROR;
            activity.getChatViewStateManager().updateMessage(row);
            if (activity instanceof ChatViewActivity) {
                ((ChatViewActivity) activity).triggerUpdate(false);
            }
        }
    }

    public static void cancelUploading(String xmppid) {
        // Removing the entry first means a later completion or error callback finds nothing left
        // to remove. An unknown id does nothing.
        UploadVideoTask uploadVideoTask = activeUploadVideoTasks.remove(xmppid);
        if (uploadVideoTask != null) {
            uploadVideoTask.stop();
        }
    }

    /**
     * This method and the next two only queue an XMPP action through BaseProximityUtils; the
     * message goes out when that action runs.
     */
    public static void sendSystemMessage(ChatViewStateManager chatViewStateManager, ContactObj contactObj, String body) {
        BaseProximityUtils.addXMPPAction(new XMPPActions.SendSystemMessageAction(chatViewStateManager, contactObj, body));
    }

    public static void sendReactionMessage(ChatViewStateManager chatViewStateManager, ContactObj contactObj,
                                           String chatHistoryRowXmppid, String reaction, String reactAt, String reactTo, String reactionIndex) {
        BaseProximityUtils.addXMPPAction(new XMPPActions.SendReactionMessageAction(chatViewStateManager, contactObj, chatHistoryRowXmppid, reaction,
                reactAt, reactTo, reactionIndex));
    }

    public static void sendWaveMessage(ChatViewStateManager chatViewStateManager, ContactObj contactObj, String body) {
        BaseProximityUtils.addXMPPAction(new XMPPActions.SendWaveMessageAction(chatViewStateManager, contactObj, body));
    }

    /**
     * The contact is looked up by contactjid, or by publictoken when contactjid is null. When no
     * contact is found, nothing is sent and the row's status is left unchanged. Otherwise the
     * contact's last message is updated before the send action is queued on the activity.
     */
    public static void sendStandardMessage(BaseProximityInterface activity, ChatHistoryRow row) {
        ContactObj contactObj = null;
        if (row.contactjid != null) {
            contactObj = activity.getContactsStateManager().getContactByJIDOrPublicToken(row.contactjid);
        } else {
            contactObj = activity.getContactsStateManager().getContactByJIDOrPublicToken(row.publictoken);
        }
        if (contactObj != null) {
            activity.getContactsStateManager().updateLastMessage(contactObj, row, false);
            activity.addXMPPAction(new XMPPActions.SendMessageAction(row));
        }
    }

    public static void sendLiveStreamMessage(BaseProximityInterface activity, String streamUrlSubPath, String xmppid) {
        ChatHistoryRow row = activity.getChatViewStateManager().getMessage(xmppid);
        // Only rows still in the sending status are sent; others are left untouched.
        if (row != null && row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SENDING) {
            ContactObj chatContact = activity.getContactsStateManager().getContactByJIDOrPublicToken(row.contactjid);
            if (chatContact != null) {
                // The in-memory row held by the chat view is preferred, so the instance the chat
                // view shows receives the stream URL.
                ChatHistoryRow inMemoryRow = ChatViewActivity.getContactHistoryRowByXMPPID(chatContact.getId(), xmppid);
                if (inMemoryRow != null) {
                    row = inMemoryRow;
                }
            }
            // Setting both fields means sendMessage treats a video row with a non-empty stream
            // path as already uploaded and sends it without an upload.
            row.videoURL = streamUrlSubPath;
            row.fullImgLocalUri = streamUrlSubPath;
            activity.getChatViewStateManager().updateMessage(row);
            sendMessage(activity, row);
        }
    }

}
