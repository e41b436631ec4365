package com.zalleria.ui.magicwords;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.LocationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared pieces of the magic words: the popup's buttons and texts, units for the locale, link
 * previews, the rock-paper-scissors rules and the emoji rain.
 */
public class MagicWordsUtils {

    private static final String TAG = "MagicWordsUtils";

    private static final String ROCK = "\u270a";
    private static final String PAPER = "\u270b";
    private static final String SCISSORS = "\u270c\ufe0f";

    /**
     * Largest part of a page read for a link preview; the head is at the start.
     */
    private static final long MAX_PREVIEW_PAGE_BYTES = 64 * 1024;

    private static final OkHttpClient httpClient = new OkHttpClient();

    public interface MagicWordLoadedCallback {
        /**
         * data is null when the load failed.
         */
        void onLoadCompleted(Object data);
    }

    /**
     * One button of the popup: an emoji or short text (icon) over a caption (text).
     */
    public static class IconAndText {
        public Object icon;
        public String text;

        public IconAndText(Object icon, String text) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * The buttons of the popup for the words that offer a choice. For "late" the icon is the
     * number of minutes.
     */
    public static final Map<String, IconAndText[]> popupButtonIconsAndTextsMap = new HashMap<>();

    /**
     * Emoji and hint of each magic word.
     */
    public static final Map<String, String[]> magicWordsEmojiAndDescriptions = new HashMap<>();

    static {
        popupButtonIconsAndTextsMap.put("late", new IconAndText[]{
                new IconAndText("5", "mins late"),
                new IconAndText("10", "mins late"),
                new IconAndText("15", "mins late")
        });
        popupButtonIconsAndTextsMap.put("rock", new IconAndText[]{
                new IconAndText(ROCK, "Rock"),
                new IconAndText(PAPER, "Paper"),
                new IconAndText(SCISSORS, "Scissors")
        });

        magicWordsEmojiAndDescriptions.put("song", new String[]{"\uD83C\uDFB5", "share the song playing"});
        magicWordsEmojiAndDescriptions.put("weather", new String[]{"\u2600\ufe0f", "share the weather here"});
        magicWordsEmojiAndDescriptions.put("forecast", new String[]{"\u26c5", "share the forecast here"});
        magicWordsEmojiAndDescriptions.put("youtube", new String[]{"\uD83D\uDCFA", "share a video"});
        magicWordsEmojiAndDescriptions.put("late", new String[]{"\uD83C\uDFC3", "say you are running late"});
        magicWordsEmojiAndDescriptions.put("rock", new String[]{ROCK, "play rock paper scissors"});
    }

