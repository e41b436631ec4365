/*
 * Lazily creates three state managers on first request and keeps them for reuse. The loader passes
 * its constructor context and itself to each getInstance call. reset hands a new context only to
 * managers already loaded; the stored ctx is unchanged, so managers created after a reset still
 * get the constructor's context. release forgets all three and has each release its ORM and unset
 * its loader, after which the getters create them again.
 */
package com.zalleria.ui.utils;

import android.content.Context;
import android.util.Log;

import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;

public interface StateManagerLoader {
    public NearbyStateManager getNearbyStateManager();
    public ContactsStateManager getContactsStateManager();
    public ChatViewStateManager getChatViewStateManager();
    public void reset(Context newContext);
    public boolean notYetLoadedAnyManagers();
    public void release();

    public class DefaultStateManagerLoader implements StateManagerLoader {
        Context ctx;
        private NearbyStateManager mNearbyStateManager;
        private ContactsStateManager mContactsStateManager;
        private ChatViewStateManager mChatViewStateManager;

        public DefaultStateManagerLoader(Context ctx) {
            this.ctx = ctx;
        }

        public NearbyStateManager getNearbyStateManager() {
            if (mNearbyStateManager == null) {
                // Created on first call and cached; later calls return the same object until
                // release.
                mNearbyStateManager = NearbyStateManager.getInstance(ctx, this);
            }

            return mNearbyStateManager;
        }

        public ContactsStateManager getContactsStateManager() {
            if (mContactsStateManager == null) {
                mContactsStateManager = ContactsStateManager.getInstance(ctx, this);
            }
            return mContactsStateManager;
        }

        public ChatViewStateManager getChatViewStateManager() {
            if (mChatViewStateManager == null) {
                mChatViewStateManager = ChatViewStateManager.getInstance(ctx, this);
            }
            return mChatViewStateManager;
        }

        public void reset(Context newContext) {
            if (mNearbyStateManager != null) {
                mNearbyStateManager.resetContext(newContext);
            }

            if (mContactsStateManager != null) {
                mContactsStateManager.resetContext(newContext);
            }

            if (mChatViewStateManager != null) {
                mChatViewStateManager.resetContext(newContext);
            }
        }

        public boolean notYetLoadedAnyManagers() {
            // Also true right after release, since release clears all three fields.
            return ((mNearbyStateManager == null) && (mContactsStateManager == null) && (mChatViewStateManager == null));
        }

        public void release() {
            Log.w("DefaultStateManager", "release()");
            NearbyStateManager nearbyTmp = null;
            ContactsStateManager contactTmp = null;
            ChatViewStateManager chatTmp = null;

            // All three fields are cleared before any manager is released, so while releasing, the
            // loader already reports that nothing is loaded.
            if (mNearbyStateManager != null) {
                nearbyTmp = mNearbyStateManager;
                mNearbyStateManager = null;
            }

            if (mContactsStateManager != null) {
                contactTmp = mContactsStateManager;
                mContactsStateManager = null;
            }

            if (mChatViewStateManager != null) {
                chatTmp = mChatViewStateManager;
                mChatViewStateManager = null;
            }

            if (nearbyTmp != null) {
                // Each manager releases its ORM before it is detached from this loader.
                nearbyTmp.releaseORM();
                nearbyTmp.unsetLoader();
            }

            if (contactTmp != null) {
                contactTmp.releaseORM();
                contactTmp.unsetLoader();
            }

            if (chatTmp != null) {
                chatTmp.releaseORM();
                chatTmp.unsetLoader();
            }
        }
    }
}
