/*
 * Lists the image files of one media-store folder in a grid and returns the chosen paths to the
 * caller. onCreate queries the store once into mImages, whose positions the adapter and the click
 * listener both index. In single mode a tap finishes at once. In multiple mode a tap toggles the
 * path in mSelectedPaths. The adapter reads that set to draw tick marks, and onPrepareOptionsMenu
 * reads it to enable continue.
 */
package com.zalleria.ui.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The images of one folder (extra "folderName"), newest first. With action
 * Action.ACTION_MULTIPLE_PICK_IMAGE images are ticked and sent with the continue button; otherwise
 * the first tap picks. The result carries the paths in "all_path" (String[]).
 */
public class ImagePickActivity extends BaseProximityActionBarActivity {

	/**
	 * Set once in onCreate. It decides how a tap is handled and whether the menu with the continue
	 * item is inflated.
	 */
	private boolean multiplePick;
	private List<GalleryItem> mImages;
	/**
	 * Insertion order makes the result list paths in the order they were ticked. Being a set, it
	 * holds each path at most once.
	 */
	private final LinkedHashSet<String> mSelectedPaths = new LinkedHashSet<>();
	private ImagesAdapter mAdapter;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		// A missing extra gives null, so equals is false and single pick is the default.
		multiplePick = Action.ACTION_MULTIPLE_PICK_IMAGE.equals(getIntent().getStringExtra("action"));
		String folderName = getIntent().getStringExtra("folderName");

		mImageLoader = ImageLoader.getInstance();
		// Initialises the shared loader only if nothing has done so yet, so an existing
		// configuration stays in place.
		if (!mImageLoader.isInited()) {
			mImageLoader.init(new ImageLoaderConfiguration.Builder(this).build());
		}

		// Must be set before the adapter is attached, because getCount reads mImages.
		mImages = getImages(folderName);
		mAdapter = new ImagesAdapter(this);

		GridView grid = (GridView) findViewById(R.id.gridGallery);
		grid.setFastScrollEnabled(true);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(imageClickListener);

		// The no-media view is hidden only when at least one image was found. An empty folder
		// leaves it as the layout defines it.
		if (!mImages.isEmpty()) {
			findViewById(R.id.imgNoMedia).setVisibility(View.GONE);
		}

		removeToolbarElevation();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(folderName != null ? folderName : getString(R.string.select_photo));
		}
	}

	/**
	 * The images whose bucket is folderName (all images when it is null). Rows without a path are
	 * skipped.
	 */
	private List<GalleryItem> getImages(String folderName) {
		List<GalleryItem> images = new ArrayList<>();
		String[] projection = {MediaStore.Images.Media.DATA};
		// The folder name is passed as a bound argument for the "?" rather than placed in the SQL
		// text. A null selection applies no filter.
		String selection = folderName != null ? MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?" : null;
		String[] selectionArgs = folderName != null ? new String[]{folderName} : null;

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, "datetaken DESC");
		if (cursor != null) {
			try {
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataColumn);
					if (path != null) {
						GalleryItem item = new GalleryItem();
						item.sdcardPath = path;
						// The grid cell loads the full image file, since both paths are the same.
						item.thumbPath = path;
						images.add(item);
					}
				}
			} finally {
				// Closes the cursor even when reading a row throws.
				cursor.close();
			}
		}
		return images;
	}

	private AdapterView.OnItemClickListener imageClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String path = mImages.get(position).sdcardPath;
			if (!multiplePick) {
				finishWithPaths(new String[]{path});
				return;
			}
			// remove returns true when the path was ticked, which unticks it. Otherwise the path
			// is appended. Example: tapping A, B, A leaves {B}, and a further tap on A gives {B,
			// A}.
			if (!mSelectedPaths.remove(path)) {
				mSelectedPaths.add(path);
			}
			mAdapter.notifyDataSetChanged();
			// Reruns onPrepareOptionsMenu so the continue item is enabled exactly while something
			// is ticked.
			supportInvalidateOptionsMenu();
		}
	};

	/**
	 * Paths in the order they were picked.
	 */
	private void finishWithPaths(String[] paths) {
		Intent data = new Intent();
		data.putExtra("all_path", paths);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (multiplePick) {
			// In single mode no menu is inflated, so findItem in onPrepareOptionsMenu returns
			// null.
			getMenuInflater().inflate(R.menu.okmenu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem continueItem = menu.findItem(R.id.action_continue);
		if (continueItem != null) {
			continueItem.setEnabled(!mSelectedPaths.isEmpty());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_continue:
				if (!mSelectedPaths.isEmpty()) {
					finishWithPaths(mSelectedPaths.toArray(new String[0]));
				}
				break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public String getScreenName() {
		return "Photo Picker View";
	}

	private class ImagesAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		/**
		 * resetViewBeforeLoading clears a recycled cell so it does not briefly show the previous
		 * image. considerExifParams applies the photo's stored orientation.
		 */
		private final DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.considerExifParams(true)
				.resetViewBeforeLoading(true)
				.build();

		ImagesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.gallery_item, parent, false);
			}
			GalleryItem item = mImages.get(position);
			ImageView image = (ImageView) view.findViewById(R.id.gallery_item_image);
			// The loader takes a URI, so the plain path gets the file scheme.
			mImageLoader.displayImage("file://" + item.thumbPath, image, mImageOptions);
			// Set on every bind, in both directions, because recycled views keep the previous
			// cell's state.
			view.findViewById(R.id.gallery_item_selected)
					.setVisibility(mSelectedPaths.contains(item.sdcardPath) ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
