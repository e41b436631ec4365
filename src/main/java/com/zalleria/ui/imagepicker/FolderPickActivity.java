/*
 * Queries the media store for external images sorted newest first, groups them into one entry per
 * bucket display name with an image count and the newest image as thumbnail, and shows those
 * entries in a grid. Tapping a folder opens ImagePickActivity in multiple-pick mode for that
 * folder's name. The request code is the one this activity received in its "requestCode" extra.
 * When that child returns RESULT_OK, its result intent is handed unchanged to this activity's
 * caller and this screen finishes. The shared ImageLoader singleton is configured in onCreate
 * before the adapter that uses it is built.
 */
package com.zalleria.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FolderPickActivity extends BaseProximityActionBarActivity {

	private GridView mGridGallery;
	private GalleryFolderAdapter mAdapter;

	private ImageLoader mImageLoader;

	private ImageView mNoMediaIcon;
    private int mRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.gallery);

		// The loader must be initialised before the adapter below receives it and starts
		// requesting thumbnails.
		initImageLoader();

		mNoMediaIcon = (ImageView) findViewById(R.id.imgNoMedia);
		mGridGallery = (GridView) findViewById(R.id.gridGallery);
		mGridGallery.setFastScrollEnabled(true);

        mAdapter = new GalleryFolderAdapter(getApplicationContext(), getFolders(), mImageLoader);
		mGridGallery.setAdapter(mAdapter);

		mGridGallery.setOnItemClickListener(folderClickListener);

		// With at least one folder the no-media icon is hidden; with zero folders it keeps the
		// visibility the layout gives it.
		if (mGridGallery.getCount() > 0) {
			mNoMediaIcon.setVisibility(View.GONE);
		}

        Intent iin = getIntent();
        // Defaults to -1 when the caller sent no code; startActivityForResult returns a result
        // only for codes of 0 or more.
        mRequestCode = iin.getIntExtra("requestCode", -1);

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.select_photo));
        }
	}

	/**
	 * Returns folders in the order of each bucket's newest image. For example, rows A/x.jpg,
	 * B/y.jpg, A/z.jpg give [A with count 2 and thumbnail x.jpg, B with count 1].
	 */
	private List<GalleryFolderItem> getFolders() {
		List<GalleryFolderItem> directories = new ArrayList<GalleryFolderItem>();
		// Maps a bucket name to its index in directories, so a repeated bucket increments the
		// existing entry's count instead of adding a new one.
		HashMap<String, Integer> knownFolders = new HashMap<String, Integer>();
		String[] projection = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
		};

		// Sorting by date taken, descending, makes the first row seen for each bucket its newest
		// image, and that row becomes the thumbnail.
		Cursor cur = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, "datetaken DESC");

		// A null cursor or an empty result leaves the list empty.
		if (cur != null && cur.moveToFirst()) {
			String bucket;
			String path;

			int bucketColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int column_index_data = cur.getColumnIndex(MediaStore.Images.Media.DATA);

			do {
				bucket = cur.getString(bucketColumn);
				path = cur.getString(column_index_data);

				// Rows without a file path are skipped and not counted; a null bucket name is a
				// valid HashMap key, so such images still form one group.
				if (path != null) {
					if (!knownFolders.containsKey(bucket)) {
						GalleryFolderItem item = new GalleryFolderItem();
						item.childrenCount = 1;
						item.folderName = bucket;
						item.sdcardPath = path;
						item.thumbPath = path;
						// Replaces the full path set above with its directory part, keeping the
						// trailing slash: /sd/DCIM/a.jpg gives /sd/DCIM/.
						item.sdcardPath = path.substring(0, path.lastIndexOf('/') + 1);
						directories.add(item);
						knownFolders.put(bucket, directories.size() - 1);
					} else {
						directories.get(knownFolders.get(bucket)).childrenCount++;
					}
				}
			} while (cur.moveToNext());
		}
		// Closed whether or not any rows were read.
		if (cur != null) {
			cur.close();
		}

		return directories;
	}

	AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Intent toImages = new Intent(FolderPickActivity.this, ImagePickActivity.class);
            toImages.putExtra("action", Action.ACTION_MULTIPLE_PICK_IMAGE);
            toImages.putExtra("folderName", ((GalleryFolderItem) mAdapter.getItem(position)).folderName);
            // The received request code is passed on, so the child's result comes back through
            // onActivityResult below.
            startActivityForResult(toImages, mRequestCode);

		}
	};

	/**
	 * Sets up the shared loader with three worker threads, a weak-reference memory cache, only one
	 * cached size per image in memory, and MD5-named disk cache files.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(FolderPickActivity.this)
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator());

			ImageLoaderConfiguration config = configBuilder.build();
			mImageLoader = ImageLoader.getInstance();
			mImageLoader.init(config);

	}
	
	@Override
	public String getScreenName() {
		return "Photo Browser View";
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is forwarded: the child's intent becomes this activity's result
        // and the folder grid closes. Cancelling the image picker leaves the user on the grid.
        if(resultCode == Activity.RESULT_OK) {
            setResult ( resultCode, data );
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result; every item reports itself
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

}
