/*
 * Shows contacts for a mention picker in a RecyclerView. It keeps the full list and a filtered
 * copy, and only the filtered copy is displayed. setContacts resets the copy to the full list,
 * while filter only removes entries from it. Successive filter calls therefore narrow the list,
 * and widening it again takes another setContacts call. Each row shows the cached or placeholder
 * avatar, the displayable name and "@username", and is tagged with its position for the shared
 * click listener.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The source list; filter only checks its size and never reads its entries.
     */
    private List<ContactObj> contacts = new ArrayList<>();

    /**
     * The rows actually displayed; it shrinks on each filter call and is rebuilt only by
     * setContacts.
     */
    private List<ContactObj> filteredContacts = new ArrayList<>();

    private Context context;

    /**
     * Attached to each row only when the row is created, so it must be set before rows are created
     * to reach them.
     */
    private View.OnClickListener onClickListener;

    public MentionsAdapter(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setContacts(List<ContactObj> contacts) {
        this.contacts = contacts;
        // A copy, so removals done by filter leave the caller's list untouched.
        filteredContacts = new ArrayList<>(contacts);
    }

    /**
     * Updates the filteredContacts list to contain only the contacts that matches
     * the {@code str} argument. These are determined by checking if the
     * DisplayableName OR LastName OR Username of the contact starts with the {@code str} argument
     * @param str - the base string the filteredContacts list will be filtered with
     */
    public void filter(String str) {
        // Empty input or an empty contact list leaves the filtered list as it is, rather than
        // resetting it to all contacts.
        if (str == null || str.length() == 0 || contacts.size() == 0) {
            return;
        }
        // Matching is a case-insensitive prefix test, so "an" keeps a contact whose last name is
        // "Andersen".
        final String lowerCaseFilter = str.toLowerCase();

        ListIterator<ContactObj> filteredContactsIterator = filteredContacts.listIterator();
        while (filteredContactsIterator.hasNext()) {
            ContactObj contact = filteredContactsIterator.next();
            final String firstName = contact.getDisplayableName();
            final String lastName = contact.getLastName();
            final String nickName = contact.getUsername();
            // Display name and last name are dereferenced without checks; only the username may be
            // null.
            if (firstName.toLowerCase().startsWith(lowerCaseFilter) ||
                    lastName.toLowerCase().startsWith(lowerCaseFilter) ||
                    (nickName != null && nickName.toLowerCase().startsWith(lowerCaseFilter))) {
                continue;
            }
            // Removing through the iterator allows deletion during the traversal without a
            // ConcurrentModificationException.
            filteredContactsIterator.remove();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.mention_row, parent, false);
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener);
        }
        return new MentionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MentionViewHolder mentionViewHolder = (MentionViewHolder) holder;

        ContactObj contact = filteredContacts.get(position);
        Bitmap bm = contact.getCachedSmallAvatar();

        if (bm != null) {
            mentionViewHolder.avatar.setImageBitmap(bm);
        } else {
            mentionViewHolder.avatar.setImageBitmap(contact.getPlaceholderAvatar(context));
        }

        mentionViewHolder.firstName.setText(contact.getDisplayableName());

        String nicknames = contact.getUsername();
        if (nicknames != null && nicknames.length() > 0) {
            mentionViewHolder.nickName.setText("@" + nicknames);
        } else {
            mentionViewHolder.nickName.setText("");
        }

        // The position tag lets the shared click listener find the tapped row, which
        // getFilteredItemByPosition turns back into a contact.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return filteredContacts.size();
    }

    /**
     * Returns null instead of throwing for positions outside the current filtered list.
     */
    public ContactObj getFilteredItemByPosition(int position) {
        if (position >= 0 && position < filteredContacts.size()) {
            return filteredContacts.get(position);
        }
        return null;
    }

    /**
     * Checks if at least one item in the filtered contact list starts with the string passed
     * @param str base string
     * @return boolean
     */
    public boolean isAtLeastOneUserFiltered(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        final String lowerCaseFilter = str.toLowerCase();

        for (ContactObj contact : filteredContacts) {
            final String firstName = contact.getDisplayableName();
            final String lastName = contact.getLastName();
            final String nickName = contact.getUsername();
            if (firstName.toLowerCase().startsWith(lowerCaseFilter) ||
                    lastName.toLowerCase().startsWith(lowerCaseFilter) ||
                    (nickName != null && nickName.toLowerCase().startsWith(lowerCaseFilter))) {
                return true;
            }
        }
        return false;
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {

        private final ImageView avatar;
        private final TextView firstName;
        private final TextView nickName;

        public MentionViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            firstName = (TextView) itemView.findViewById(R.id.first_name);
            nickName = (TextView) itemView.findViewById(R.id.nick_name);
        }
    }
}
