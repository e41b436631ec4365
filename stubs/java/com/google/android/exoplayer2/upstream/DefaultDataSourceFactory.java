/*
 * Stand-in for com.google.android.exoplayer2.upstream.DefaultDataSourceFactory of ExoPlayer 2, which
 * is not served: data sources that read local files (a path or file:), content: and
 * android.resource: Uris, assets (asset:) and http(s) with the given user agent.
 */
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context mContext;
    private final String mUserAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource();
    }

    private final class DefaultDataSource implements DataSource {
        private InputStream mInput;
        private HttpURLConnection mConnection;

        @Override
        public InputStream open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                mInput = new FileInputStream(uri.getPath());
            } else if ("asset".equals(scheme)) {
                String path = uri.getPath();
                mInput = mContext.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                mInput = mContext.getContentResolver().openInputStream(uri);
                if (mInput == null) {
                    throw new IOException("Could not open " + uri);
                }
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                int code = mConnection.getResponseCode();
                // A bad response gives a plain IOException here, where ExoPlayer throws its
                // InvalidResponseCodeException.
                if (code < 200 || code > 299) {
                    mConnection.disconnect();
                    mConnection = null;
                    throw new IOException("Response code " + code + " for " + uri);
                }
                mInput = mConnection.getInputStream();
            } else {
                // Any other scheme fails here, whereas ExoPlayer's DefaultDataSource hands unknown
                // schemes to its HTTP source.
                throw new IOException("Unsupported scheme: " + uri);
            }
            return mInput;
        }

        @Override
        public void close() throws IOException {
            try {
                if (mInput != null) {
                    mInput.close();
                }
            } finally {
                mInput = null;
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
        }
    }
}
