package com.zalleria;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.PreferenceUtils;

import java.io.IOException;

/**
 * Push registration. The device's GCM registration id is kept in preferences together with the
 * app version it was made for (an update may invalidate it), and handed to the chat server, which
 * sends pushes to it, through UploadGCMTokenAction. Pushes arrive at GcmBroadcastReceiver.
 */
public class GCMManager {
    private static final String TAG = "GCMManager";

    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "gcm_app_version";

    /**
     * Uploads the stored registration id, or first registers with GCM (off the UI thread) when
     * there is none for this app version. The upload waits in the XMPP action queue until the
     * connection is there, and is repeated on every start so the server always has the id of the
     * account now logged in.
     */
    public static void init(Context context) {
        final Context appContext = context.getApplicationContext();
        String registrationId = getStoredRegistrationId(appContext);
        if (registrationId != null) {
            uploadRegistrationId(registrationId);
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return register(appContext);
                }

                @Override
                protected void onPostExecute(String newRegistrationId) {
                    if (newRegistrationId != null) {
                        uploadRegistrationId(newRegistrationId);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Registers with the sender id of R.string.gcm_sender_id and stores the result; null when GCM
     * can't be reached (the next start tries again).
     */
    private static String register(Context context) {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(context)
                    .register(context.getString(R.string.gcm_sender_id));
            if (TextUtils.isEmpty(registrationId)) {
                return null;
            }
            PreferenceUtils.setStringPreference(context, PROPERTY_REG_ID, registrationId);
            PreferenceUtils.setIntegerPreference(context, PROPERTY_APP_VERSION, getAppVersion(context));
            Log.d(TAG, "Registered for push");
            return registrationId;
        } catch (IOException e) {
            Log.w(TAG, "Push registration failed: " + e);
            return null;
        }
    }

    private static void uploadRegistrationId(String registrationId) {
        BaseProximityUtils.addXMPPAction(new XMPPActions.UploadGCMTokenAction(registrationId));
    }

    /**
     * The stored id, or null when there is none or it was made for another app version.
     */
    private static String getStoredRegistrationId(Context context) {
        String registrationId = PreferenceUtils.getStringPreference(context, PROPERTY_REG_ID, null);
        if (TextUtils.isEmpty(registrationId)) {
            return null;
        }
        int registeredVersion = PreferenceUtils.getIntegerPreferenceWithDefaultValue(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            Log.d(TAG, "App version changed, registering for push again");
            return null;
        }
        return registrationId;
    }

    @SuppressWarnings("deprecation")
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
