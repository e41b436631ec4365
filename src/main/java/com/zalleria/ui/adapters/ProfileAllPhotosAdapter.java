/*
 * Shows profile photos in a staggered grid, with an optional header view at position 0 spanning
 * every column. Each photo is a pair whose second value is the thumbnail path; binding turns that
 * path into a full URI and hands it to Fresco. When a header is set, adapter positions are one
 * ahead of list indices, and the item count, view type and binding all apply that same offset. The
 * setters only store references, so callers must notify the adapter themselves after changing
 * photos or the header.
 */
package com.zalleria.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalleria.R;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.VideoUtil;

import java.util.List;

/**
 * Adapter for displaying profile photos in a {@link StaggeredGridLayoutManager} using a
 * {@link RecyclerView}. Supports two {@link RecyclerView} item types: header and photo.
 */
public class ProfileAllPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for the full-width header row.
     */
    private final static int TYPE_HEADER = 0;
    /**
     * View type for a photo cell.
     */
    private final static int TYPE_ITEM = 1;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    private List<Pair<String,String>> profilePhotos;
    private View.OnLongClickListener onLongClickListener;

    private boolean deleteEnabled = false;
    private Activity activity;

    private final Pair<String,String> deleteButton = new Pair<String,String>("","");
    private View headerView;

    public ProfileAllPhotosAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setOnClickListener(View.OnClickListener lis) {
        onClickListener = lis;
    }

    public void setOnLongClickListener(View.OnLongClickListener lis) {
        onLongClickListener = lis;
    }

    public void setProfilePhotos(List<Pair<String, String>> profilePhotos) {
        this.profilePhotos = profilePhotos;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @Override
    public int getItemCount() {
        // With no photo list the count is 0 even if a header is set; 5 photos plus a header gives
        // 6.
        return profilePhotos == null ? 0 : headerView == null ? profilePhotos.size()
                : profilePhotos.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Full span makes the header stretch across every column of the staggered grid, not
            // sit in a single cell.
            StaggeredGridLayoutManager.LayoutParams layoutParams =
                    new StaggeredGridLayoutManager.LayoutParams(
                            StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                            StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        } else if (holder instanceof PhotoGridViewHolder) {
            // Guards against binding a photo cell when the list was emptied or cleared.
            if (profilePhotos == null || profilePhotos.size() == 0){
                return;
            }
            PhotoGridViewHolder photoGridViewHolder = (PhotoGridViewHolder)holder;

            String thumbUrl = "";
            try {
                // Without a header position maps straight to the index; with one, position 1 is
                // photo 0.
                if (headerView == null) {
                    thumbUrl = profilePhotos.get(position).second;
                } else {
                    thumbUrl = profilePhotos.get(position-1).second;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            photoGridViewHolder.imageView.setBackgroundColor(Color.parseColor("#EFEFEF"));

            // Resets visibility on every bind because recycled cells may carry state from an
            // earlier item.
            photoGridViewHolder.imageView.setVisibility(View.VISIBLE);
            photoGridViewHolder.progressBar.setVisibility(View.GONE);
            photoGridViewHolder.spinner.setVisibility(View.GONE);

            // Three square cells per row
            float padding = activity.getResources().getDimension(R.dimen.photos_grid_padding);
            // Padding is removed once per side and the rest split into three, truncated to whole
            // pixels; for a width of 1080 and padding of 12, each edge is (1080 - 24) / 3 = 352.
            int edgeLength =  (int)((getScreenWidth(activity)-(padding*2))/3.0);

            FrameLayout.LayoutParams flpa = new FrameLayout.LayoutParams(edgeLength,
                    edgeLength);

            photoGridViewHolder.imageView.setLayoutParams(flpa);

            Log.d("PhotoGrid", "getView: "+position+ " thumb: "+thumbUrl);

            // A null thumbnail clears the image so a recycled cell does not keep showing an
            // earlier photo.
            if(thumbUrl==null){
                photoGridViewHolder.imageView.setImageBitmap(null);
            } else {
                String imgServerURL = activity.getString(R.string.img_cdn_base_url);

                // For videos the preview image path is used instead, and local paths under
                // /storage get a file scheme so Fresco reads them from disk.
                if (VideoUtil.isVideo(thumbUrl)) {
                    thumbUrl = VideoUtil.getImagePath(thumbUrl);
                    if (thumbUrl.startsWith("/storage")) {
                        thumbUrl = "file://" + thumbUrl;
                    }
                } else if(!thumbUrl.startsWith("http") && !thumbUrl.startsWith("file")) {
                    thumbUrl = imgServerURL + thumbUrl;
                }

                thumbUrl = ImageUtils.sanitizeUri(thumbUrl);

                DraweeController thumbnailController;

                // Animated images start playing as soon as they are loaded.
                thumbnailController = Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUtils.sanitizeUri(thumbUrl))
                        .setAutoPlayAnimations(true)
                        .build();

                photoGridViewHolder.imageView.setController(thumbnailController);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a header, and only while a header view is set.
        if (position == 0 && headerView != null) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        switch (viewType) {
            case TYPE_HEADER:
                // Wraps the same header view instance rather than inflating a new one.
                return new HeaderViewHolder(headerView);
            case TYPE_ITEM:
                v = activity.getLayoutInflater().inflate(R.layout.item_grid_image, viewGroup, false);
                // Listeners are attached only when a cell is created, so the setters must be
                // called before the grid first lays out; later changes do not reach cells that
                // already exist.
                v.setOnClickListener(onClickListener);
                v.setOnLongClickListener(onLongClickListener);
                return new PhotoGridViewHolder(v);
        }
        // Reached only for a view type other than the two defined here.
        return null;
    }

    /**
     * Photo grid item view
     */
    public static class PhotoGridViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView imageView;
        private final ProgressBar progressBar;
        private final ProgressBar spinner;

        public PhotoGridViewHolder(View itemView) {
            super(itemView);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.item_grid_image_Image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_grid_image_Progress);
            spinner = (ProgressBar) itemView.findViewById(R.id.item_grid_image_Spinner);

        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final View headerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerView = itemView;
        }
    }

    private int getScreenWidth(Activity activity) {
        // Uses the full display width, so the cell size assumes the grid spans the whole screen.
        Point displaySize = ViewUtils.getDisplaySize(activity);
        return displaySize.x;
    }
}