    /**
     * Recognition of the song playing, for the "song" word. It runs outside the AsyncTask
     * machinery, so it is stopped with its own cancel.
     */
    public static abstract class IdentifySongTask {
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Starts loading what the popup of a word without buttons shows: the weather where the device
     * is (weather, forecast, as {@link #parseJsonHttpRequest}), the popular videos (youtube, a List
     * of Video) or the song playing (song). The callback gets it on the main thread, null when the
     * load failed. Returns the task, for the popup's setAsyncTask.
     */
    public static Object loadMagicWordData(final Context context, final String magicWord, final MagicWordLoadedCallback callback) {
        if ("song".equals(magicWord)) {
            // No song recognizer is on this device: the listening ends with no match.
            final IdentifySongTask songTask = new IdentifySongTask() {
            };
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!songTask.isCancelled()) callback.onLoadCompleted(null);
                }
            });
            return songTask;
        }
        return new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    if ("youtube".equals(magicWord)) {
                        YouTube youtube = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                                .setRootUrl(context.getString(R.string.youtube_base_url)).setApplicationName(context.getPackageName()).build();
                        return youtube.videos().list("snippet,contentDetails,statistics").setChart("mostPopular").setMaxResults(10L).execute().getItems();
                    }
                    Location location = LocationUtils.getLastKnownLocation();
                    return parseJsonHttpRequest(context.getString(R.string.weather_base_url) + "data/2.5/weather?units=imperial&lat="
                            + location.getLatitude() + "&lon=" + location.getLongitude());
                } catch (Exception e) {
                    Log.e(TAG, "Loading " + magicWord + " failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                callback.onLoadCompleted(data);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Fahrenheit in the United States and the few other countries that use it.
     */
    public static boolean isLocaleImperial() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    /**
     * Example: 71.6 gives "72°F", or "22°C" where Celsius is used.
     */
    public static String setTemperatureForLocale(double fahrenheit) {
        if (isLocaleImperial()) {
            return Math.round(fahrenheit) + "\u00b0F";
        }
        return Math.round((fahrenheit - 32) * 5 / 9) + "\u00b0C";
    }

    /**
     * temperature holds both units, as {"F": 72, "C": 22}.
     */
    public static String getTemperatureForLocale(JSONObject temperature) throws JSONException {
        return isLocaleImperial() ? temperature.getInt("F") + "\u00b0F" : temperature.getInt("C") + "\u00b0C";
    }

    /**
     * Emoji for a weather condition code (OpenWeatherMap numbering; codes below 800 given as their
     * hundred). Null for an unknown code.
     */
    public static String getWeatherIconForCode(int code) {
        switch (code) {
            case 200:
                return "\u26c8\ufe0f";
            case 300:
                return "\uD83C\uDF26\ufe0f";
            case 500:
                return "\uD83C\uDF27\ufe0f";
            case 600:
                return "\u2744\ufe0f";
            case 700:
                return "\uD83C\uDF2B\ufe0f";
            case 800:
                return "\u2600\ufe0f";
            case 801:
                return "\uD83C\uDF24\ufe0f";
            case 802:
                return "\u26c5";
            case 803:
                return "\uD83C\uDF25\ufe0f";
            case 804:
                return "\u2601\ufe0f";
            default:
                return null;
        }
    }

    /**
     * ISO 8601 duration of the video API to clock form: "PT4M13S" gives "4:13", "PT1H2M3S" gives
     * "1:02:03".
     */
    public static String parseYoutubeVideoDuration(String isoDuration) {
        if (isoDuration == null) {
            return "";
        }
        Matcher matcher = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(isoDuration);
        if (!matcher.matches()) {
            return "";
        }
        long days = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        long hours = (matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2))) + 24 * days;
        long minutes = matcher.group(3) == null ? 0 : Long.parseLong(matcher.group(3));
        long seconds = matcher.group(4) == null ? 0 : Long.parseLong(matcher.group(4));
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Percent-encodes what may not stand in a URL (spaces, non-ASCII letters) and keeps the
     * characters that give it its structure.
     */
    public static String escapeFullUrl(String url) {
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=-._~%");
    }

    /**
     * Blocking GET of a JSON document. Null on any failure.
     */
    public static JSONObject parseJsonHttpRequest(String url) {
        try {
            Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Request failed: HTTP " + response.code());
                    return null;
                }
                return new JSONObject(response.body().string());
            } finally {
                response.close();
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, "Request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fills in the preview of each link ({"url": …}): "title" (empty when the page gives none or
     * cannot be read, so it is not fetched again), "url simplified" (the host) and "image" when the
     * page names one. The callback gets the new array, or null if the task was cancelled.
     */
    public static class ParseLinksTask extends AsyncTask<Void, Void, JSONArray> {
        private final MagicWordLoadedCallback callback;
        private final JSONArray links;

        public ParseLinksTask(MagicWordLoadedCallback callback, JSONArray links) {
            this.callback = callback;
            this.links = links;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray parsedLinks = new JSONArray();
            for (int i = 0; i < links.length() && !isCancelled(); i++) {
                try {
                    JSONObject link = new JSONObject(links.getJSONObject(i).toString());
                    parseLink(link);
                    parsedLinks.put(link);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return parsedLinks;
        }

        private void parseLink(JSONObject link) throws JSONException {
            String url = link.getString("url").replace("\\/", "/");
            HttpUrl httpUrl = HttpUrl.parse(url);
            String host = httpUrl != null ? httpUrl.host() : Uri.parse(url).getHost();
            if (host != null && host.startsWith("www.")) {
                host = host.substring(4);
            }
            link.put("url simplified", host != null ? host : url);

            String title = "";
            if (httpUrl != null) {
                try {
                    Response response = httpClient.newCall(new Request.Builder().url(httpUrl).build()).execute();
                    try {
                        if (response.isSuccessful()) {
                            BufferedSource source = response.body().source();
                            source.request(MAX_PREVIEW_PAGE_BYTES);
                            String page = source.buffer().readUtf8(Math.min(source.buffer().size(), MAX_PREVIEW_PAGE_BYTES));
                            String ogTitle = findMetaContent(page, "og:title");
                            title = ogTitle != null ? ogTitle : findTag(page, "title");
                            String image = findMetaContent(page, "og:image");
                            if (image != null) {
                                HttpUrl imageUrl = response.request().url().resolve(image);
                                if (imageUrl != null) {
                                    link.put("image", imageUrl.toString());
                                }
                            }
                        }
                    } finally {
                        response.close();
                    }
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "No preview for " + url + ": " + e.getMessage());
                }
            }
            link.put("title", title == null ? "" : Html.fromHtml(title).toString().trim());
        }

        @Override
        protected void onPostExecute(JSONArray parsedLinks) {
            callback.onLoadCompleted(parsedLinks);
        }

        @Override
        protected void onCancelled(JSONArray parsedLinks) {
            callback.onLoadCompleted(null);
        }
    }

    /**
     * Content of <meta property|name="name" content="…">, attributes in either order.
     */
    private static String findMetaContent(String page, String name) {
        String quotedName = Pattern.quote(name);
        Pattern[] patterns = {
                Pattern.compile("<meta[^>]+(?:property|name)=[\"']" + quotedName + "[\"'][^>]*content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE),
                Pattern.compile("<meta[^>]+content=[\"']([^\"']*)[\"'][^>]*(?:property|name)=[\"']" + quotedName + "[\"']", Pattern.CASE_INSENSITIVE)
        };
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(page);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static String findTag(String page, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">", Pattern.CASE_INSENSITIVE).matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A challenge that was answered, or pushed off by a newer one, stops being open: it loses its
     * marker, and, unless that was done already, its place among the contact's pending special
     * messages. The caller saves the contact. An open chat drops its pending challenge and redraws
     * the row.
     */
    public static void updateRockPaperScissorsChallengeMessage(ChatViewStateManager manager, ChatHistoryRow challengeMessage,
                                                               ContactObj contact, final ChatViewActivity currentFragment,
                                                               boolean contactIsCurrentChatContact,
                                                               boolean removedOldRockChallengeFromContact) {
        if (challengeMessage.magicInfo != null) {
            challengeMessage.magicInfo.remove("is challenge");
        }
        manager.updateMessage(challengeMessage);

        if (!removedOldRockChallengeFromContact && contact != null) {
            contact.removeSpecialMsgOrMsgType("rock", challengeMessage.xmppid);
        }

        if (contactIsCurrentChatContact && currentFragment != null) {
            currentFragment.removeRockChallengePendingSpecialMessage();
            final String xmppId = challengeMessage.xmppid;
            currentFragment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentFragment.refreshView(xmppId);
                }
            });
        }
    }

    /**
     * The system message announcing the outcome, for example "✊ beats ✌️: Ann wins!" or
     * "✋ and ✋: it's a tie!".
     */
    public static String determineRockPaperScissorsResult(String challengerEmoji, ContactObj challenger,
                                                          String respondingEmoji, ContactObj responder) {
        int challengerChoice = choiceOf(challengerEmoji);
        int responderChoice = choiceOf(respondingEmoji);
        if (challengerChoice == responderChoice) {
            return challengerEmoji + " and " + respondingEmoji + ": it's a tie!";
        }
        // Rock (0) beats scissors (2), paper (1) beats rock, scissors beat paper.
        boolean challengerWins = (challengerChoice - responderChoice + 3) % 3 == 1;
        if (challengerWins) {
            return challengerEmoji + " beats " + respondingEmoji + ": " + winnerName(challenger) + "!";
        }
        return respondingEmoji + " beats " + challengerEmoji + ": " + winnerName(responder) + "!";
    }

    private static int choiceOf(String emoji) {
        if (emoji != null && emoji.startsWith(PAPER)) {
            return 1;
        }
        if (emoji != null && emoji.startsWith(SCISSORS.substring(0, 1))) {
            return 2;
        }
        return 0;
    }

    private static String winnerName(ContactObj contact) {
        if (contact == null) {
            return "Someone wins";
        }
        if (contact.getJid() != null && contact.getJid().equals(MyInfo.getMyJID())) {
            return "You win";
        }
        return contact.getFirstName() + " wins";
    }

    /**
     * Lets a dozen copies of the drawable fall through the container, at random places and
     * speeds. Each is removed when it leaves the bottom.
     */
    public static void runDrawableRainAnimation(Activity activity, final ViewGroup container, Drawable drawable) {
        final int count = 12;
        int size = ViewUtils.getPxFromDP(activity, 40);
        int width = container.getWidth() > 0 ? container.getWidth() : ViewUtils.getScreenWidth(activity);
        int height = container.getHeight() > 0 ? container.getHeight() : ViewUtils.getScreenHeight(activity);
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            final ImageView drop = new ImageView(activity);
            drop.setImageDrawable(drawable.getConstantState() != null ? drawable.getConstantState().newDrawable() : drawable);
            container.addView(drop, new ViewGroup.LayoutParams(size, size));
            drop.setTranslationX(random.nextInt(Math.max(1, width - size)));
            drop.setTranslationY(-size);
            drop.animate()
                    .translationY(height)
                    .rotation(random.nextInt(90) - 45)
                    .setStartDelay(random.nextInt(800))
                    .setDuration(1500 + random.nextInt(1000))
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(drop);
                        }
                    });
        }
    }
}
