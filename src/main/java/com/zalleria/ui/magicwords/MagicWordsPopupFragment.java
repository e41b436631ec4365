/*
 * Shows a popup for one magic word in the chat screen and lets the user send its result as a chat
 * message. onCreateView reads the word from the arguments and then does one of two things: it
 * starts a background load through MagicWordsUtils, or it fills a row of preset buttons. A
 * finished load arrives in onLoadCompleted, which builds the song, weather or YouTube preview and
 * wires a send button that calls ChatViewActivity.sendMagicWordMessage and pops the back stack.
 * Fields shared by these methods hold the running task, its result and an orientation lock. onStop
 * cancels the task and clears the result, and onDestroyView restores the orientation request the
 * YouTube view replaced.
 */
package com.zalleria.ui.magicwords;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.IntentHelper;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the MagicWordLoadedCallback to MagicWordsUtils.loadMagicWordData, so a finished
 * load reports back through onLoadCompleted on this instance.
 */
public class MagicWordsPopupFragment extends BaseProximityFragment implements MagicWordsUtils.MagicWordLoadedCallback {
    /**
     * Read from the "magic_word" argument in onCreateView; the switches in the button setup, the
     * load handler, the task check and the rock-paper-scissors listener all branch on it.
     */
    private String mMagicWord;

    private LayoutInflater mLayoutInflater;

    /**
     * The inflated popup that every view lookup goes through, so onCreateView must have run before
     * setButtonsDisplay, renderYoutubeDisplay or onLoadCompleted is called.
     */
    private ViewGroup myFragmentLayout;
    /**
     * Pixel paddings for the preset buttons, computed once in onCreate from dp values and applied
     * to each button in setButtonsDisplay.
     */
    private int bubbleLeftPadding;
    private int bubbleRightPadding;
    private int bubbleTopPadding;
    private int bubbleBottomPadding;
    /**
     * The host activity cast without a check, so the fragment only works when attached to a
     * ChatViewActivity.
     */
    private ChatViewActivity mChatViewActivity;

    private FrameLayout dummyLayout;

