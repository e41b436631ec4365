package com.zalleria.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.utils.ViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows one row per team. setTeams keeps the caller's list itself, so clear() empties that same
 * list.
 */
public class TeamsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private List<ContactObj> teamsList;
    private Bitmap teamAvatar;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * The listener is static, so setting it on any TeamsAdapter replaces it for all of them.
     */
    private static OnContextMenuItemClickListener mOnContextMenuItemClickListener;
    private int numberBadgeMinWidthAndHeight;
    private int dotBadgeWidthAndHeight;

    private Set<String> unopenedTeamJIDs = new HashSet<String>();

    public TeamsAdapter(Context context) {
        this.context = context;

        // Badge sizes are converted from dp once: a 20dp height and minimum width for number
        // badges, and a 14dp square for dot badges.
        numberBadgeMinWidthAndHeight = ViewUtils.getPxFromDP(context, 20);
        dotBadgeWidthAndHeight = ViewUtils.getPxFromDP(context, 14);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnContextMenuItemClickListener(OnContextMenuItemClickListener listener) {
        mOnContextMenuItemClickListener = listener;
    }

    public void setTeams(List<ContactObj> teams) {
        this.teamsList = teams;
    }

    public List<ContactObj> getTeams() {
        return teamsList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.userlistrow_noinfo,
                viewGroup, false);

        // Set the click listener before rows are created. Existing rows keep whatever listener
        // they were inflated with.
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }

        return new TeamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TeamViewHolder teamHolder = (TeamViewHolder) holder;
        ContactObj team = teamsList.get(position);

        // The flag bitmap is loaded on the first bind and shared by every row. The drawable must
        // be a BitmapDrawable or the cast throws.
        if (teamAvatar == null) {
            teamAvatar = ((BitmapDrawable) context.getResources().
                    getDrawable(R.drawable.team_flag)).getBitmap();
        }

        int teamColor = team.getResolvedColor(context.getResources());
        teamHolder.avatar.setImageBitmap(teamAvatar);
        // The same flag image is tinted with each team's color.
        teamHolder.avatar.setColorFilter(teamColor);

        // The padding on each side is one eighth of the avatar size. For example, 96 px gives 12
        // px.
        int padding = (int)(context.getResources().getDimension(R.dimen.avatar_size)/8.0f);
        teamHolder.avatar.setPadding(padding, padding, padding, padding);

        teamHolder.name.setText(team.getDisplayableName());

        // An unopened team shows the bold "new" label in its team color, and this replaces any
        // unread badge.
        if(unopenedTeamJIDs.contains(team.getJid())){
            teamHolder.rightText.setTextColor(team.getResolvedColor(context.getResources()));
            teamHolder.rightText.setVisibility(View.VISIBLE);
            teamHolder.unreadCount.setVisibility(View.GONE);
        } else {
            teamHolder.rightText.setVisibility(View.GONE);
            updateUnreadBadgeView(teamHolder.unreadCount, team);
        }


        teamHolder.setTeam(team);

        // The row tag carries the position at bind time for the shared click listener.
        teamHolder.itemView.setTag(position);
    }

    /**
     * The badge has three states. A positive unread count shows a number pill. Otherwise a
     * non-null marker field shows an empty dot. Otherwise the badge is hidden. The count takes
     * priority over the dot.
     */
    public void updateUnreadBadgeView (final TextView anUnreadCountTextBubble,
                                            final ContactObj aContactObject) {
        if (aContactObject.getUnreadCount() > 0) {
            ViewGroup.LayoutParams layoutParams = anUnreadCountTextBubble.getLayoutParams();
            layoutParams.height = numberBadgeMinWidthAndHeight;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            anUnreadCountTextBubble.setMinimumWidth(numberBadgeMinWidthAndHeight);
            anUnreadCountTextBubble.setText(String.valueOf(aContactObject.getUnreadCount()));
            anUnreadCountTextBubble.setVisibility(View.VISIBLE);
        } else if (aContactObject.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
            ViewGroup.LayoutParams layoutParams = anUnreadCountTextBubble.getLayoutParams();
            layoutParams.height = dotBadgeWidthAndHeight;
            layoutParams.width = dotBadgeWidthAndHeight;
            anUnreadCountTextBubble.setMinimumWidth(dotBadgeWidthAndHeight);
            anUnreadCountTextBubble.setText("");
            anUnreadCountTextBubble.setVisibility(View.VISIBLE);
        } else {
            anUnreadCountTextBubble.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return teamsList == null ? 0 : teamsList.size();
    }

    public ContactObj getItem(int position) {
        return teamsList.get(position);
    }

    public void clear() {
        if (teamsList != null) {
            teamsList.clear();
        }
    }

    /**
     * List items view
     */
    public static class TeamViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {

        private final ImageView avatar;
        private final TextView name;
        private final TextView unreadCount;

        private ContactObj team;
        private final TextView rightText;

        public TeamViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.userAvatar);
            name = (TextView) itemView.findViewById(R.id.userlistrownick);
            unreadCount = (TextView) itemView.findViewById(R.id.unread_count_tv);
            rightText = (TextView) itemView.findViewById(R.id.user_right_text);
            rightText.setText(R.string.super_group_new);
            // Style 1 is Typeface.BOLD.
            rightText.setTypeface(rightText.getTypeface(), 1);

            // A long press opens the menu, and it acts on the team set by the latest bind of this
            // holder.
            itemView.setOnCreateContextMenuListener(this);
        }

        public void setTeam(ContactObj team) {
            this.team = team;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {
            MenuItem myActionItem = contextMenu.add(R.string.leave_this_super_group);

            myActionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (mOnContextMenuItemClickListener != null) {
                        mOnContextMenuItemClickListener.onLeaveTeam(team);
                    }

                    return true;
                }
            });

        }
    }

    public interface OnContextMenuItemClickListener {
        void onLeaveTeam(ContactObj team);
    }

    /**
     * The set is kept as given, not copied. Rows pick up the change only when they are next bound.
     */
    public void setUnopenedTeamJIDs(Set<String> aNewUnopenedTeamIdsSet) {
        unopenedTeamJIDs = aNewUnopenedTeamIdsSet;
    }
}
