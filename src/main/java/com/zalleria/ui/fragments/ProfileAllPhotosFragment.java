/*
 * Shows a contact's profile photos in a three-column grid below an optional header view, and opens
 * the gallery at a tapped photo. The contact is either loaded by id or, when the id is -1, built
 * from vCard XML passed in the arguments. On the user's own profile, a long press records the
 * photo index and opens a context menu. Its delete item removes that photo, saves the contact,
 * queues a vCard upload and triggers a refresh. The UIUpdater runnable reloads the contact and
 * pushes its local profile photos to the adapter. setHeaderView has to be called before
 * onCreateView, because setupViews hands headerView to the adapter only once.
 */
package com.zalleria.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.adapters.ProfileAllPhotosAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class ProfileAllPhotosFragment extends BaseProximityFragment {
    private ContactObj mContact;
    private VCard mVCard;
    private RecyclerView mProfilePhotoGrid;
    private View headerView;
    private int scrollY;
    private List<Pair<String, String>> mProfilePhotos = new ArrayList<Pair<String, String>>();
    private ProfileAllPhotosAdapter adapter;
    private ContactsStateManager contactsStateManager;
    /**
     * Index of the photo chosen by the last long press. It stays -1 until a long press on the
     * user's own profile sets it.
     */
    private int deleteItemPosition = -1;
    private final int DELETE_PHOTO = 188;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_photos_grid, container, false);
        // -1 is the sentinel for "no stored contact"; setupViews then builds one from the vCard
        // XML.
        Long contactID = this.getArguments().getLong("contactID");

        // If parsing fails, the exception is swallowed and mVCard stays null.
        try {
            mVCard = VCardProvider.createVCardFromXML(this.getArguments().getString("contactcard"));
        } catch (Exception e) {
        }

        setupViews(root, contactID);
        return root;
    }

    /**
     * Has no effect on an existing adapter; it must precede onCreateView.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Create the context menu
        menu.setHeaderView(null);
        // DELETE_PHOTO is the item id, in group 0 with order 0.
        final MenuItem delete = menu.add(0,
                        DELETE_PHOTO,
                        0,
                        getActivity().getResources().getString(R.string.delete_photo_from_profile)
        );
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reloads before the edit so the removal applies to the latest stored contact.
                mContact = getContactsStateManager().reload(mContact);
                // The steps run in order: remove the photo at deleteItemPosition, persist, upload
                // the changed vCard, then rerun the updater so the grid re-reads the local photos.
                mContact.removeProfilePhoto(getContext(), deleteItemPosition);
                getContactsStateManager().save(mContact);
                addXMPPAction(new XMPPActions.UploadMyVCardAction((BaseProximityInterface) getActivity(), mContact.getParsedVCard()));
                triggerUpdate();
                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupViews(final View root, Long contactID) {
        // Only a real id is looked up; -1L means the contact exists only as the passed vCard.
        if(contactID != -1L) {
            mContact = getContactsStateManager().getContactByID(contactID);
        } else {
            mContact = new ContactObj();
            // The contact is filled from mVCard, which is null if parsing failed.
            mContact.setVcard(mVCard, true);
        }
        mProfilePhotoGrid = (RecyclerView) root.findViewById(R.id.profilePhotoGrid);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.offsetChildrenHorizontal(100);
        mProfilePhotoGrid.setLayoutManager(staggeredGridLayoutManager);
        adapter = new ProfileAllPhotosAdapter(getActivity());
        adapter.setHeaderView(headerView);
        mProfilePhotoGrid.setHasFixedSize(true);
        mProfilePhotoGrid.setAdapter(adapter);
        mProfilePhotoGrid.setFocusable(false);
        root.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                scrollY = root.getScrollY();
            }
        });
        // The delete menu is registered only when this profile belongs to the signed-in user.
        if(MyInfo.getMyJID().equals(mContact.getJid())) {
            registerForContextMenu(mProfilePhotoGrid);
        }
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adapter position 0 is the header, so one is subtracted; the first photo at
                // position 1 becomes gallery index 0.
                int itemPosition = mProfilePhotoGrid.getChildPosition(v) - 1;
                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                intent.putExtra("CONTACT_ID", mContact.getId());
                intent.putExtra("startingid", itemPosition);
                intent.putExtra("gallery_type", "gallery_type_profile_photos");
                startActivity(intent);
            }
        });
        adapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(MyInfo.getMyJID().equals(mContact.getJid())) {
                    int itemPosition = mProfilePhotoGrid.getChildPosition(v)-1;
                    // The menu item click comes later through user input, so setting
                    // deleteItemPosition right after opening still reaches the delete handler.
                    getActivity().openContextMenu(mProfilePhotoGrid);
                    deleteItemPosition = itemPosition;
                }
                return true;
            }
        });
        // Seeds mProfilePhotos from the parsed vCard and tracks analytics when it is non-empty.
        // The adapter gets a list only when the updater runs.
        mVCard = mContact.getParsedVCard();
        if(mVCard != null) {
            mProfilePhotos = mVCard.getProfilePhotos();
            if (mProfilePhotos.size() > 0) AnalyticsUtils.track("Viewed Profile with Photos");
        }
        mUIUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null || mContact == null) {
                    return;
                }
                // Only a contact with a nonzero id is reloaded from the state manager.
                if(mContact.getId() != 0) {
                    mContact = getContactsStateManager().reload(mContact);
                }
                // The reload may return null, in which case the previous list is kept.
                if(mContact != null) {
                    mProfilePhotos = mContact.getLocalProfilePhotos();
                }
                adapter.setProfilePhotos(mProfilePhotos);
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Replaces the list without notifying the adapter; it appears on screen on the next updater
     * run.
     */
    public void setProfilePhotos(List<Pair<String, String>> profilePhotos) {
        this.mProfilePhotos = profilePhotos;
    }

    /**
     * Inserts at the front so this photo comes first; the adapter is not notified here.
     */
    public void addProfilePhoto(Pair<String, String> profilePhoto) {
        this.mProfilePhotos.add(0, profilePhoto);
    }

    @Override
    public String getScreenName() {
        return "Profile View";
    }
    /**
     * Cached after the first call. The host must be a BaseProximityActionBarActivity and the
     * fragment must be attached.
     */
    private ContactsStateManager getContactsStateManager() {
        if(contactsStateManager == null) {
            contactsStateManager = ((BaseProximityActionBarActivity)getActivity()).getContactsStateManager();
        }
        return contactsStateManager;
    }

}
