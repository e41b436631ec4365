/*
 * Common contract for the activity base classes, so callers can hold any of them as one type. It
 * covers the UI updater, connection status and its change callback, registration of XMPP and
 * people-finder actions, the three state managers, update triggers and identification by tag and
 * screen name.
 */
package com.zalleria.ui.utils;

import android.content.Intent;

import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.utils.PeopleFinderAction;
import com.zalleria.xmpp.XMPPBinder;

/**
 * @Description: Common interface of the BaseProximity activities
 * 
 * 
 */

public interface BaseProximityInterface
{
    public void setUIUpdater(UIUpdater uiUpdater);
    public UIUpdater getUIUpdater();
    public int  getConnectionStatus();
    public void onConnectionStatusChange(int newStatus);
    public void updateOffTheRadar(boolean enable);
    /**
     * Listed here so a holder of this type can forward activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void addXMPPAction(XMPPAction act);
    public void addPFAction(int actionType, PeopleFinderAction pfAction);
    public boolean isAuthenticated();
    public boolean isConnected();
    
    // basic methods
    public NearbyStateManager getNearbyStateManager();
    public ContactsStateManager getContactsStateManager();
    public ChatViewStateManager getChatViewStateManager();
    
    public void triggerUpdate();
    public void updateOnce();
    
    /**
     * None of the abstract base activities implement this, so each concrete subclass must.
     */
    public String getScreenName();
    /**
     * The base activities give this an empty body, so overriding it is optional.
     */
    public void onServiceConnected(XMPPBinder binder);
    
    public String getTag();
    
}
