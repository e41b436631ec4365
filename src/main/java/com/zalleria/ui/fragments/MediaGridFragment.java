/*
 * Shows every image, GIF and video found in the chat history with one contact as a three-column
 * grid, and opens the gallery at the item the user taps. onCreateView reads the contact id from
 * the fragment arguments and hands it to setupViews. setupViews resolves the contact, wires the
 * grid and adapter, and builds a UIUpdater whose runnable rebuilds the media list from chat
 * history and pushes it to the adapter. The click listener and the runnable share mProfilePhotos,
 * so grid positions index that list. The state managers are fetched lazily from the host activity.
 */
package com.zalleria.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.adapters.ProfileAllPhotosAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.VideoUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaGridFragment extends BaseProximityFragment{
    private ContactObj mContact;
    private RecyclerView mProfilePhotoGrid;
    private List<Pair<String, String>> mProfilePhotos = new ArrayList<Pair<String, String>>();
    private ProfileAllPhotosAdapter adapter;
    private ChatViewStateManager chatViewStateManager;
    private ContactsStateManager contactsStateManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_photos_grid, container, false);
        // The fragment must be created with an arguments Bundle; if "contactID" is missing,
        // Bundle.getLong yields 0.
        Long contactID = this.getArguments().getLong("contactID");

        setupViews(root, contactID);
        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adapter stays null until setupViews has run, so a configuration change before the view
        // exists is ignored.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupViews(View root, Long contactID) {
        // The lookup may leave mContact null; the updater runnable then returns without loading
        // anything.
        mContact = getContactsStateManager().getContactByID(contactID);
        mProfilePhotoGrid = (RecyclerView) root.findViewById(R.id.profilePhotoGrid);
        // Three columns that scroll vertically.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.offsetChildrenHorizontal(100);
        mProfilePhotoGrid.setLayoutManager(staggeredGridLayoutManager);
        adapter = new ProfileAllPhotosAdapter(getActivity());
        mProfilePhotoGrid.setHasFixedSize(true);
        mProfilePhotoGrid.setAdapter(adapter);
        mProfilePhotoGrid.setFocusable(false);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This grid has no header row, so the child's adapter position is used directly as
                // an index into mProfilePhotos.
                int itemPosition = mProfilePhotoGrid.getChildPosition(v);
                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                intent.putExtra("CONTACT_ID", mContact.getId());
                intent.putExtra("startingurl", mProfilePhotos.get(itemPosition).first);
                // A result of -1 means no message was matched to this image, and then "startingid"
                // is left out of the intent.
                int msgID = getChatViewStateManager().getMsgIDForImage(mContact,mProfilePhotos.get(itemPosition).first);
                if (msgID != -1) {
                    intent.putExtra("startingid", msgID);
                }
                intent.putExtra("gallery_type", "gallery_type_chat_photos");
                startActivity(intent);
            }
        });
        mUIUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                // The runnable can fire after the fragment is detached; without an activity the
                // state-manager getters would cast null, so it stops here.
                if(getActivity() == null || mContact == null) {
                    return;
                }

                // Only a contact with a nonzero id is reloaded from the state manager.
                if(mContact.getId() != 0) {
                    mContact = getContactsStateManager().reload(mContact);
                }
                // A fresh list is built on each run, and the click listener reads the field, so
                // tapped positions match the list last given to the adapter.
                mProfilePhotos = new ArrayList<Pair<String, String>>();
                List<ChatHistoryRow> chatHistory = getChatViewStateManager().getChatHistory(mContact, -1);

                for (ChatHistoryRow row : chatHistory) {

                    // Rows flagged as disallowed or lacking an image are skipped.
                    if (!row.isImageDisallowForShowing() && row.hasImage()) {
                        // Branch order decides the source: a GIF uses its sanitized full URL, then
                        // a local file not ending in ".mp4", then serialized video info, and
                        // otherwise the remote full URL. A video row whose local uri is "clip.mp4"
                        // fails the second test and reaches the video branch. Both halves of each
                        // pair hold the same string.
                        if (row.isGif()) {
                            String uri = ImageUtils.sanitizeUri(row.fullImgURL);
                            mProfilePhotos.add(new Pair<String, String>(uri, uri));
                        } else {
                            if (row.fullImgLocalUri != null && !row.fullImgLocalUri.endsWith(".mp4")) {
                                Log.d(TAG, "### row.fullImgLocalUri: " + row.fullImgLocalUri);
                                mProfilePhotos.add(new Pair<String, String>(row.fullImgLocalUri, row.fullImgLocalUri));
                            } else if (row.isVideo()) {
                                String mediaInfo = VideoUtil.getSerializedVideoInfo(row);
                                Log.d(TAG, "### row.videoURL: " + row.videoURL);
                                mProfilePhotos.add(new Pair<String, String>(mediaInfo, mediaInfo));
                            } else {
                                Log.d(TAG, "### row.fullImgURL: " + row.fullImgURL);
                                mProfilePhotos.add(new Pair<String, String>(row.fullImgURL, row.fullImgURL));
                            }
                        }
                    }
                }

                // The adapter and the click listener now refer to the same list.
                adapter.setProfilePhotos(mProfilePhotos);
                adapter.notifyDataSetChanged();
                if (!MyInfo.getMyJID().equals(mContact.getJid())) {

                }

            }
        });

        // Runs the loader once so the grid is filled as soon as the view is built.
        mUIUpdater.updateOnce();

    }

    @Override
    public String getScreenName() {
        return "Media Grid View Fragment";
    }
    /**
     * Cached after the first call. The host must be a BaseProximityActionBarActivity and the
     * fragment must be attached, or the cast fails.
     */
    private ContactsStateManager getContactsStateManager() {
        if(contactsStateManager == null) {
            contactsStateManager = ((BaseProximityActionBarActivity)getActivity()).getContactsStateManager();
        }
        return contactsStateManager;
    }
    private ChatViewStateManager getChatViewStateManager() {
        if(chatViewStateManager == null) {
            chatViewStateManager = ((BaseProximityActionBarActivity)getActivity()).getChatViewStateManager();
        }
        return chatViewStateManager;
    }

}
