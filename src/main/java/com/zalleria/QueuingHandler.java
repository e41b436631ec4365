package com.zalleria;

import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * A Handler that may hold messages back until the XMPP connection can take them.
 * ProximityXMPPService hands out one of these for every outgoing message: the XMPP thread's
 * handler, which sends at once and queues nothing, or a holding one, which keeps a copy of each
 * message until the service releases the queue onto the XMPP thread. Senders always call
 * queueMessageIfXMPPNotReady and then sendToTarget.
 */
public abstract class QueuingHandler extends Handler {

    /**
     * Bound to the Looper of the thread that creates it.
     */
    public QueuingHandler() {
        super();
    }

    /**
     * Keeps a copy of the message if this handler holds messages back; does nothing otherwise.
     */
    public abstract void queueMessageIfXMPPNotReady(Message msg);

    /**
     * The held messages, oldest first. The queue is empty afterwards.
     */
    public abstract List<Message> getAndClearQueue();

    public abstract boolean hasQueue();
}
