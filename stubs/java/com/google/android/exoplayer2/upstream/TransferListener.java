/*
 * Stand-in for com.google.android.exoplayer2.upstream.TransferListener of ExoPlayer 2, which is not
 * served: told when a data source starts and ends a transfer.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {

    void onTransferStart(DataSource source);

    void onTransferEnd(DataSource source);
}
