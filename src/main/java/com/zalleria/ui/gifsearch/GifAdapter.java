/*
 * Shows GIF search results as tappable animated previews in a grid and asks for the next page
 * while the user scrolls. The adapter shares the activity's numberOfGifsSearched counter with it.
 * setData and addData raise the counter by the number of results delivered, clearData zeroes it,
 * and the activity reads it to choose between replacing and appending. Binding an item near the
 * end of the loaded results calls GiphyApi search with the counter as the offset, and the activity
 * passes those results back to addData.
 */
package com.zalleria.ui.gifsearch;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalleria.R;
import com.zalleria.utils.ImageUtils;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
    private final GiphyApi.GifResult[] EMPTY_RESULTS = new GiphyApi.GifResult[0];
    private final GifSearchActivity activity;
    private GiphyApi.GifResult[] data;
    /**
     * Width in pixels of one grid column: the screen width split by integer division, so 1080
     * pixels over 2 columns gives 540.
     */
    private int gifColumnWidth;
    /**
     * How many items before the end of the loaded results the next page is requested: 8 below
     * KitKat, 40 from KitKat on.
     */
    private int GIFS_FROM_END_TO_START_SEARCH;

    public static class GifViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView gifView;

        public GifViewHolder(View itemView) {
            super(itemView);

            this.gifView = (SimpleDraweeView) itemView;
        }
    }

    public GifAdapter(GifSearchActivity activity, int numberColumns) {
        this.data = EMPTY_RESULTS;
        this.activity = activity;
        gifColumnWidth = activity.getResources().getDisplayMetrics().widthPixels/numberColumns;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            GIFS_FROM_END_TO_START_SEARCH = 8;
        }
        else {
            GIFS_FROM_END_TO_START_SEARCH = 40;
        }
    }

    public GiphyApi.GifResult[] getData() { return this.data; }

    public void clearData() {
        this.data = null;
        activity.numberOfGifsSearched = 0;
        notifyDataSetChanged();
    }

    /**
     * A null array becomes the empty one, so getItemCount reports 0 and the counter grows by 0.
     */
    public void setData(GiphyApi.GifResult[] data) {
        if (data != null) {
            this.data = data;
        } else {
            this.data = EMPTY_RESULTS;
        }
        activity.numberOfGifsSearched += this.data.length;
        this.notifyDataSetChanged();
    }

    /**
     * Copies the old and new results into one fresh array of their combined length. For example,
     * 50 held plus 25 new gives 75, with the new block at positions 50 to 74.
     */
    public void addData(GiphyApi.GifResult[] data) {
        if(data != null && this.data != null) {
            GiphyApi.GifResult[] newData = new GiphyApi.GifResult[this.data.length + data.length];
            System.arraycopy(this.data, 0, newData, 0, this.data.length);
            System.arraycopy(data, 0, newData, this.data.length, data.length);
            this.data = newData;
        }
        if (data != null) {
            activity.numberOfGifsSearched += data.length;
            // New items start right after the previously loaded ones
            this.notifyItemRangeInserted(activity.numberOfGifsSearched - data.length, data.length);
        }
    }

    @Override
    public GifAdapter.GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.gifsearchitem, parent, false);
        return new GifViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final GifViewHolder holder, final int position) {
        final GiphyApi.GifResult result = data[position];
        final String resultUrl;
        // Portrait originals use the fixed-width rendition and all others the fixed-height one, so
        // a 300 by 500 original takes fixed_width. GifSearchActivity applies the same rule when it
        // filters by size, so the shown rendition is the one that was checked.
        if(result.images.original.height > result.images.original.width) {
            resultUrl = result.images.fixed_width.url;
        } else {
            resultUrl = result.images.fixed_height.url;
        }

        holder.gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, GifFullscreenSendActivity.class);
                intent.putExtra(GifFullscreenSendActivity.RESULT_URL, resultUrl);
                activity.startActivityForResult(intent, GifSearchActivity.ACTIVITY_RESULT_REQUEST_SEND_GIF);
            }
        });

        final GiphyApi.GifImage previewGif = result.images.preview_gif;
        // Keeps the preview's aspect ratio at the column width using integer math. A 200 by 100
        // preview in a 540 pixel column gets 540*100/200 = 270. The preview width must not be
        // zero.
        holder.gifView.getLayoutParams().height = gifColumnWidth*previewGif.height/previewGif.width;
        final DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageUtils.sanitizeUri(previewGif.url)).setAutoPlayAnimations(true).build();
        holder.gifView.setController(controller);

        // Fires when the item that sits the threshold distance from the end is bound. With 100
        // results loaded and a threshold of 40, binding position 60 searches the last query from
        // offset 100.
        if(activity.numberOfGifsSearched == GIFS_FROM_END_TO_START_SEARCH+position) {
            GiphyApi.get().search(activity.querifySearchText(activity.lastSearchText), activity.numberOfGifsSearched);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.length;
    }
}
