/*
 * Builds a full-screen, swipeable gallery for one contact and opens it at a chosen page. The
 * intent's gallery type picks the source: the contact's profile photos, its single avatar, or the
 * chat's image history. Each source yields a list of URLs, local URIs or serialized video info,
 * which the pager adapter displays. A disappearing timer from the intent starts the auto-hide only
 * once the adapter reports the first image shown. onStart and onStop register and unregister the
 * current chat fragment's screenshot watcher on external images.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.adapters.ImageGalleryPagerAdapter;
import com.zalleria.ui.utils.BaseProximityActivity;
import com.zalleria.utils.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseProximityActivity {

    public static final String TAG = "EditMyProfileActivity";
    public static final String STARTING_URI = "startinguri";
    /**
     * In chat mode this holds the message id to open; in profile-photo mode it is used directly as
     * the page index.
     */
    public static final String STARTING_ID = "startingid";
    public static final String STARTING_URL = "startingurl";
    public static final String STARTING_DISAPPEARING_TIMER = "starting_timer";

    public final static String GALLERY_TYPE = "gallery_type";
    public final static String GALLERY_TYPE_PROFILE_PHOTOS = "gallery_type_profile_photos";
    public final static String GALLERY_TYPE_CHAT_PHOTOS = "gallery_type_chat_photos";
    public final static String GALLERY_TYPE_PROFILE_AVATAR = "gallery_type_profile_avatar";

    ContactObj contact;
    ImageGalleryPagerAdapter mPagerAdapter;
    ViewPager mPager;
    /**
     * Zero, the default when the extra is absent, means no auto-hide; any positive value drives
     * both the timer and the finish in onStop.
     */
    private int disappearingTimerValue = 0;
    /**
     * Set by the adapter's first-image callback; onStop only finishes a disappearing gallery after
     * this turns true.
     */
    private boolean firstImageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so these two
        // calls stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.imagegallery);
        Intent myIntent = getIntent(); // gets the previously created intent
        int contactID = myIntent.getIntExtra("CONTACT_ID", 0);
        String galleryType = myIntent.getStringExtra(GALLERY_TYPE);
        int msgid = myIntent.getIntExtra(STARTING_ID, 0);
        disappearingTimerValue = myIntent.getIntExtra(STARTING_DISAPPEARING_TIMER, 0);

        int startingFrom = 0;
        // When no contact is found, every branch below is skipped and the pager gets an empty
        // list.
        contact = getContactsStateManager().getContactByID(contactID); // get contact object based on supplied contact ID
        List<String> imageUrls = new ArrayList<String>();

        if (contact != null) {
            switch(galleryType) {
                case GALLERY_TYPE_PROFILE_PHOTOS: {
                    String imgServerURL = getString(R.string.img_cdn_base_url);
                    for (Pair<String, String> photos : contact.getLocalProfilePhotos()) {
                        String url = photos.first;

                        if (! url.startsWith("http") && ! url.startsWith("file")) {
                            url = imgServerURL + photos.first;
                        }

                        imageUrls.add(url);
                    }

                    startingFrom = msgid;
                    break;
                }

                case GALLERY_TYPE_PROFILE_AVATAR: {
                    String imgServerURL = getString(R.string.img_cdn_base_url);
                    String avatarToken = contact.getProfileAvatarToken();
                    // With no avatar the activity closes at once and returns, so mPagerAdapter is
                    // never created.
                    if (avatarToken == null) {
                        finish();
                        return;
                    }
                    imageUrls.add(imgServerURL + avatarToken);

                    startingFrom = 0;
                    break;
                }

                case GALLERY_TYPE_CHAT_PHOTOS: {
                    List<ChatHistoryRow> history = getChatViewStateManager().getChatImageHistory(contact);
                    // i counts only rows before the match that are not disallowed. Example: [A
                    // allowed, B disallowed, C with msgid] gives startingFrom 1. With no match,
                    // startingFrom stays 0 and startingFromRow stays null.
                    int i = 0;
                    ChatHistoryRow startingFromRow = null;
                    for (ChatHistoryRow his : history) {
                        if (his.msgid == msgid) {
                            startingFrom = i;
                            startingFromRow = his;
                            break;
                        } else if (!his.isImageDisallowForShowing())
                            i++;
                    }
                    for (ChatHistoryRow his : history) {
                        // disappearing images are only shown when opened directly; others only when allowed
                        if (!his.isdisappearing || (startingFromRow == null || startingFromRow == his)) {
                            // Disappearing rows skip the disallow check; they were already limited
                            // by the test above.
                            if (his.isdisappearing || !his.isImageDisallowForShowing()) {
                                if (his.isVideo()) {
                                    // Videos enter the list as a serialized string, not a URL, so
                                    // the adapter must recognise that form.
                                    imageUrls.add(VideoUtil.getSerializedVideoInfo(his));
                                } else if (his.isGif()) {
                                    imageUrls.add(his.fullImgURL);
                                } else if (his.fullImgLocalUri != null) {
                                    File file = new File(his.fullImgLocalUri.substring("file://".length()));

                                    if (file.exists()) {
                                        imageUrls.add(his.fullImgLocalUri);
                                    } else {
                                        // A missing local copy is cleared and saved through
                                        // updateMessage, so later openings go straight to the
                                        // remote URL.
                                        his.fullImgLocalUri = null;
                                        getChatViewStateManager().updateMessage(his);
                                        imageUrls.add(his.fullImgURL);
                                    }
                                } else {
                                    imageUrls.add(his.fullImgURL);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Built only after the list is complete; the adapter receives imageUrls once here.
        mPagerAdapter = new ImageGalleryPagerAdapter(this, imageUrls);
        mPagerAdapter.setOnFirstImageShownListener(new ImageGalleryPagerAdapter.OnFirstImageShownListener() {

            @Override
            public void onShown() {
                // The auto-hide countdown starts on first display rather than at creation, so load
                // time does not shorten the viewing window.
                if (disappearingTimerValue > 0) {
                    startTimerBeforeAutohide(disappearingTimerValue);
                }
                firstImageShown = true;
            }

        });
        mPager = (ViewPager) findViewById(R.id.imageGalleryPager);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Leaving a page stops any video the adapter is playing.
                mPagerAdapter.cancelVideoPlaybackIfNeeded();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs after setAdapter so the index applies to the loaded pages; ViewPager clamps an
        // index beyond the last page to the last page.
        mPager.setCurrentItem(startingFrom);
    }


    @Override
    public String getScreenName() {
        return "Photo Browser View";
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getChatViewStateManager().getCurrentFragment() != null) { // if we're not in chat view, can't do anything yet
            if (getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null) { // if screenshot watcher not yet assigned, no point to registering
                if (!getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().isRegistered()) { // only register if we haven't already!
                    getContentResolver().registerContentObserver(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                            getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
                    // Marking the watcher registered keeps a later onStart from adding the same
                    // observer a second time.
                    getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(true);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only when the whole app has left the foreground, so moving between the app's
        // own screens keeps screenshot detection active.
        if (!MyInfo.isInForeground()) {
            if (getChatViewStateManager().getCurrentFragment() != null) { // if we're not in chat view, can't do anything yet
                if (getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null) {
                    getContentResolver().unregisterContentObserver(
                            getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
                    getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(false);
                }
            }
        }

        // A disappearing gallery that has been seen is closed when the app goes to the background,
        // so it is not shown again on return.
        if (disappearingTimerValue > 0 && firstImageShown && !MyInfo.isInForeground()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the avatar case, where onCreate returns before the adapter is
        // assigned.
        if (mPagerAdapter != null) {
            mPagerAdapter.cancelVideoPlaybackIfNeeded();
        }
    }

}
