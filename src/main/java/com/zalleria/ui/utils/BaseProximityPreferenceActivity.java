/*
 * PreferenceActivity base that hands lifecycle callbacks, connection queries, state-manager
 * lookups and action registration to a per-instance BaseProximityUtils. onCreate and onStart
 * re-initialize MyInfo before the matching utils call. There is no autohide timer or toolbar here.
 * The stateSaved flag, set in onSaveInstanceState and cleared in onResume, only feeds
 * canCommitFragment.
 */
package com.zalleria.ui.utils;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.PeopleFinderAction;
import com.zalleria.xmpp.XMPPBinder;

public abstract class BaseProximityPreferenceActivity extends PreferenceActivity implements BaseProximityInterface
{
    private boolean stateSaved = false;
    public final String TAG = getClass().getSimpleName();
    /**
     * Built during instance construction, so it exists before onCreate and every delegating method
     * can use it.
     */
    BaseProximityUtils utils = new BaseProximityUtils(this);
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// MyInfo is re-initialized before utils.onCreate on every creation.
    	MyInfo.reinitMyInfoIfNeeded(this);
    	utils.onCreate();
    }
    
    protected void onStart() {
    	super.onStart();
    	MyInfo.reinitMyInfoIfNeeded(this);
    	utils.onStart(this, true);
    }
    
    protected void onResume() {
    	// Cleared before super.onResume, so commits made during resume are allowed.
    	stateSaved = false;
    	super.onResume();
    	utils.onResume(this);
    }
    
    protected void onStop() {
    	super.onStop();
    	utils.onStop();
    	//Removes exploding messages once the app is no longer in the foreground
    	if (ChatViewActivity.anyRowsDisappearing() && !MyInfo.isInForeground()) {
    		ChatViewActivity.deleteDisappearingRows(this);
		}
    }
    
    protected void onPause() {
    	super.onPause();
    	utils.onPause();
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	utils.onDestroy();
    }
    
    public void setUIUpdater(UIUpdater updater) {
    	utils.mUIUpdater = updater;
    }
    
    public int getConnectionStatus() {
    	return utils.getConnectionStatus();
    }
    
    public void onConnectionStatusChange(int newStatus) {
    	utils.onConnectionStatusChange(newStatus);
    }
    
    public void addXMPPAction(XMPPAction act) {
    	BaseProximityUtils.addXMPPAction(act);
    }
    
    public void updateOffTheRadar(boolean isOff) {
    	utils.updateOffTheRadar(this, isOff);
    }
    
    
    public NearbyStateManager getNearbyStateManager() {
    	return utils.getNearbyStateManager();
    }
    
    public ContactsStateManager getContactsStateManager() {
    	return utils.getContactsStateManager();
    }
    
    public ChatViewStateManager getChatViewStateManager() {
    	return utils.getChatViewStateManager();
    }
    
    public void addPFAction(int actionType, PeopleFinderAction pfAction) {
    	utils.addPFAction(actionType, pfAction);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// utils handles the result before the framework's default processing.
    	utils.onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public boolean isAuthenticated() {
    	return utils.isAuthenticated();
    }
    
    public boolean isConnected() {
    	return utils.isConnected();
    }
    
    public UIUpdater getUIUpdater() {
    	return utils.mUIUpdater;
    }
    
    public void onServiceConnected(XMPPBinder binder) {
		
	}
    
    public String getTag() {
    	return TAG;
    }
    
    public void triggerUpdate() {
    	utils.triggerUpdate();
    }
    
    public void updateOnce() {
    	// Goes through getUIUpdater, so setUIUpdater must have been given a non-null updater
    	// first.
    	getUIUpdater().updateOnce();
    }
    
    public XMPPBinder getXMPPBinder() {
    	return utils.getXMPPBinder();
    }

    //marks the activity's state as saved
    public void onSaveInstanceState(Bundle b)
    {
        // Set before super so commits from this point on are refused.
        stateSaved = true;
        super.onSaveInstanceState(b);
    }

    //use it while commitFragment
    //it will tell you if you can safely commit a fragment
    //cannot commit fragment before activity's state saved
    public boolean canCommitFragment()
    {
        return !stateSaved;
    }
}
