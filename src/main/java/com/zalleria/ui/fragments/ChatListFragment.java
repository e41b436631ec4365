package com.zalleria.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.StateManager;
import com.zalleria.ui.ChatListTimestampComparator;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chats tab of MainActivity: every conversation with a chat, newest message first, with its last
 * message and unread badge. The list is a static cache shared by every caller; the state managers
 * keep it current through the static methods, and the fragment redraws from it.
 */
public class ChatListFragment extends ContactListFragment {

    public static final ChatListTimestampComparator chatListTimestampComparator = new ChatListTimestampComparator();

    /**
     * The one section of the list. People rows show the last message, time and unread badge for
     * every chat type.
     */
    private static final int CHATS_SECTION = SectionedContactRecyclerAdapter.SECTION_PEOPLE;

    /**
     * Kept sorted by chatListTimestampComparator. Guarded by itself; the state managers write from
     * the XMPP threads.
     */
    private static final List<ContactObj> cachedChats = new ArrayList<>();
    private static boolean cachedChatsLoaded = false;

    private ContactsStateManager contactsStateManager;

    public ChatListFragment() {
        setBehavior(BEHAVIOR_GROUPS_AND_FRIENDS);
        addSection(new SectionedContactRecyclerAdapter.ContactsSection(CHATS_SECTION, null, null));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A row opens its chat, and a long press offers to delete it.
        mSectionedContactRecyclerAdapter.setOnClickListener(chatClickListener);
        mSectionedContactRecyclerAdapter.setOnCreateContextMenuListener(chatContextMenuListener);

        setUIUpdater(new UIUpdater(new Runnable() {
            @Override
            public void run() {
                refreshChats();
            }
        }));

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).registerChatListFragment(this);
        } else {
            updateBinder();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (StateManager.getChatListFragment() == this) {
            StateManager.setChatListFragment(null);
        }
    }

    /**
     * Joins the fragment to the state managers of its host, the ones the XMPP binder feeds, and
     * reloads the chats from them on the next update.
     */
    public void updateBinder() {
        if (getActivity() instanceof BaseProximityInterface) {
            contactsStateManager = ((BaseProximityInterface) getActivity()).getContactsStateManager();
            synchronized (cachedChats) {
                cachedChatsLoaded = false;
            }
            triggerUpdate();
        }
    }

    /**
     * A copy of the chats, newest first. The cache is filled from the database on the first call.
     */
    public List<ContactObj> getSortedChatsAndSetupIfNecessary() {
        ContactsStateManager manager = contactsStateManager;
        if (manager == null && getActivity() instanceof BaseProximityInterface) {
            manager = ((BaseProximityInterface) getActivity()).getContactsStateManager();
        }
        synchronized (cachedChats) {
            if (!cachedChatsLoaded && manager != null) {
                cachedChats.clear();
                cachedChats.addAll(manager.getSortedChats());
                Collections.sort(cachedChats, chatListTimestampComparator);
                cachedChatsLoaded = true;
            }
            return new ArrayList<>(cachedChats);
        }
    }

    /**
     * Puts the new state of a chat in the cache (a chat not cached yet is added when it has a
     * chat) and redraws the list.
     */
    public static void updateChatContact(ContactObj contact) {
        if (contact == null) {
            return;
        }
        synchronized (cachedChats) {
            if (!cachedChatsLoaded) {
                return;
            }
            int index = indexOfCachedChat(contact);
            if (index != -1) {
                cachedChats.set(index, contact);
            } else if (contact.hasChat()) {
                cachedChats.add(contact);
            }
            Collections.sort(cachedChats, chatListTimestampComparator);
        }
        refreshLiveFragment();
    }

    /**
     * For a chat whose last message time changed: added if missing, then moved to its place.
     */
    public static void addOrUpdateChatContactWithTimestampChange(ContactObj contact) {
        if (contact == null) {
            return;
        }
        synchronized (cachedChats) {
            if (!cachedChatsLoaded) {
                return;
            }
            int index = indexOfCachedChat(contact);
            if (index != -1) {
                cachedChats.remove(index);
            }
            cachedChats.add(contact);
            Collections.sort(cachedChats, chatListTimestampComparator);
        }
        refreshLiveFragment();
    }

    public static void removeCachedChat(ContactObj contact) {
        if (contact == null) {
            return;
        }
        synchronized (cachedChats) {
            int index = indexOfCachedChat(contact);
            if (index != -1) {
                cachedChats.remove(index);
            }
        }
        refreshLiveFragment();
    }

    /**
     * Number of cached chats with unread messages, for the tab badge.
     */
    public static int getUnreadChatsCount() {
        int count = 0;
        synchronized (cachedChats) {
            for (ContactObj chat : cachedChats) {
                if (chat.getUnreadCount() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Same row id, or same JID for objects not saved yet. Call with the cache locked.
     */
    private static int indexOfCachedChat(ContactObj contact) {
        for (int i = 0; i < cachedChats.size(); i++) {
            ContactObj cached = cachedChats.get(i);
            if (cached == contact
                    || (contact.getId() != 0 && cached.getId() == contact.getId())
                    || (contact.getId() == 0 && contact.getJid() != null && contact.getJid().equals(cached.getJid()))) {
                return i;
            }
        }
        return -1;
    }

    private static void refreshLiveFragment() {
        ChatListFragment fragment = StateManager.getChatListFragment();
        if (fragment != null) {
            fragment.triggerUpdate();
        }
    }

    private void refreshChats() {
        if (!isAdded() || mRootView == null) {
            return;
        }
        updateSectionWithContacts(CHATS_SECTION, getSortedChatsAndSetupIfNecessary());
        notifyDataSetChanged();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshChatTabBadge();
        }
    }

    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactObj chat = (ContactObj) v.getTag();
            Intent intent = new Intent(getActivity(), ChatViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CONTACT_ID", chat.getId());
            startActivity(intent);
            if (chat.isChannel()) {
                AnalyticsUtils.track("Opened Subgroup", "fromScreen", "Chats Tab");
            }
        }
    };

    private View.OnCreateContextMenuListener chatContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final ContactObj chat = (ContactObj) v.getTag();
            MenuItem deleteItem = menu.add(R.string.delete);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmDeleteChat(chat);
                    return true;
                }
            });
        }
    };

    /**
     * A solo chat loses its messages here at once. Groups and subgroups are left on the server,
     * which removes them here when the leave comes back.
     */
    private void confirmDeleteChat(final ContactObj chat) {
        int message;
        if (chat.isSoloChat()) {
            message = R.string.chat_list_confirm_delete_chat;
        } else if (chat.isChannel()) {
            message = R.string.chat_list_confirm_delete_subgroup;
        } else {
            message = R.string.chat_list_confirm_delete_group;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (chat.isSoloChat()) {
                            getContactsStateManager().deleteAndOrLeaveConversation(chat.getJidOrPublicTokenIfNoJid());
                            removeCachedChat(chat);
                        } else {
                            addXMPPAction(new XMPPActions.LeaveGroupAction(chat));
                            AnalyticsUtils.track("Left Group", "wasKicked", false, "wasSubgroup", chat.isChannel());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public String getScreenName() {
        return "Chats Tab";
    }
}
