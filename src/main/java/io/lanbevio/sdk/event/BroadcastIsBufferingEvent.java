package io.lanbevio.sdk.event;

/**
 * A broadcast has its upload credentials and is uploading, but no playlist is up yet.
 */
public class BroadcastIsBufferingEvent {
}
