/*
 * Abstract base on the plain Activity class that hands lifecycle callbacks, connection queries,
 * state-manager lookups and action registration to a per-instance BaseProximityUtils. There is no
 * toolbar or task-description setup. onCreate and onStart run MyInfo.reinitMyInfoIfNeeded before
 * the matching utils call. stateSaved, set in onSaveInstanceState and cleared in onResume, feeds
 * canCommitFragment and holds back the back navigation at the end of the optional autohide
 * countdown.
 */
package com.zalleria.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.PeopleFinderAction;
import com.zalleria.xmpp.XMPPBinder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements basic Proximity handling for Activity class
 * 
 * 
 */

public abstract class BaseProximityActivity extends Activity implements BaseProximityInterface
{
    /**
     * True from onSaveInstanceState until the next onResume.
     */
    private boolean stateSaved = false;
    /**
     * Only the timer from the latest startTimerBeforeAutohide call; onDestroy cancels it.
     */
    private Timer autohideTimer;
    public final String TAG = getClass().getSimpleName();
    
    /**
     * Built during instance construction, so it exists before onCreate.
     */
    BaseProximityUtils utils = new BaseProximityUtils(this);

    
    public void setUIUpdater(UIUpdater updater) {
    	utils.mUIUpdater = updater;
    }
    
    public UIUpdater getUIUpdater() {
    	return utils.mUIUpdater;
    }
    
    public int getConnectionStatus() {
    	return utils.getConnectionStatus();
    }
    
    public void updateOffTheRadar(boolean isOff) {
    	utils.updateOffTheRadar(this, isOff);
    }
    
    public void onConnectionStatusChange(int newStatus) {
    	utils.onConnectionStatusChange(newStatus);
    }
    
    //Lets utils handle the result before the default processing
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// utils sees the result before the framework's handling.
    	utils.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
	}
    
    public void addXMPPAction(XMPPAction act) {
    	BaseProximityUtils.addXMPPAction(act);
    }
    
    public void addPFAction(int actionType, PeopleFinderAction pfAction) {
    	utils.addPFAction(actionType, pfAction);
    }
    
    public boolean isAuthenticated() {
    	return utils.isAuthenticated();
    }
    
    public boolean isConnected() {
    	return utils.isConnected();
    }
    
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	MyInfo.reinitMyInfoIfNeeded(this);
    	// Runs after MyInfo is re-initialized, the same order that onStart keeps.
    	utils.onCreate();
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
    
    public void triggerUpdate() {
    	utils.triggerUpdate();
    }
    
    public void updateOnce() {
    	// Requires a non-null updater from setUIUpdater, since the field is read and called with
    	// no check.
    	utils.mUIUpdater.updateOnce();
    }
    
    public void onServiceConnected(XMPPBinder binder) {
		
	}
    
    public XMPPBinder getXMPPBinder() {
    	return utils.getXMPPBinder();
    }
    
    protected void onStart() {
    	super.onStart();
    	MyInfo.reinitMyInfoIfNeeded(this);
    	// UI updates are always enabled for this base.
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
    
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops any queued countdown tick from calling onBackPressed after destruction.
    	if (autohideTimer != null) {
    		autohideTimer.cancel();
    	}
    	utils.onDestroy();
    }
    
    
    public String getTag() {
    	return TAG;
    }

    
    //Counts down once per second and goes back when the time is over
    protected void startTimerBeforeAutohide(final int explodingTime) {
        final Timer timeoutTimer = new Timer();
        autohideTimer = timeoutTimer;
        // The Timer thread only schedules a tick; the counter and the navigation run on the UI
        // thread.
        TimerTask timerTask = new TimerTask()
        {
            private int disappearingCounter = explodingTime;
            
            @Override
            public void run()
            {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // The counter keeps dropping while state is saved; only the cancel and the
                        // back navigation wait. With explodingTime 3 and state saved at the third
                        // tick, back fires on the first tick after onResume, once the counter is
                        // already negative.
                        disappearingCounter--;
                        if (disappearingCounter <= 0 && !stateSaved)
                        {
                            timeoutTimer.cancel();
                            if (!isFinishing())
                            {
                                onBackPressed();
                            }
                        }
                    }
                });
            }
        };
        // The first tick comes one second from now, then one each second.
        timeoutTimer.scheduleAtFixedRate(timerTask, new Date(System.currentTimeMillis()+1000), 1000);
    }

    public void onSaveInstanceState(Bundle b)
    {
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
