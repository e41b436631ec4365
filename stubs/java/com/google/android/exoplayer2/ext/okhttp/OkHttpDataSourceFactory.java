/*
 * Stand-in for com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory of ExoPlayer 2's
 * OkHttp extension, which is not served: data sources that read http(s) Uris through the given OkHttp
 * call factory (and so its cache and interceptors), with the given user agent.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final Call.Factory mCallFactory;
    private final String mUserAgent;
    private final TransferListener mListener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        mCallFactory = callFactory;
        mUserAgent = userAgent;
        mListener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource implements DataSource {
        private Response mResponse;

        @Override
        public InputStream open(Uri uri) throws IOException {
            Request request = new Request.Builder().url(uri.toString()).header("User-Agent", mUserAgent).build();
            mResponse = mCallFactory.newCall(request).execute();
            if (!mResponse.isSuccessful()) {
                int code = mResponse.code();
                mResponse.close();
                mResponse = null;
                // A plain IOException in this stub, whereas ExoPlayer's OkHttp source throws
                // HttpDataSource.InvalidResponseCodeException, which carries the response code and
                // headers.
                throw new IOException("Response code " + code + " for " + uri);
            }
            if (mListener != null) {
                mListener.onTransferStart(this);
            }
            return mResponse.body().byteStream();
        }

        @Override
        public void close() throws IOException {
            if (mResponse != null) {
                mResponse.close();
                mResponse = null;
                if (mListener != null) {
                    mListener.onTransferEnd(this);
                }
            }
        }
    }
}
