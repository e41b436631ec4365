/*
 * Shows a filterable list of contacts in a RecyclerView; each row has an avatar, a name and an
 * optional selection checkbox. setContacts stores the full list and shows all of it. filter builds
 * a prefix-matched subset from that full list and records the lowercased filter, which
 * onBindViewHolder then uses to color the matching part of each name. Selection lives in
 * selectedContacts, which only toggleContactSelection changes and binding reads. A toggle does not
 * refresh the list, so the caller must trigger a rebind. Each row's view carries its adapter
 * position as a tag for the shared click listener.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@Deprecated
public class ContactRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean multipleSelection;
    private Context context;
    /**
     * Holds the rows now shown: either fullContacts itself or the subset built by filter.
     */
    private List<ContactObj> contacts;
    /**
     * The unfiltered source; every filter call starts from this list rather than from the previous
     * result.
     */
    private List<ContactObj> fullContacts;
    /**
     * Lowercased with Locale.US; null until filter is first called.
     */
    private String currentFilter;
    private View.OnClickListener onClickListener;
    /**
     * Zero means no badge is drawn.
     */
    private int teamBadgeColor;
    private View titleView;
    /**
     * Membership relies on ContactObj equality through contains and remove.
     */
    private List<ContactObj> selectedContacts = new ArrayList<ContactObj>();
    private String themeColor;

    public static class UserViewHolder extends  RecyclerView.ViewHolder {
        final TextView tonick;
        final ImageView avatar;
        final CheckBox selectedCB;

        public UserViewHolder(View itemView) {
            super(itemView);
            this.tonick = (TextView)itemView.findViewById(R.id.userlistrownick);
            this.avatar = (ImageView)itemView.findViewById(R.id.userAvatar);
            this.selectedCB = (CheckBox) itemView.findViewById(R.id.userlistrow_select_cb);
        }
    }

    public ContactRecyclerAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setContacts(List<ContactObj> contacts) {
        this.fullContacts = contacts;
        this.contacts = fullContacts;
        this.notifyDataSetChanged();
    }

    public void setTeamBadgeColor(int color) {
        this.teamBadgeColor = color;
    }

    public void setTitleView(View view) {
        this.titleView = view;
    }

    public void setMultipleSelection(boolean multiple) {
        multipleSelection = multiple;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.userlistrow_noinfo, viewGroup, false);

        // One listener is shared by all rows; it can tell rows apart only through the position tag
        // set in onBindViewHolder.
        if(onClickListener != null)
            view.setOnClickListener(onClickListener);

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder)viewHolder;
        ContactObj contact = contacts.get(position);

        Bitmap cachedAvatar = contact.getCachedSmallAvatar();
        // Falls back to a generated placeholder when no small avatar is cached.
        if(null == cachedAvatar) {
            cachedAvatar = contact.getPlaceholderAvatar(context);
        }

        // The badge is drawn on a fresh copy at every bind, so the cached avatar itself is never
        // changed.
        if(teamBadgeColor != 0) {
            cachedAvatar = renderTeamBadge(cachedAvatar, teamBadgeColor);
        }

        userViewHolder.avatar.setImageBitmap(cachedAvatar);

        String displayableName = contact.getDisplayableName();
        userViewHolder.tonick.setText(displayableName);

        if(multipleSelection){
            userViewHolder.selectedCB.setChecked(selectedContacts.contains(contact));
            AndroidUtil.applyColorForView(userViewHolder.selectedCB, themeColor);
            userViewHolder.selectedCB.setVisibility(View.VISIBLE);
        }

        // If the displayable name starts with the filter, that prefix is colored: "jo" on "John
        // Smith" colors characters 0 to 2. Otherwise, for last name "Johnson" in "Ann Johnson",
        // indexOf gives 4 and characters 4 to 6 are colored. A match found only by username leaves
        // the name uncolored.
        if(currentFilter != null && currentFilter.length() > 0) {
            String lastName = contact.getLastName();
            if(displayableName.toLowerCase().startsWith(currentFilter)) {
                SpannableString spannableString = new SpannableString(displayableName);
                spannableString.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.main_accent_color)), 0, currentFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                userViewHolder.tonick.setText(spannableString);
            } else if(lastName != null && lastName.toLowerCase().startsWith(currentFilter)) {
                SpannableString spannableString = new SpannableString(displayableName);
                int firstIndex = displayableName.indexOf(lastName);
                spannableString.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.main_accent_color)), firstIndex, firstIndex + currentFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                userViewHolder.tonick.setText(spannableString);

            }
        }
        // The position tag lets the shared click listener find the contact that was tapped.
        viewHolder.itemView.setTag(position);
    }

    /**
     * Draws a white disk and then a smaller colored disk near the bottom-right corner. For a
     * 72-pixel avatar, circleRadius is 9 and the background radius is 14, both centered at (63,
     * 63). The result is a new mutable bitmap.
     */
    private Bitmap renderTeamBadge(Bitmap cachedAvatar, int teamBadgeColor) {
        int imageSize = cachedAvatar.getWidth();
        // Copy into a mutable bitmap since the original may be immutable
        Bitmap roundBitmap = cachedAvatar.copy(Bitmap.Config.ARGB_8888,true);
        Bitmap avatarImage = Bitmap.createBitmap(cachedAvatar);

        // Setup canvas to draw on the prior data
        Canvas canvas = new Canvas(roundBitmap);

        // Paint set to draw circle
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Draw a background
        float backgroundRadius = imageSize * 0.19444445f;
        float circleRadius = imageSize * 0.125f;//(9 / 72.f);
        canvas.drawCircle(avatarImage.getWidth() - circleRadius, avatarImage.getHeight() - circleRadius, backgroundRadius, paint);

        // Draw a colored circel
        paint.setColor(teamBadgeColor);
        canvas.drawCircle(avatarImage.getWidth() - circleRadius, avatarImage.getHeight() - circleRadius, circleRadius, paint);

        return roundBitmap;
    }

    @Override
    public int getItemCount() {
        // Zero before setContacts has been called.
        return contacts == null ? 0 : contacts.size();
    }

    /**
     * Returns without any change when there is no full list, so currentFilter keeps its old value.
     * The filter string must not be null.
     */
    public void filter(String filter) {
        if (fullContacts == null  || fullContacts.size() == 0)
            return;

        filter = filter.toLowerCase(Locale.US);
        currentFilter = filter;
        List<ContactObj> filteredContacts = new LinkedList<ContactObj>();
        for(ContactObj contact: fullContacts)
        {
            String firstName = contact.getFirstName();
            String lastName = contact.getLastName();
            String username = contact.getUsername();
            // Keeps a contact whose first name, last name or username starts with the filter; "sm"
            // keeps lastName "Smith". An empty filter keeps everyone, because every string starts
            // with "".
            if((firstName != null && firstName.toLowerCase().startsWith(filter)) ||
                    (lastName != null && lastName.toLowerCase().startsWith(filter)) ||
                    (username != null && username.toLowerCase().startsWith(filter)))
            {
                filteredContacts.add(contact);
            }
        }

        contacts = filteredContacts;
        // The title is hidden when no contacts match.
        if (titleView != null)
            titleView.setVisibility(contacts.isEmpty()?View.GONE:View.VISIBLE);

        notifyDataSetChanged();
    }

    public void clear() {
    }

    public List<ContactObj> getSelectedContacts() {
        return selectedContacts;
    }

    public void setThemeColor(String teamThemeColor) {
        themeColor = teamThemeColor;
    }

    /**
     * Adds the contact if absent and removes it if present; null is ignored. The list is not
     * refreshed.
     */
    public void toggleContactSelection(ContactObj contact) {
        if (contact != null){
            if (selectedContacts.contains(contact)){
                selectedContacts.remove(contact);
            } else {
                selectedContacts.add(contact);
            }
        }
    }
}