    /**
     * The last loaded result, which the casts in onLoadCompleted read as a JSONObject for "song"
     * and the weather words and as a List of YouTube Video objects for "youtube".
     * cancelMagicWordsTask sets it back to null.
     */
    private Object mData;
    /**
     * Holds either a MagicWordsUtils.IdentifySongTask or an AsyncTask, which is why it is typed
     * Object and cancelMagicWordsTask branches on its class.
     */
    private Object myAsyncTask;
    /**
     * True from setAsyncTask until onLoadCompleted or cancelMagicWordsTask resets it; cancellation
     * and the persistence check both depend on it.
     */
    private boolean asyncTaskRunning = false;
    /**
     * Together with previousRequestedOrientation, this lets the YouTube view lock the orientation
     * once and lets onDestroyView restore the request that was in effect before.
     */
    private boolean orientationLocked = false;
    private int previousRequestedOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChatViewActivity = (ChatViewActivity) getActivity();
        bubbleTopPadding = ViewUtils.getPxFromDP(getContext(), 5);
        // The bottom padding is one pixel less than the top. If 5 dp maps to 10 px, for example,
        // the button gets 10 px on top and 9 px at the bottom.
        bubbleBottomPadding = ViewUtils.getPxFromDP(getContext(), 5) - 1;
        bubbleLeftPadding = ViewUtils.getPxFromDP(getContext(), 10);
        bubbleRightPadding = ViewUtils.getPxFromDP(getContext(), 10);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        // The returned view is a full-size container holding the popup, myFragmentLayout, through
        // which the popup content is looked up.
        dummyLayout = new FrameLayout(getContext());
        dummyLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The fragment must be created through newInstance so that its arguments carry this key.
        mMagicWord = getArguments().getString("magic_word");
        // The layout is inflated against dummyLayout without attaching and is then added by hand,
        // so the layout params from its XML are built for a FrameLayout parent.
        myFragmentLayout = (ViewGroup) inflater.inflate(R.layout.magic_words_popup, dummyLayout, false);
        dummyLayout.addView(myFragmentLayout);
        // A word without buttons shows what it loads, and its send button sends it.
        if (!MagicWordsUtils.popupButtonIconsAndTextsMap.containsKey(mMagicWord)) {
            ((TextView) myFragmentLayout.findViewById(R.id.magic_words_popup_header)).setText(MagicWordsUtils.magicWordsEmojiAndDescriptions.get(mMagicWord)[1]);
            // The header shows entry 1 of the word's emoji-and-description pair, and the spinner
            // stays visible until onLoadCompleted hides it.
            myFragmentLayout.findViewById(R.id.magic_words_multi_button_container).setVisibility(View.GONE);
            myFragmentLayout.findViewById(R.id.magic_words_progress_bar).setVisibility(View.VISIBLE);
            // setAsyncTask marks the returned task as running, so onStop can cancel it if the
            // popup closes before the data arrives.
            setAsyncTask(MagicWordsUtils.loadMagicWordData(getContext().getApplicationContext(), mMagicWord, this));
            return dummyLayout;
        }
        // A button sends the word's message and closes the popup.
        final View.OnClickListener wordClickListener = "late".equals(mMagicWord) ? lateClickListener : rockPaperScissorsClickListener;
        // The wrapper runs the word's own listener first and then pops this popup, so a single
        // press both sends and closes.
        setButtonsDisplay(MagicWordsUtils.magicWordsEmojiAndDescriptions.get(mMagicWord)[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordClickListener.onClick(v);
                getFragmentManager().popBackStack();
            }
        });

        return dummyLayout;
    }

    /**
     * Stores the word under "magic_word", the key that onCreateView reads back.
     */
    public static MagicWordsPopupFragment newInstance(String magicWord) {
        MagicWordsPopupFragment fragment = new MagicWordsPopupFragment();
        Bundle arguments = new Bundle();
        arguments.putString("magic_word", magicWord);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Applies the adapter's default magic-message setup to the three views first and sets the
     * image and both texts afterwards, so these values are the last ones written.
     */
    public void setDefaultPreviewDisplayWithResource(ViewGroup layout, int resourceId, String title, String info) {
        ImageView image = (ImageView) layout.findViewById(R.id.magic_words_image);
        TextView topInfo = (TextView) layout.findViewById(R.id.magic_words_info_top);
        TextView bottomInfo = (TextView) layout.findViewById(R.id.magic_words_info_bottom);

        mChatViewActivity.getAdapter().setupDefaultMagicMessageWithTitle(image, topInfo, bottomInfo);

        image.setImageResource(resourceId);
        topInfo.setText(title);
        bottomInfo.setText(info);
    }

    /**
     * Finds the emoji's drawable resource id by asking EmojiconHandler to match from index 0
     * across the whole string, then delegates. The string is expected to be a single emoji the
     * handler recognises, such as "🎵".
     */
    public void setDefaultPreviewDisplayWithEmoji(ViewGroup layout, String emoji, String title, String info) {
        int resourceId = EmojiconHandler.getEmojiIconAndLength(getContext(), emoji, emoji.length(), 0).icon;
        setDefaultPreviewDisplayWithResource(layout, resourceId, title, info);
    }

    /**
     * Fills the button row from popupButtonIconsAndTextsMap for the current word. Buttons are
     * matched to array entries by child index, so the array needs at least as many entries as the
     * container has children. Each button keeps its IconAndText as its tag, which the click
     * listeners read back.
     */
    public void setButtonsDisplay(String headertext, View.OnClickListener clickListener) {
        ((TextView) myFragmentLayout.findViewById(R.id.magic_words_popup_header)).setText(headertext);

        MagicWordsUtils.IconAndText[] iconAndTexts = MagicWordsUtils.popupButtonIconsAndTextsMap.get(mMagicWord);
        LinearLayout buttonsLayout = (LinearLayout) myFragmentLayout.findViewById(R.id.magic_words_multi_button_container);
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            MagicWordsUtils.IconAndText iconAndText = iconAndTexts[i];

            View container = buttonsLayout.getChildAt(i);
            final View magicWordButton = container.findViewById(R.id.magic_words_message);
            magicWordButton.setPadding(bubbleLeftPadding, bubbleTopPadding, bubbleRightPadding, bubbleBottomPadding);
            magicWordButton.setBackgroundResource(R.drawable.message_light_gray_button);
            ImageView magicWordImage = (ImageView) magicWordButton.findViewById(R.id.magic_words_image);
            EmojiconTextView magicWordInfoTop = (EmojiconTextView) magicWordButton.findViewById(R.id.magic_words_info_top);
            EmojiconTextView magicWordInfoBottom = (EmojiconTextView) magicWordButton.findViewById(R.id.magic_words_info_bottom);
            // "late" shows its icon string as large text in the top slot and passes that text view
            // where "rock" passes the image. "rock" turns its emoji into an image resource. Any
            // other word gets only the bottom text.
            switch (mMagicWord) {
                case "late":
                    magicWordInfoTop.setText((String) iconAndText.icon);
                    magicWordInfoTop.setTextSize(36.0f);
                    magicWordInfoTop.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    mChatViewActivity.getAdapter().setupDefaultMagicMessageWithoutTitle(magicWordInfoTop, magicWordImage, magicWordInfoBottom);
                    break;
                case "rock":
                    String emoji = (String) iconAndText.icon;
                    magicWordImage.setImageResource(EmojiconHandler.getEmojiIconAndLength(getContext(), emoji, emoji.length(), 0).icon);
                    mChatViewActivity.getAdapter().setupDefaultMagicMessageWithoutTitle(magicWordImage, magicWordInfoTop, magicWordInfoBottom);
                    break;
            }

            magicWordInfoBottom.setText(iconAndText.text);

            magicWordButton.setTag(iconAndText);
            magicWordButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Shows video number videoIndex from mData, which must be a non-empty List of Video with the
     * index in range; a null mData is only logged. The watch and send buttons are hidden first and
     * reappear only when Fresco sets the final thumbnail, so sending is offered only once the
     * thumbnail has an image to capture.
     */
    public void renderYoutubeDisplay(int videoIndex) {
        if (mData == null) {
            Log.e(TAG, "Youtube data is null!");
        } else {
            final int videoCount = ((List) mData).size();
            Video video = (Video) ((List) mData).get(videoIndex);
            VideoSnippet snippet = video.getSnippet();
            final View watchButton = myFragmentLayout.findViewById(R.id.youtube_search_watch_button);
            final View sendButton = myFragmentLayout.findViewById(R.id.youtube_search_send_button);

            watchButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);

            final SimpleDraweeView draweeView = (SimpleDraweeView) myFragmentLayout.findViewById(R.id.youtube_search_thumbnail);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(ImageUtils.sanitizeUri(snippet.getThumbnails().getHigh().getUrl()))
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String s, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                            watchButton.setVisibility(View.VISIBLE);
                            sendButton.setVisibility(View.VISIBLE);
                        }
                    })
                    .build();
            draweeView.setController(controller);

            // The arrows carry neighbour indexes that wrap around. With 5 videos and index 0,
            // right gets 1 and left gets (0 - 1 + 5) % 5 = 4; from index 4, right gets 0.
            myFragmentLayout.findViewById(R.id.magic_words_popup_right_arrow).setTag((videoIndex + 1) % videoCount);
            myFragmentLayout.findViewById(R.id.magic_words_popup_left_arrow).setTag((videoIndex - 1 + videoCount) % videoCount);

            // Both buttons carry the video id, which the watch and send listeners set in
            // onLoadCompleted read from the tag.
            watchButton.setTag(video.getId());
            sendButton.setTag(video.getId());

            ((TextView) myFragmentLayout.findViewById(R.id.youtube_search_video_duration)).setText(MagicWordsUtils.parseYoutubeVideoDuration(video.getContentDetails().getDuration()));

            ((TextView) myFragmentLayout.findViewById(R.id.youtube_seach_video_channel)).setText(snippet.getChannelTitle());

            // The view count is converted to text and passed as the argument of the views string
            // resource.
            String viewCount = video.getStatistics().getViewCount().toString();
            ((TextView) myFragmentLayout.findViewById(R.id.youtube_search_video_view_count)).setText(getString(R.string.views, viewCount));

            ((TextView) myFragmentLayout.findViewById(R.id.youtube_search_video_title)).setText(snippet.getTitle());
        }
    }

    /**
     * Receives a finished load's result, or null on failure. It first hides the spinner and clears
     * the task state, so a later cancelMagicWordsTask only clears the data. It then builds the
     * preview for the current word; words other than song, weather, forecast and youtube are
     * ignored.
     */
    @Override
    public void onLoadCompleted(Object data) {
        View progressBarView = myFragmentLayout.findViewById(R.id.magic_words_progress_bar);
        if (progressBarView != null)
            progressBarView.setVisibility(View.GONE);

        mData = data;
        myAsyncTask = null;
        asyncTaskRunning = false;

        String magicWord = mMagicWord;
        if (magicWord != null) {
            switch (magicWord) {
                case "song":
                    // A null song result tracks a failed parse, clears the state and shows a
                    // toast, while the popup itself stays open.
                    if (data == null) {
                        AnalyticsUtils.track("Parsed Song", "success", false);
                        cancelMagicWordsTask();
                        Toast.makeText(mChatViewActivity, R.string.error_recognizing_song, Toast.LENGTH_SHORT).show();
                    } else
                        try {
                            JSONObject responseObject = (JSONObject) data;
                            final String title = responseObject.getString("title");
                            JSONArray artists = responseObject.getJSONArray("artists");
                            // Only the first artist is used. A missing key or an empty artists
                            // array throws, and the outer catch then leaves the preview and send
                            // button hidden.
                            final String artistName = ((JSONObject) artists.get(0)).getString("name");

                            ViewGroup magicWordsPreview = (ViewGroup) myFragmentLayout.findViewById(R.id.magic_words_message);
                            setDefaultPreviewDisplayWithEmoji(magicWordsPreview, "🎵", "Listening to", title + "\n" + artistName);
                            magicWordsPreview.setVisibility(View.VISIBLE);

                            myFragmentLayout.findViewById(R.id.magic_words_send_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject magicInfo = new JSONObject().put("title", title).put("artist", artistName);
                                        // Success is tracked only when the user actually sends,
                                        // not when the song is recognised.
                                        mChatViewActivity.sendMagicWordMessage("Listening to " + title + " by " + artistName, "song", magicInfo);
                                        getFragmentManager().popBackStack();
                                        AnalyticsUtils.track("Parsed Song", "success", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            myFragmentLayout.findViewById(R.id.magic_words_send_button).setVisibility(View.VISIBLE);

                            String[] emojiAndDescription = MagicWordsUtils.magicWordsEmojiAndDescriptions.get("song");
                            String descriptionText = "song " + emojiAndDescription[0] + ":" + emojiAndDescription[1];
                            SpannableString sch = new SpannableString(descriptionText);
                            sch.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zalleria_text_blue)), descriptionText.length() - emojiAndDescription[1].length(), descriptionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case "weather":
                case "forecast":
                    if (data == null) {
                        cancelMagicWordsTask();
                        Toast.makeText(mChatViewActivity, R.string.error_recognizing_weather, Toast.LENGTH_SHORT).show();
                    } else {
                        // Each value is optional. A missing key leaves it null, or 0 for fTemp,
                        // and the preview and the message are built from whatever was found.
                        String icon = null;
                        String location = null;
                        String temperature = null;
                        double fTemp = 0;

                        try {
                            JSONObject responseObject = (JSONObject) data;

                            if (responseObject.has("weather")) {
                                JSONObject weatherInfo = responseObject.getJSONArray("weather").getJSONObject(0);

                                if (weatherInfo.has("id")) {
                                    int weatherCode = weatherInfo.getInt("id");

                                    // Codes below 800 are rounded down to their hundred before
                                    // lookup, so 502 becomes 500. Codes of 800 and above, such as
                                    // 803, are looked up unchanged.
                                    if (weatherCode < 800)
                                        weatherCode = weatherCode - weatherCode % 100;
                                    icon = MagicWordsUtils.getWeatherIconForCode(weatherCode);

                                    // An unrecognised code falls back to a fixed character, so
                                    // icon stays null only when the weather entry or its id is
                                    // absent.
                                    if (icon == null) icon = "\u2754";
                                }
                            }

                            if (responseObject.has("name"))
                                location = responseObject.getString("name");

                            if (responseObject.has("main")) {
                                JSONObject tempJson = responseObject.getJSONObject("main");
                                if (tempJson.has("temp")) {
                                    fTemp = tempJson.getDouble("temp");
                                    // The display string comes from setTemperatureForLocale, while
                                    // the raw value is kept in fTemp for the numbers sent with the
                                    // message.
                                    temperature = MagicWordsUtils.setTemperatureForLocale(fTemp);
                                }
                            }

                            // These are final copies so the send listener below can capture them.
                            final String iconFinal = icon;
                            final String locationFinal = location;
                            final String temperatureFinal = temperature;
                            final double temperatureFahrenheitFinal = fTemp;

                            ViewGroup magicWordsPreview = (ViewGroup) myFragmentLayout.findViewById(R.id.magic_words_message);
                            setDefaultPreviewDisplayWithEmoji(magicWordsPreview, icon, location, temperature);
                            magicWordsPreview.setVisibility(View.VISIBLE);

                            myFragmentLayout.findViewById(R.id.magic_words_send_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject magicInfo = new JSONObject();
                                        if (temperatureFinal != null) {
                                            // The raw temperature is treated as Fahrenheit and
                                            // sent both rounded and converted. For 68.4 the
                                            // message gets F 68 and C round(36.4 * 5 / 9) =
                                            // round(20.2) = 20. The entry is added only when a
                                            // temperature was found.
                                            int tempCelcius = (int) Math.round((temperatureFahrenheitFinal - 32) * 5 / 9);
                                            JSONObject temp = new JSONObject().put("F", (int) Math.round(temperatureFahrenheitFinal)).put("C", tempCelcius);
                                            magicInfo.put("temperature", temp);
                                        }
                                        if (locationFinal != null)
                                            magicInfo.put("location", locationFinal);
                                        if (iconFinal != null)
                                            magicInfo.put("icon", iconFinal);
                                        // "weather" and "forecast" both send with the message type
                                        // "weather".
                                        mChatViewActivity.sendMagicWordMessage(iconFinal + " " + temperatureFinal + " in " + locationFinal, "weather", magicInfo);
                                        getFragmentManager().popBackStack();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            myFragmentLayout.findViewById(R.id.magic_words_send_button).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "youtube":
                    if (data != null) {
                        int currentOrientation = getResources().getConfiguration().orientation;
                        // The previous request is saved only on the first lock, so repeated loads
                        // still leave the original request for onDestroyView to restore.
                        if (!orientationLocked) {
                            previousRequestedOrientation = mChatViewActivity.getRequestedOrientation();
                            orientationLocked = true;
                        }
                        // keep the current orientation family while the results are shown
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            mChatViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            mChatViewActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        // An empty list leaves the YouTube views hidden, although the orientation
                        // has already been locked.
                        if (((List) mData).size() != 0) {
                            // The thumbnail spans the popup width minus both side margins, with a
                            // 16:9 height. A width of 1000 with margins of 20 gives 960 by
                            // floor(960 / 16) * 9 = 540; 970 gives floor(60.6) * 9 = 540. The
                            // popup must already be laid out, or its width is 0.
                            double thumbnailWidth = myFragmentLayout.getWidth() - 2 * getResources().getDimension(R.dimen.youtube_thumbnail_side_margins);
                            FrameLayout.LayoutParams thumbnailDimensions = new FrameLayout.LayoutParams((int) Math.floor(thumbnailWidth), (int) (Math.floor(thumbnailWidth / 16) * 9));
                            final ImageView thumbnail = (ImageView) myFragmentLayout.findViewById(R.id.youtube_search_thumbnail);
                            thumbnail.setLayoutParams(thumbnailDimensions);
                            // The shadow gets the same params so it always matches the thumbnail's
                            // size.
                            myFragmentLayout.findViewById(R.id.youtube_search_thumbnail_shadow).setLayoutParams(thumbnailDimensions);

                            View.OnClickListener arrowsClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each arrow's tag holds the neighbour index written by
                                    // renderYoutubeDisplay, so a tap re-renders the next or the
                                    // previous video and refreshes both tags.
                                    renderYoutubeDisplay((Integer) v.getTag());
                                }
                            };

                            myFragmentLayout.findViewById(R.id.magic_words_popup_right_arrow).setOnClickListener(arrowsClickListener);
                            myFragmentLayout.findViewById(R.id.magic_words_popup_left_arrow).setOnClickListener(arrowsClickListener);

                            myFragmentLayout.findViewById(R.id.youtube_search_watch_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String videoId = (String) v.getTag();
                                    IntentHelper.openYoutube(mChatViewActivity, videoId);
                                }
                            });

                            myFragmentLayout.findViewById(R.id.youtube_search_send_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The title and duration are read back from the views on
                                        // screen, so the message matches the video currently
                                        // shown.
                                        String title = ((TextView) myFragmentLayout.findViewById(R.id.youtube_search_video_title)).getText().toString();
                                        String duration = ((TextView) myFragmentLayout.findViewById(R.id.youtube_search_video_duration)).getText().toString();
                                        String videoId = (String) v.getTag();
                                        // The thumbnail is captured from the view itself rather
                                        // than downloaded again and is sent along with the
                                        // message.
                                        Bitmap videoThumbnail = getBitmapCache(thumbnail);
                                        JSONObject magicInfo = new JSONObject().put("id", videoId).put("duration", duration).put("title", title);
                                        mChatViewActivity.sendMagicWordMessage(title, "youtube", magicInfo, videoThumbnail);
                                        getFragmentManager().popBackStack();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            myFragmentLayout.findViewById(R.id.magic_words_popup_arrows).setVisibility(View.VISIBLE);
                            myFragmentLayout.findViewById(R.id.youtube_search_top_container).setVisibility(View.VISIBLE);
                            // Starts at the first video; the arrows step from there.
                            renderYoutubeDisplay(0);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the view's drawing cache and copies it with Bitmap.createBitmap, so the returned
     * bitmap does not depend on the cache, which is switched off right after.
     */
    private Bitmap getBitmapCache(ImageView view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap capture = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return capture;
    }

    /**
     * Sends a "late" notice using the minutes stored as the button tag's icon. Recipients get a
     * text with the user's nickname; the saved local row is then rewritten in the second person.
     */
    View.OnClickListener lateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String minutesLate = (String) ((MagicWordsUtils.IconAndText) v.getTag()).icon;
            mChatViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String myNickName = MyInfo.getMyNickName();
                    String notificationDisplayBody = myNickName + " is 🏃 running " + minutesLate + " mins late!";

                    ChatHistoryRow row = null;
                    try {
                        JSONObject magicInfo = new JSONObject().put("body", notificationDisplayBody);
                        row = mChatViewActivity.sendMagicWordMessage(notificationDisplayBody, "late", magicInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (row != null) {
                        // Only the local copy changes. The row is stored again and set as the
                        // contact's last message, so the chat and the contact list both show the
                        // "You are" wording.
                        row.messagebody = "You are 🏃 running " + minutesLate + " mins late!";
                        mChatViewActivity.getChatViewStateManager().updateMessage(row);
                        mChatViewActivity.getContactsStateManager().updateLastMessage(ChatViewActivity.getContact(), row, false);
                    }
                }
            });
        }
    };

    /**
     * Starts or answers a rock-paper-scissors round, sending the chosen icon and title from the
     * button's tag.
     */
    View.OnClickListener rockPaperScissorsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                MagicWordsUtils.IconAndText iconAndText = (MagicWordsUtils.IconAndText) v.getTag();
                JSONObject magicInfo = new JSONObject().put("icon", iconAndText.icon).put("title", iconAndText.text);

                // An existing special message of this type means a round is open, so the tap
                // answers it by sending that message's xmppid. Otherwise a new challenge is sent.
                ChatHistoryRow rockpaper = mChatViewActivity.checkSpecialMessagesForType(mMagicWord);
                if (rockpaper == null) {
                    ContactObj showingContact = ChatViewActivity.getShowingContact();
                    // When no contact is being shown, nothing is saved or sent.
                    if (showingContact != null) {
                        // A solo chat names the contact by first name; any other chat says "the
                        // group".
                        String recipient = showingContact.isSoloChat() ? showingContact.getFirstName() : "the group";
                        ChatViewActivity.saveSystemMessageImmediately(mChatViewActivity, "You invited " + recipient + " to play \u270a\u2060\u270b\u2060\u270c\ufe0f", true, System.currentTimeMillis());
                        mChatViewActivity.sendMagicWordMessage("\u270a\u2060\u270b\u2060\u270c\ufe0f challenge", "rock", magicInfo);
                    }
                } else {
                    magicInfo.put("messageId", rockpaper.xmppid);
                    mChatViewActivity.sendMagicWordMessage("Play with " + iconAndText.text, "rock", magicInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the task and marks it running. onLoadCompleted or cancelMagicWordsTask clears both.
     */
    public void setAsyncTask(Object myAsyncTask) {
        this.myAsyncTask = myAsyncTask;
        asyncTaskRunning = true;
    }

    /**
     * Reports true only for "song" while its task is still running; every other word returns
     * false.
     */
    public boolean isPersistentAsyncTaskRunning() {
        boolean persistentTaskRunning = false;
        if (asyncTaskRunning) {
            switch (mMagicWord) {
                case "song":
                    persistentTaskRunning = true;
                    break;
            }
        }
        return persistentTaskRunning;
    }

    /**
     * Stops the running task if there is one, using IdentifySongTask's own cancel method or
     * AsyncTask.cancel(true).
     */
    public void cancelMagicWordsTask() {
        if (asyncTaskRunning) {
            if (myAsyncTask != null) {
                if (myAsyncTask instanceof MagicWordsUtils.IdentifySongTask) {
                    ((MagicWordsUtils.IdentifySongTask) myAsyncTask).cancel();
                } else
                    ((AsyncTask) myAsyncTask).cancel(true);
            }
        }
        // The task, the flag and the data are reset even when nothing was running, so
        // renderYoutubeDisplay afterwards only logs the null data.
        myAsyncTask = null;
        asyncTaskRunning = false;
        mData = null;
    }

    /**
     * Stopping the fragment always cancels any pending load, so a result cannot arrive for a
     * hidden popup through this task.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelMagicWordsTask();
    }

    /**
     * Restores the orientation request saved by the YouTube view and clears the lock, so a later
     * view starts unlocked.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (orientationLocked) {
            mChatViewActivity.setRequestedOrientation(previousRequestedOrientation);
            orientationLocked = false;
        }
    }

    @Override
    public String getScreenName() {
        return "Magic Words Popup";
    }
}
