/*
 * Lists the user's groups in a RecyclerView, showing at most MAX_GROUPS_COUNT rows. Each row shows
 * an avatar and the display name. The avatar is the cached small avatar when one exists; otherwise
 * a solo chat gets a placeholder plus an asynchronous load, and any other group gets an image from
 * GroupAvatarHelper. Pending avatar loads are tracked per ImageView, so rebinding a recycled row
 * cancels the load started for its previous group.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.tasks.ContactImageDisplayTask;
import com.zalleria.utils.GroupAvatarHelper;

import java.util.HashMap;
import java.util.List;

public class MyGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries beyond the first 50 are never shown, because getItemCount trims the count to this
     * value.
     */
    public static final int MAX_GROUPS_COUNT = 50;

    private Context context;

    private List<ContactObj> myGroups;

    private View.OnClickListener onClickListener;

    /**
     * Maps each avatar view to the task currently loading into it; the entry is removed and
     * cancelled whenever that view is bound again.
     */
    private HashMap<ImageView, AsyncTask> avatarTasks = new HashMap<>();

    public MyGroupsAdapter(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setGroups(List<ContactObj> myGroups) {
        this.myGroups = myGroups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.my_group_item, parent, false);
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener);
        }
        return new MyGroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyGroupViewHolder myGroupViewHolder = (MyGroupViewHolder) holder;
        ContactObj myGroupObj = myGroups.get(position);

        Bitmap bitmap = myGroupObj.getCachedSmallAvatar();
        // Cancels the load still pending from this row's previous binding, so it cannot overwrite
        // the new group's image.
        AsyncTask pendingTask = avatarTasks.remove(myGroupViewHolder.avatar);
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        if (bitmap != null) {
            myGroupViewHolder.avatar.setImageBitmap(bitmap);
        } else if (myGroupObj.isSoloChat()) {
            // When the view's tag already holds a ContactObj with the same id, the placeholder is
            // not applied and the current image is kept.
            if (myGroupViewHolder.avatar.getTag() == null
                    || !(myGroupViewHolder.avatar.getTag() instanceof ContactObj)
                    || ((ContactObj) myGroupViewHolder.avatar.getTag()).getId() != myGroupObj.getId()) {
                myGroupViewHolder.avatar.setImageBitmap(myGroupObj.getPlaceholderAvatar(context));
            }
            if (!myGroupObj.knownHasNoAvatar()) {
                ContactImageDisplayTask bdTask = new ContactImageDisplayTask(myGroupViewHolder.avatar);
                // AsyncTask.execute runs tasks one after another from Honeycomb on, so
                // THREAD_POOL_EXECUTOR is used there to load several avatars at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    bdTask.execute(new ContactObj[] {myGroupObj});
                } else {
                    bdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContactObj[] {myGroupObj});
                }
                if (avatarTasks.containsKey(myGroupViewHolder.avatar)) {
                    avatarTasks.get(myGroupViewHolder.avatar).cancel(true);
                }
                avatarTasks.put(myGroupViewHolder.avatar, bdTask);
            }
        } else {
            Bitmap cachedSmallAvatar = GroupAvatarHelper.getGroupAvatar(context, myGroupObj);
            myGroupViewHolder.avatar.setImageBitmap(cachedSmallAvatar);
        }

        myGroupViewHolder.codename.setText(myGroupObj.getDisplayableName());

        // The position tag lets the shared click listener tell which group was tapped.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, and 72 groups give 50.
        int size = 0;
        if (myGroups == null) {
            size = 0;
        } else {
            size = myGroups.size();
            if (size > MAX_GROUPS_COUNT) {
                size = MAX_GROUPS_COUNT;
            }
        }
        return size;
    }

    public static class MyGroupViewHolder extends RecyclerView.ViewHolder {

        private final ImageView avatar;
        private final TextView codename;

        public MyGroupViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.group_avatar);
            codename = (TextView) itemView.findViewById(R.id.group_codename);
        }
    }
}
