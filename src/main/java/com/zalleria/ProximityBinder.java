package com.zalleria;

import android.app.Service;
import android.content.Context;
import android.os.Binder;

import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.utils.StateManagerLoader;

/**
 * Base of the binders the app's services hand out (XMPPBinder, PeopleFinderBinder). It keeps the
 * service, a Context and the loader through which the state managers are reached.
 */
public abstract class ProximityBinder extends Binder {
    protected Service service;
    protected Context ctx;
    /**
     * Belongs to whoever passed it in (an activity, the service or a background job), which also
     * releases it, so replacing it here never releases the old one.
     */
    private StateManagerLoader loader;

    public ProximityBinder(Service svc, Context ctx, StateManagerLoader loader) {
        this.service = svc;
        this.ctx = ctx;
        this.loader = loader;
    }

    public void setService(Service svc) {
        this.service = svc;
    }

    public Service getService() {
        return service;
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public Context getContext() {
        return ctx;
    }

    public void setLoader(StateManagerLoader loader) {
        this.loader = loader;
    }

    /**
     * Takes the loader only when there is none yet or the current one has not created any state
     * manager, so a loader already in use (for example an activity's) is kept.
     */
    public void setLoaderIfNeeded(StateManagerLoader loader) {
        if (this.loader == null || this.loader.notYetLoadedAnyManagers()) {
            setLoader(loader);
        }
    }

    public NearbyStateManager getNearbyStateManager() {
        return loader == null ? null : loader.getNearbyStateManager();
    }

    public ContactsStateManager getContactsStateManager() {
        return loader == null ? null : loader.getContactsStateManager();
    }

    public ChatViewStateManager getChatViewStateManager() {
        return loader == null ? null : loader.getChatViewStateManager();
    }
}
