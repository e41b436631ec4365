/*
 * Binds a list of GalleryFolderItem to grid cells that show the folder name, image count and a
 * thumbnail. Cells are recycled through a ViewHolder kept in the view's tag. Each thumbnail is
 * loaded asynchronously through the shared ImageLoader at a 160x160 target size, with memory and
 * disk caching. A recycled cell can receive a late bitmap for the folder it showed before, so the
 * thumbnail view is tagged with its current URI and the callback drops any bitmap whose URI no
 * longer matches. The list is held by reference, so it must not change without the adapter being
 * notified.
 */
package com.zalleria.ui.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalleria.R;

import java.util.List;

public class GalleryFolderAdapter extends BaseAdapter {

	private Context mContext;
	private List<GalleryFolderItem> mFolders;

	private LayoutInflater mInflater;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;

	public GalleryFolderAdapter(Context c, List<GalleryFolderItem> folders, ImageLoader imageLoader) {

		mContext = c;
		mFolders = folders;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = imageLoader;

		// RGB_565 stores two bytes per pixel instead of four, halving thumbnail memory; EXIF
		// orientation is taken into account when decoding.
		mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(1000))
            .build();
	}

	@Override
	public int getCount() {
		return mFolders.size();
	}

	@Override
	public Object getItem(int position) {
		return mFolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	/**
	 * Caches a cell's child views so findViewById runs only when the cell is first inflated.
	 */
	static class ViewHolder {

		TextView folderName;
		TextView folderChildrenCount;
		ImageView folderThumb;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.gallery_folder_item, parent, false);
			holder = new ViewHolder();
			holder.folderName = (TextView) view.findViewById(R.id.folder_name_tv);
			holder.folderChildrenCount = (TextView) view.findViewById(R.id.folder_items_count_tv);
			holder.folderThumb = (ImageView) view.findViewById(R.id.folder_thumb);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Hiding and clearing first means a recycled cell never shows the previous folder's
		// thumbnail while the new one loads.
		holder.folderThumb.setVisibility(View.INVISIBLE);
		holder.folderThumb.setImageBitmap(null);
		final String thumbUri = "file://" + mFolders.get(position).thumbPath;
		// Records which URI this cell now expects; the load callback compares its own URI against
		// this tag.
		holder.folderThumb.setTag(thumbUri);

		try {
			ImageSize targetSize = new ImageSize(160, 160);
			mImageLoader.loadImage("file://" + mFolders.get(position).thumbPath, targetSize, mImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Stale result: the cell has been rebound to another folder since this load
                    // began, so the bitmap is discarded.
                    if (!thumbUri.equals(holder.folderThumb.getTag())) {
                        return;
                    }
                    holder.folderThumb.setImageBitmap(loadedImage);
                    holder.folderThumb.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in_anim));
                    holder.folderThumb.setVisibility(View.VISIBLE);
                }
            });
		} catch (Exception e) {
			// A failure to start the load is only printed; the cell still gets its name and count,
			// and the thumbnail stays hidden.
			e.printStackTrace();
		}

		holder.folderName.setText(mFolders.get(position).folderName);
		// Converted to text because setText with an int would look up a string resource id.
		holder.folderChildrenCount.setText(String.valueOf(mFolders.get(position).childrenCount));

		return view;
	}

}
