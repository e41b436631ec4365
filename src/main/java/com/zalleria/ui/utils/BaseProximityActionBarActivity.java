/*
 * Abstract AppCompat activity base that hands lifecycle callbacks, connection queries,
 * state-manager lookups and action registration to a per-instance BaseProximityUtils, so
 * subclasses share that plumbing. Lifecycle overrides call the framework super first and then the
 * matching utils method. onCreate and onStart also run MyInfo.reinitMyInfoIfNeeded before utils.
 * The stateSaved flag is set in onSaveInstanceState and cleared in onResume; canCommitFragment
 * reads it, and it pauses the autohide countdown, which ticks on the UI thread, calls
 * onBackPressed when it runs out, and is cancelled in onDestroy.
 */
package com.zalleria.ui.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.zalleria.R;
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
 * @Description: This class implements basic Proximity handling for Activity class
 * 
 * 
 */

public abstract class BaseProximityActionBarActivity extends AppCompatActivity implements BaseProximityInterface
{
    /**
     * True from onSaveInstanceState until the next onResume.
     */
    private boolean stateSaved = false;
    public final String TAG = getClass().getSimpleName();
    protected Toolbar toolbar = null;
    /**
     * Only the timer from the most recent startTimerBeforeAutohide call; onDestroy cancels this
     * one.
     */
    private Timer autohideTimer = null;

    
    /**
     * Built during instance construction with this activity, so it exists before onCreate and
     * every delegating method can use it.
     */
    BaseProximityUtils utils = new BaseProximityUtils(this);
    
    public BluetoothAdapter getBluetoothAdapter() {
    	return utils.getBluetoothAdapter();
    }
    
    public void setUIUpdater(UIUpdater updater) {
    	utils.mUIUpdater = updater;
    }
    
    public void setTitleUpdater(UIUpdater updater) {
    	utils.mTitleUpdater = updater;
    }
    
    public void addXMPPAction(XMPPAction act) {
    	BaseProximityUtils.addXMPPAction(act);
    }
    
    //Lets utils handle the result before the default processing
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	utils.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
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
    
    public void onConnectionStatusChange(int newStatus) {
    	utils.onConnectionStatusChange(newStatus);
    }
    
    public int getConnectionStatus() {
    	return utils.getConnectionStatus();
    }
    
    public void updateOnce() {
    	// setUIUpdater must have been given a non-null updater first, since the field is read and
    	// called with no check.
    	utils.mUIUpdater.updateOnce();
    }
    
    public UIUpdater getUIUpdater() {
    	return utils.mUIUpdater;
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
    
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// MyInfo is re-initialized before utils.onCreate on every creation, including a
    	// recreation; keep that order when adding steps.
    	MyInfo.reinitMyInfoIfNeeded(this);
    	utils.onCreate();
    	hackForWhiteTextInAndroidOverviewScreen();
    }
    
    /**
     * On API 21 and later, sets the recents entry to the app name, the launcher icon and a fixed
     * color, then recycles the decoded bitmap.
     */
    private void hackForWhiteTextInAndroidOverviewScreen() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            ActivityManager.TaskDescription taskDesc =
                    new ActivityManager.TaskDescription(getString(R.string.app_name), bm,
                            Color.parseColor("#2196F3"));
            setTaskDescription(taskDesc);
            bm.recycle();
        }
    }

    protected void addToolbar() {
        // The layout must already be set and contain R.id.toolbar; otherwise toolbar stays null
        // and no support action bar is installed.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
    }

    /**
     * On API 21 and later, lets the window draw the status bar background and colors it from
     * R.color.status_bar_color; older versions keep the default.
     */
    private void initStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected void removeToolbarElevation() {
        // getSupportActionBar is null when neither addToolbar nor the theme has supplied an action
        // bar.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
    }

    public void triggerUpdate() {
    	utils.triggerUpdate();
    }
    
    @Override
	public void onServiceConnected(XMPPBinder binder) {
	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onStart() {
		// super.onStart runs inside the overload below, which is why the missing-super lint check
		// is suppressed here.
		onStart(true);
	}
	
	/**
	 * enableUIUpdate goes straight to utils.onStart; the no-argument onStart always passes true.
	 */
	protected void onStart(boolean enableUIUpdate) {
	    super.onStart();
	    MyInfo.reinitMyInfoIfNeeded(this);
	    utils.onStart(this, enableUIUpdate);
    }
    
    protected void onResume() {
    	// Cleared before super.onResume, so fragment commits made during resume are allowed.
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
    	// Stops any countdown still queued, so it cannot call onBackPressed on a destroyed
    	// activity.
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
        // A second call replaces this reference, and onDestroy cancels only the timer stored here.
        autohideTimer = timeoutTimer;
        TimerTask timerTask = new TimerTask()
        {
            private int disappearingCounter = explodingTime;
            
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's own thread, so the counter and the navigation run
                // through runOnUiThread and only that thread touches the counter.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // While state is saved the whole tick is skipped, which pauses the
                        // countdown. For example, explodingTime 5 with one skipped tick finishes
                        // after about 6 seconds.
                        if (stateSaved) {
                            return;
                        }
                        disappearingCounter--;
                        // <= 0 also ends a countdown started with 0 or a negative value, on the
                        // first tick after one second.
                        if (disappearingCounter <= 0)
                        {
                            timeoutTimer.cancel();
                            // Skips the back action when the activity is already finishing; the
                            // timer is still cancelled.
                            if (!isFinishing())
                            {
                                onBackPressed();
                            }
                        }
                    }
                });
            }
        };
        // The first tick comes one second from now, then one each second, so explodingTime 3 goes
        // back after about three seconds.
        timeoutTimer.scheduleAtFixedRate(timerTask, new Date(System.currentTimeMillis()+1000), 1000);
    }
    
    public XMPPBinder getXMPPBinder() {
    	return utils.getXMPPBinder();
    }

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
