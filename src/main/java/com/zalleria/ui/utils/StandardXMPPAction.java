/*
 * Sends an action's packet through the binder's standard send path, passing its ID and result
 * callback. It can also hand the packet's text to a ChatViewStateManager for storage until
 * acknowledged. setSaveToDiskUntilAcked must run before setUpPacket for that storage to happen.
 */
package com.zalleria.ui.utils;

import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.xmpp.XMPPBinder;

/**
 * A StandardXMPPAction is a subclass of XMPPAction that sends its packet
 * through the standard send path of the binder.
 */
public abstract class StandardXMPPAction extends XMPPAction {

    private boolean saveToDiskUntilAcked = false;
    private ChatViewStateManager chatViewStateManager;

    public StandardXMPPAction() {
        super();
    }

    @Override
    public void onXMPPReady(XMPPBinder binder) {
        binder.sendStandardPacket(getPacket(), getPacketID(), getResultCallback());
    }

    public void setSaveToDiskUntilAcked(ChatViewStateManager csm) {
        // A null manager leaves storing off and keeps any manager set earlier.
        if (csm == null) {
            return;
        }

        this.chatViewStateManager = csm;
        saveToDiskUntilAcked = true;
    }

    @Override
    public void setUpPacket() {
        super.setUpPacket();

        // Storage needs the flag, the manager, a built packet and an ID; the packet is stored as
        // its toString text under its ID.
        if (saveToDiskUntilAcked && chatViewStateManager != null && getPacket() != null && getPacketID() != null) {
            chatViewStateManager.storeNonPermanentPacket(getPacket().toString(), getPacketID());
        }
    }
}
