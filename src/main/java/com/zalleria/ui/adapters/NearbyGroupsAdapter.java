/*
 * Lists nearby groups in a RecyclerView. Each row has a shared avatar tinted per group, the group
 * name, and either a Join button or a joined label. Membership is kept in a HashSet, so
 * NearbyGroupObj's equals and hashCode decide whether a row counts as joined. Taps on the Join
 * button are forwarded to the row's own click, so a single listener handles both row and button
 * taps.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.NearbyGroupObj;

import java.util.HashSet;
import java.util.List;

public class NearbyGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private List<NearbyGroupObj> nearbyGroupsList;

    /**
     * Set by setJoinedGroups and read without null checks by onBindViewHolder, isAlreadyJoined and
     * addJoinedNearbyGroup, so it must be set before any of them run.
     */
    private HashSet<NearbyGroupObj> nearbyJoinedGroups;

    private View.OnClickListener onClickListener;

    /**
     * Decoded on the first bind and reused for every row; each row tints it with its own color
     * filter.
     */
    private Bitmap groupAvatar;

    public NearbyGroupsAdapter(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setGroups(List<NearbyGroupObj> nearbyGroupsList) {
        this.nearbyGroupsList = nearbyGroupsList;
    }

    public void setJoinedGroups(List<NearbyGroupObj> nearbyJoinedGroupsList) {
        // Builds a new set, replacing any earlier joined state; duplicate entries collapse into
        // one.
        nearbyJoinedGroups = new HashSet<>(nearbyJoinedGroupsList);
    }

    public void addJoinedNearbyGroup(NearbyGroupObj nearbyGroupObj) {
        // Does not refresh any row; a Join button only turns into the joined label when its row is
        // bound again.
        nearbyJoinedGroups.add(nearbyGroupObj);
    }

    public boolean isAlreadyJoined(NearbyGroupObj nearbyGroupObj) {
        return nearbyJoinedGroups.contains(nearbyGroupObj);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.nearby_group_row, parent, false);
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener);
        }
        return new NearbyGroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NearbyGroupViewHolder nearbyGroupViewHolder = (NearbyGroupViewHolder) holder;
        NearbyGroupObj nearbyGroupObj = nearbyGroupsList.get(position);

        if (groupAvatar == null) {
            // The nearby_group drawable is cast directly, so it must be a BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.nearby_group);
            groupAvatar = bd.getBitmap();
        }

        int nearbyGroupColor = nearbyGroupObj.getNearbyGroupColor(context);

        nearbyGroupViewHolder.avatar.setImageBitmap(groupAvatar);
        // The int overload tints with SRC_ATOP, so the avatar keeps its shape and takes the group
        // color.
        nearbyGroupViewHolder.avatar.setColorFilter(nearbyGroupColor);

        nearbyGroupViewHolder.codename.setText(nearbyGroupObj.getGroupName());

        if (nearbyJoinedGroups.contains(nearbyGroupObj)) {
            nearbyGroupViewHolder.join.setVisibility(View.GONE);
            nearbyGroupViewHolder.joinedText.setVisibility(View.VISIBLE);
        } else {
            // mutate gives this button its own copy of the background drawable's state, so the
            // MULTIPLY tint does not spread to other buttons sharing that drawable.
            nearbyGroupViewHolder.join.getBackground().mutate().setColorFilter(nearbyGroupColor, PorterDuff.Mode.MULTIPLY);
            nearbyGroupViewHolder.join.setVisibility(View.VISIBLE);
            nearbyGroupViewHolder.joinedText.setVisibility(View.GONE);
        }

        // Forwards to itemView, so the shared row listener, which can read the position tag,
        // handles join taps too.
        nearbyGroupViewHolder.join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nearbyGroupViewHolder.itemView.callOnClick();
            }
        });

        // Hides the divider under the last row only; with 5 groups, only position 4 hides it.
        nearbyGroupViewHolder.bottomDivider.setVisibility(position == nearbyGroupsList.size() - 1 ? View.GONE : View.VISIBLE);

        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return nearbyGroupsList == null ? 0 : nearbyGroupsList.size();
    }

    public static class NearbyGroupViewHolder extends RecyclerView.ViewHolder {

        private final ImageView avatar;
        private final TextView codename;
        private final Button join;
        private TextView joinedText;
        private final View bottomDivider;
        public NearbyGroupViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.group_avatar);
            codename = (TextView) itemView.findViewById(R.id.group_codename);
            join = (Button) itemView.findViewById(R.id.group_join_button);
            joinedText = (TextView) itemView.findViewById(R.id.group_joined_text);
            bottomDivider = itemView.findViewById(R.id.group_bottom_divider);
        }
    }
}
