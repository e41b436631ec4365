package com.zalleria.ui.activities;
import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.Toast;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.magicwords.DrawActivity;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PermissionsHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener {

    /**
     * Static, so it is shared by every instance of this activity and outlives any single one.
     */
    static ContactObj contact;

    /**
     * Written from other threads; access it only inside synchronized on this map.
     */
    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages;
    boolean scrollToBottom;

    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers;

    private boolean requestedPermissionsGranted;


    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;

    public void sendMessage() {
        if(shouldNotSendMessageDueToIssue()) return;

        // Whitespace-only input is not sent and the field is left as is.
        final String msg = mOutEditText.getText().toString().trim();
        if(msg.length() !=0)
            sendMessage(msg);
    }

    public void sendContact(ContactObj sendContact) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        // Fixed preview body for contact cards. The card data travels in contactcard.
        row.messagebody = "\ud83d\udc66";
        row.messagebody += "\ud83d\udc67";
        row.messagebody += " contact";
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = 0;
        row.xmppid = UUID.randomUUID().toString();
        row.contactcardjid = sendContact.getJid();
        
        // Contacts without a JID are identified by their public token.
        if(row.contactcardjid == null)
            row.contactcardjid = sendContact.getPublictoken();
        
        row.contactcard = sendContact.getVcardOrInfoAsString();
        // With no vcard available, only a lookup is queued. Nothing is stored or sent in this
        // call.
        if(row.contactcard == null) {
            // look up the vcard
            addXMPPAction(new XMPPActions.LookUpVCardAction(sendContact.getJid(), sendContact.getPublictoken(), null));
        } else {
            row.contactcard = addAvatarToVcardStringIfNeeded(sendContact, row.contactcard);

            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
        }



    }

    public void sendLocation(double latitude, double longitude, byte[] thumbnail, JSONObject locationData) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = "\ud83d\udccd location";
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = 0;
        row.locationInfo = locationData;

        row.xmppid = UUID.randomUUID().toString();
        row.latitude = latitude;
        row.longitude = longitude;
        row.setImage(thumbnail);

        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        MessageSender.sendMessage(this, row);
        // locationData must not be null. It is stored on the row and then queried here.
        AnalyticsUtils.track("Sent Location", "hasName",
                Integer.valueOf(locationData.has("locationName") ? 1 : 0));
    }

    /**
     * Does not call shouldNotSendMessageDueToIssue; sendMessage() checks it before calling this.
     */
    protected void sendMessage(String msg) {
        ChatHistoryRow row = new ChatHistoryRow();

        if (mentionsPublicTokensAndAtNumbers.size() != 0) {
            // Each mention becomes "number token" and the whole string is sorted as text, so "12
            // b" sorts before "3 a".
            final ArrayList<String> sortedMentions = new ArrayList<>(mentionsPublicTokensAndAtNumbers.size());
            for (AndroidUtil.StringIntPair mention : mentionsPublicTokensAndAtNumbers) {
                sortedMentions.add(mention.integer+" "+mention.string);
            }
            Collections.sort(sortedMentions);
            row.sortedMentions = sortedMentions;
            mentionsPublicTokensAndAtNumbers.clear();
        }

        // Linkify attaches a URLSpan for each web address it finds. If any are found, the text is
        // sent as a "google" magic word carrying the escaped URLs, and this row is dropped.
        // Mentions gathered above have already been cleared from the list by then. On a
        // JSONException it falls through and sends plain text.
        Linkify.addLinks(mOutEditText, Linkify.WEB_URLS);
        final URLSpan[] urls = mOutEditText.getUrls();
        if (urls.length > 0) {
            try {
                JSONArray linkArray = new JSONArray();
                for (URLSpan url : urls) {
                    String preppedUrl = MagicWordsUtils.escapeFullUrl(url.getURL());
                    linkArray.put(new JSONObject().put("url", preppedUrl));
                }
                mOutEditText.setText("");
                sendMagicWordMessage(msg, "google", new JSONObject().put("links", linkArray));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = msg;
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = 0;

        row.xmppid = UUID.randomUUID().toString();


        mOutEditText.setText("");
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        MessageSender.sendMessage(this, row);

    }

    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo) {
        return sendMagicWordMessage(plainBody, magicWord, magicInfo, null, null, false);
    }

    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo, Bitmap img) {
        return sendMagicWordMessage(plainBody, magicWord, magicInfo, img, null, false);
    }

    /**
     * Returns null when sending is blocked, otherwise the stored row.
     */
    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo, Bitmap img, Uri preAdjustedSrc, boolean isTempImage) {
        ChatHistoryRow row = null;

        if(shouldNotSendMessageDueToIssue()) return row;
        row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();

        switch (magicWord) {
            case "late":
            case "wave":
                // wave and late messages start with a different delivery status
                row.deliverystatus = 3;
                break;
            default:
                row.deliverystatus = 0;
                break;
        }

        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = plainBody;
        row.timestamp = System.currentTimeMillis();
        row.xmppid = UUID.randomUUID().toString();

        row.magicWord = magicWord;
        row.magicInfo = magicInfo;

        if (img != null) {
            row.setImage(img);
        }

        boolean alreadyUploadedImageData = false;
        // A pre-adjusted image is decoded to chat size and sent before the row is stored, flagged
        // as temporary if the row disappears or isTempImage is set. A decode failure is only
        // logged and the send still happens. Without a source, the row is stored first and sent
        // afterwards.
        if (preAdjustedSrc != null) {
            alreadyUploadedImageData = true;
            try {
                Bitmap scaledBitmap = ImageUtils.decodeUriToChatSize(this.getApplicationContext(), preAdjustedSrc);
                row.setImage(scaledBitmap);
                row.fullImgLocalUri = preAdjustedSrc.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            MessageSender.sendMessage(this, row, row.isdisappearing || isTempImage);
        }

        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        if (!alreadyUploadedImageData) {
            MessageSender.sendMessage(this, row);
        }

        switch (magicWord) {
            case "wave":
                AnalyticsUtils.track("Sent Wave", "waveType", row.messagebody);
                break;
            case "late":
                AnalyticsUtils.track("Sent Late Time", "lateTime", row.messagebody);
                break;
            case "poll":
                int optionCount = 0;
                try {
                    // A poll without an "answers" array is tracked with 0 options.
                    JSONArray options = magicInfo.getJSONArray("answers");
                    optionCount = options.length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AnalyticsUtils.track("Sent Poll", "options", Integer.valueOf(optionCount));
                break;
            default:
                break;
        }

        return row;
    }

    /**
     * Reuses the caller's xmppid so the row matches the message being streamed. The row is only
     * stored locally and set as the contact's last message. It is not sent here.
     */
    public void saveLiveStreamMessage(byte[] keylessImgBits, String xmppidOfMessage) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = 0;
        row.xmppid = xmppidOfMessage;
        row.messagebody = "\ud83d\ude1c live video";
        row.fullImgLocalUri = "/temp.m3u8";
        row.videoURL = "/temp.m3u8";
        row.setImage(keylessImgBits);

        // store and update
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        getContactsStateManager().updateLastMessage(contact, row, false);
    }

    public void sendLiveVideoGIFMessage(ChatHistoryRow videoBeingUploaded, String justUploadedPreviewGIFName) {
        addXMPPAction(new XMPPActions.SendLiveVideoGifAction(getChatViewStateManager(), videoBeingUploaded, justUploadedPreviewGIFName));
    }




    /**
     * Clears running delivery-status animations so the plain refresh is not held back by them.
     */
    @Override
    public void updateOnce() {
        ChatViewAnimationHelper.clearDeliveryStatusAnimations(this);

        super.updateOnce();
    }

    public void updateOnce(boolean scrollTo) {
        // While delivery-status animations run, the refresh is deferred through the helper instead
        // of redrawing now.
        if (!getDeliveryStatusAnimate()) {
            // scrollToBottom is only written while it is false and the list is not scrolling. A
            // later false request never cancels a pending scroll.
            if (!mInfiniteScrollListener.isScrolling() && !scrollToBottom) {
                // only increase chance to scroll to bottom
                scrollToBottom = scrollTo;
            }
            super.updateOnce();


        } else {
            ChatViewAnimationHelper.setPendingChatRefresh(this, scrollTo);
        }
    }


    /**
     * Clears running delivery-status animations before the refresh, as in updateOnce().
     */
    @Override
    public void triggerUpdate() {

        ChatViewAnimationHelper.clearDeliveryStatusAnimations(this);

        super.triggerUpdate();
    }

    public void triggerUpdate(boolean scrollTo) {
        if (!getDeliveryStatusAnimate()) {
            // Same rule as updateOnce(boolean), but gated on the listener loading rather than
            // scrolling.
            if (!mInfiniteScrollListener.isLoading() && !scrollToBottom) {
                // only increase chance to scroll to bottom
                scrollToBottom = scrollTo;
            }
            super.triggerUpdate();
        } else {
            ChatViewAnimationHelper.setPendingChatRefresh(this, scrollTo);
        }
    }

    private InfiniteScrollViewListener mInfiniteScrollListener;

    private void showGallery() {

        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            AnalyticsUtils.track("Paperclip Pressed Choose Photo");
            Intent i = new Intent("com.zalleria.ACTION_MULTIPLE_PICK");
            // The request code is also passed as an extra so the picker can return it.
            i.putExtra("requestCode", 14);
            startActivityForResult(i, 14);
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showGallery();
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            },
                14);
        }
    }

    private void askCustomCameraPermissions() {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        })) {
            showCustomCamera();
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showCustomCamera();
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 7);
        }
    }

    private void showCustomCamera() {
        AnalyticsUtils.track("Paperclip Pressed Take Photo");
        // isInMultiWindowMode exists only from API 24, so older devices skip the check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                && isInMultiWindowMode()) {
            Toast.makeText(this, R.string.cannot_use_camera_in_multi_window_mode, Toast.LENGTH_SHORT).show();
        } else {
            final Intent intent = new Intent(this, CustomCameraActivity.class);
            startActivityForResult(intent, 22);
        }
    }

    private LiveVideoCameraFragment videoStreamFragment;
    private Runnable videoStreamInitCompletionRunnable;

    public void showVideoStreamView() {
        showVideoStreamView(null);
    }

    public void showVideoStreamView(final ChatHistoryRow rowWithVideoToPlay) {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        })) {

            // Same multi-window rule as showCustomCamera, checked before any fragment work.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && isInMultiWindowMode()) {
                Toast.makeText(this, R.string.cannot_use_camera_in_multi_window_mode, Toast.LENGTH_SHORT).show();
            } else {

                // A fragment that already exists counts as ready. If it was just created and
                // initVideoStreamFragment reports it is not ready, the open runnable is stored for
                // the init code to run later.
                boolean videoStreamFragmentIsInited = true;
                if(videoStreamFragment == null) videoStreamFragmentIsInited = initVideoStreamFragment(null);

                if(videoStreamFragmentIsInited) {
                    AsyncTask.execute(createOpenVideoStreamFragmentRunnable(rowWithVideoToPlay));
                } else {
                    videoStreamInitCompletionRunnable = createOpenVideoStreamFragmentRunnable(rowWithVideoToPlay);
                }
            }

        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showVideoStreamView(rowWithVideoToPlay);
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 7);
        }
    }

    private Runnable createOpenVideoStreamFragmentRunnable(final ChatHistoryRow rowWithVideoToPlay) {
        return new Runnable() {
            // This runs on a background thread and polls every 100 ms with no time limit until the
            // fragment exists and its view is visible. An interrupt only prints a trace and the
            // loop keeps waiting. The open call is then posted to the UI thread.
            @Override
            public void run() {
                // wait until the fragment exists and its view is visible
                while((videoStreamFragment == null) || (!videoStreamFragment.isGetViewVisible())) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openVideoStreamFragment(rowWithVideoToPlay);
                    }
                });
            }
        };
    }

    /**
     * Single slot: a second permission request before resume overwrites the earlier pending
     * action.
     */
    private Runnable runnableAwaitingPermissionRequestResult;

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Replays the action that asked for permissions, only after the grant flag was set and
        // only while the activity is not finishing. It is cleared afterwards so it runs once. The
        // methods it re-enters check permissions again.
        if(runnableAwaitingPermissionRequestResult != null && requestedPermissionsGranted && !isFinishing()) {
            runnableAwaitingPermissionRequestResult.run();
            runnableAwaitingPermissionRequestResult = null;
            requestedPermissionsGranted = false;
        }
    }

    private void openLocationPicker() {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        })) {
            showLocationScreen();
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    openLocationPicker();
                }
            };
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    5);
        }
    }

    private void showLocationScreen() {
        hideKeyboardAndPopups();
        // The 150 ms delay gives the keyboard and popups time to close before the next screen
        // starts.
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, LocationPickerActivity.class);
                startActivityForResult(intent, 15);
                AnalyticsUtils.track("Paperclip Pressed Share Location");
            }
        }, 150);
    }

    private void showContactScreen() {
        hideKeyboardAndPopups();
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, ContactSelectionActivity.class);

                intent.putExtra("choose_behavior", 8);

                startActivityForResult(intent, 16);
                AnalyticsUtils.track("Paperclip Pressed Send Contact");
            }
        }, 150);
    }

    private void showDrawerScreen() {
        hideKeyboardAndPopups();
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, DrawActivity.class);
                startActivityForResult(intent, 19);
            }
        }, 150);
    }

    /**
     * Always returns false. After a grant, the pending action repeats the tap on the play button.
     */
    public boolean askPlayVideoCachePermission(final ImageView videoPlayButton) {
        runnableAwaitingPermissionRequestResult = new Runnable() {
            @Override
            public void run() {
                videoPlayButton.callOnClick();
            }
        };
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 1);
        return false;
    }

    public void openLocation(final ChatHistoryRow row) {
        // check if necessary permissions are granted
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        })) {
            final Intent intent = new Intent(this, LocationViewActivity.class);
            // put all the information the location view activity needs
            intent.putExtra("latitude", row.latitude);
            intent.putExtra("longitude", row.longitude);
            intent.putExtra("starting_timer", row.disappearingCounter);
            if(row.locationInfo != null) {
                try {
                    // Every locationInfo key is passed as a string extra. A JSONException stops
                    // the copying but the viewer still opens with the extras added so far.
                    final Iterator<String> keys = row.locationInfo.keys();
                    while(keys.hasNext()) {
                        final String key = keys.next();
                        intent.putExtra(key, row.locationInfo.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startActivity(intent);
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    openLocation(row);
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    2);
        }
    }

    public void performImmediateSpecialMsgActions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadContact();

                ArrayList<ChatHistoryRow> animalSurprisesToPerform = null;
                // The map is locked while the "zoo" batch is taken out, so each batch is removed
                // once and animated once.
                synchronized (pendingSpecialMessages) {
                    animalSurprisesToPerform = pendingSpecialMessages.remove("zoo");
                }
                if(animalSurprisesToPerform != null) {
                    // The contact's stored "zoo" marker is removed and saved before animating, so
                    // the same surprise is not replayed on reload.
                    contact.removeSpecialMsgOrMsgType("zoo", null);
                    getContactsStateManager().save(contact);

                    for(ChatHistoryRow currRow : animalSurprisesToPerform) {
                        runDrawableRainAnimationForRow(currRow);
                    }

                }
            }
        });
    }

}
