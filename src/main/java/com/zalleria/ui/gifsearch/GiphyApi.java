package com.zalleria.ui.gifsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.zalleria.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GIF search over the Giphy HTTP API (GET v1/gifs/search). The base address and the key are the
 * string settings giphy_base_url and giphy_api_key. Results reach the registered monitors on the
 * main thread; a failed search reaches them as a result without data.
 */
public class GiphyApi {

    private static final String TAG = "GiphyApi";

    /**
     * Results per request. The grid asks for the next page 40 items before its end, so a page
     * must be longer than that.
     */
    private static final int PAGE_SIZE = 50;

    public interface Monitor {
        void onSearchComplete(SearchResult result);
    }

    /**
     * The parts of Giphy's JSON the screens use.
     */
    public static class SearchResult {
        public GifResult[] data;
    }

    public static class GifResult {
        public Images images;
    }

    public static class Images {
        public GifImage original;
        public GifImage fixed_width;
        public GifImage fixed_height;
        public GifImage preview_gif;
    }

    /**
     * Size in bytes. Giphy sends the numbers as strings, which Gson reads into the ints.
     */
    public static class GifImage {
        public String url;
        public int width;
        public int height;
        public int size;
    }

    private static GiphyApi instance;

    public static synchronized GiphyApi get() {
        if (instance == null) {
            instance = new GiphyApi();
        }
        return instance;
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Monitor> monitors = new CopyOnWriteArrayList<>();

    /**
     * Application context of a monitor, for the settings.
     */
    private Context context;

    /**
     * Query of the newest search; answers to older queries are dropped.
     */
    private volatile String currentQuery;

    private GiphyApi() {
    }

    /**
     * A monitor that is a Context (the search screen) also supplies the settings.
     */
    public void addMonitor(Monitor monitor) {
        if (monitor instanceof Context) {
            context = ((Context) monitor).getApplicationContext();
        }
        if (!monitors.contains(monitor)) {
            monitors.add(monitor);
        }
    }

    public void removeMonitor(Monitor monitor) {
        monitors.remove(monitor);
    }

    public void search(String query) {
        search(query, 0);
    }

    /**
     * @param query  search words, spaces already turned into "+"
     * @param offset number of results already loaded for this query
     */
    public void search(final String query, int offset) {
        currentQuery = query;
        if (context == null) {
            deliver(query, new SearchResult());
            return;
        }

        HttpUrl baseUrl = HttpUrl.parse(context.getString(R.string.giphy_base_url));
        if (baseUrl == null) {
            Log.e(TAG, "Bad giphy_base_url");
            deliver(query, new SearchResult());
            return;
        }
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("v1/gifs/search")
                .addQueryParameter("api_key", context.getString(R.string.giphy_api_key))
                // "+" stands for a space, as in a form-encoded query.
                .addQueryParameter("q", query.replace("+", " "))
                .addQueryParameter("limit", String.valueOf(PAGE_SIZE))
                .addQueryParameter("offset", String.valueOf(offset))
                .build();

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Search failed: " + e.getMessage());
                deliver(query, new SearchResult());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SearchResult result = null;
                try {
                    if (response.isSuccessful()) {
                        result = gson.fromJson(response.body().string(), SearchResult.class);
                    } else {
                        Log.e(TAG, "Search failed: HTTP " + response.code());
                    }
                } catch (RuntimeException | IOException e) {
                    Log.e(TAG, "Unreadable search result: " + e.getMessage());
                } finally {
                    response.close();
                }
                deliver(query, result != null ? result : new SearchResult());
            }
        });
    }

    private void deliver(final String query, final SearchResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!query.equals(currentQuery)) {
                    return;
                }
                for (Monitor monitor : monitors) {
                    monitor.onSearchComplete(result);
                }
            }
        });
    }
}
