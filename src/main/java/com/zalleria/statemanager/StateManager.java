/*
 * Base class for the state managers. Its static fields hold binders and fragments that every
 * manager shares, while each instance keeps a context and a loader through which it reaches the
 * other managers. Subclasses implement resetContext and releaseORM.
 */
package com.zalleria.statemanager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalleria.peoplefinder.PeopleFinderBinder;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.xmpp.XMPPBinder;

/**
 * Provides public static state information
 */
public abstract class StateManager {

	private static XMPPBinder xmppBinder;
	private static Fragment fragment = null;
	private static PeopleFinderBinder bleBinder;

	private static PeopleFinderBinder wifiBinder;
	private Context ctx = null;
	private static ChatListFragment chatlistfrag = null;

	private StateManagerLoader loader; // used to request other instances

	public StateManager(Context ctx, StateManagerLoader loader) {
		this.ctx = ctx;
		this.loader = loader;
	}

	protected void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public static void setFragment(Fragment frag) {
		StateManager.fragment = frag;
	}

	public static Fragment getFragment() {
		return StateManager.fragment;
	}

	public StateManagerLoader getLoader() {
		return loader;
	}

	/**
	 * Releases any previous loader before replacing it, while setLazyStateManagerLoader replaces
	 * it without releasing.
	 */
	public void setLoader(StateManagerLoader loader) {
		Log.w("StateManager", "setLoader()");
		if (this.loader != null) {
			this.loader.release();
		}
		this.loader = loader;
	}

	/**
	 * Requires a non-null loader; replaces it with a default loader built on the current context.
	 */
	public void unsetLoader() {
		Log.w("StateManager", "unsetLoader()");
		loader.release();
		loader = new StateManagerLoader.DefaultStateManagerLoader(ctx);
	}

	public Context getContext() {
		return ctx;
	}

	abstract void resetContext(Context ctx);

	/**
	 * Static, so NearbyStateManager.startUp hides it rather than overrides it; calling it through
	 * this class does nothing.
	 */
	public static void startUp() {
	}

	public static void shutDown() {
	}

	public static void setXMPPBinder(XMPPBinder binder) {
		StateManager.xmppBinder = binder;
	}

	public static void setWifiBinder(PeopleFinderBinder binder) {
		StateManager.wifiBinder = binder;
	}

	public static void setBLEBinder(PeopleFinderBinder binder) {
		StateManager.bleBinder = binder;
	}

	protected static XMPPBinder getXMPPBinder() {
		return StateManager.xmppBinder;
	}

	protected static PeopleFinderBinder getBLEBinder() {
		return StateManager.bleBinder;
	}

	protected static PeopleFinderBinder getWifiBinder() {
		return StateManager.wifiBinder;
	}

	public static void setChatListFragment(ChatListFragment chatListFragment) {
		StateManager.chatlistfrag = chatListFragment;

	}

	public static ChatListFragment getChatListFragment() {
		return StateManager.chatlistfrag;
	}

	/**
	 * Each call goes through the current loader, so a swapped loader takes effect immediately.
	 */
	public NearbyStateManager getNearbyStateManager() {
		return loader.getNearbyStateManager();
	}

	public ContactsStateManager getContactsStateManager() {
		return loader.getContactsStateManager();
	}

	public ChatViewStateManager getChatViewStateManager() {
		return loader.getChatViewStateManager();
	}

	public void setLazyStateManagerLoader(StateManagerLoader utils) {
		this.loader = utils;

	}

	abstract void releaseORM();

}
