package io.lanbevio.sdk.av;

import io.lanbevio.sdk.api.json.Stream;
import io.lanbevio.sdk.exception.LanbevioException;

/**
 * Told how a broadcast goes: started (upload credentials arrived), live (first playlist up), still
 * live (while segments keep coming), stopped, or failed.
 */
public interface BroadcastListener {

    void onBroadcastStart();

    void onBroadcastLive(Stream stream);

    void onBroadcastStillLive(Stream stream);

    void onBroadcastStop();

    void onBroadcastError(LanbevioException error);
}
