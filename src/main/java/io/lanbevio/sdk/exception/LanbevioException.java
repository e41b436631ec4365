package io.lanbevio.sdk.exception;

/**
 * An error of a broadcast, handed to BroadcastListener.onBroadcastError.
 */
public class LanbevioException extends Exception {

    public LanbevioException(String message) {
        super(message);
    }
}
