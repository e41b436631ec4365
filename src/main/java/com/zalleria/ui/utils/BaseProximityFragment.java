package com.zalleria.ui.utils;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalleria.ui.UIUpdater;

/**
 * @Description: Base of the Proximity fragments. The host activity owns the binding to the XMPP
 * service (through its BaseProximityUtils); a fragment reaches the binder through the shared action
 * queue and refreshes itself through its own UIUpdater, the way the base activities do.
 */
public abstract class BaseProximityFragment extends Fragment
{
    public final String TAG = getClass().getSimpleName();

    /**
     * Set by the subclass, usually in onCreate or onCreateView. Left null, the fragment has no
     * updates.
     */
    protected UIUpdater mUIUpdater;

    public void setUIUpdater(UIUpdater updater) {
        mUIUpdater = updater;
    }

    /**
     * Posts one update to the UI thread. Calls from any thread are merged by the updater until it
     * runs.
     */
    public void triggerUpdate() {
        if (mUIUpdater != null) {
            mUIUpdater.remoteUpdate();
        }
    }

    /**
     * The action goes to the XMPP binder bound by the live Proximity activity, or waits in the
     * shared queue until that binder is connected.
     */
    public void addXMPPAction(XMPPAction act) {
        BaseProximityUtils.addXMPPAction(act);
    }

    /**
     * Name reported to analytics while the fragment is shown; null reports nothing.
     */
    public abstract String getScreenName();

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        // A page of a ViewPager that is not the current one is started too; only the page in view
        // is reported, the others when they come into view (setUserVisibleHint).
        if (getUserVisibleHint()) {
            BaseProximityUtils.screen(getScreenName());
        }

        // The view may be created after the host's first update went out, so the fragment draws
        // its state once when it starts, as the base activities do in onStart.
        if (mUIUpdater != null) {
            mUIUpdater.updateOnce();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !wasVisible && isResumed()) {
            BaseProximityUtils.screen(getScreenName());
        }
    }
}
