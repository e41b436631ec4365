/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (GCM), which
 * is not served: registration for push. The registration id comes from requestToken, which asks
 * the push service at the app's gcm_endpoint setting (the GCM stand-in, standins.web.GcmServer);
 * the same sender ids get the same token for as long as the app's data lasts, as with GCM.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "com.google.android.gms.gcm";
    private static final String KEY_TOKEN_PREFIX = "token:";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Registers the app for pushes from the given senders and returns its registration id. Blocks;
     * call it off the main thread.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN_PREFIX + senders, null);
        if (token == null) {
            token = requestToken(senders);
            preferences.edit().putString(KEY_TOKEN_PREFIX + senders, token).commit();
        }
        return token;
    }

    /**
     * Asks the push service (the string setting gcm_endpoint, read by name) for a new registration
     * id for the senders (comma-separated); it answers "token=<id>".
     */
    private String requestToken(String senders) throws IOException {
        String endpoint = mContext.getString(mContext.getResources().getIdentifier("gcm_endpoint", "string", mContext.getPackageName()));
        Request request = new Request.Builder().url(endpoint + "register")
                .post(new FormBody.Builder().add("app", mContext.getPackageName()).add("sender", senders).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String body = response.body().string().trim();
            if (!response.isSuccessful() || !body.startsWith("token=")) {
                throw new IOException("Registration failed: " + body);
            }
            return body.substring("token=".length());
        }
    }
}
