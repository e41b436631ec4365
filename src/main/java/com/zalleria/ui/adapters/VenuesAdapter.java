/*
 * Lists Foursquare venues for LocationPickerActivity, with an optional header row at the top and,
 * once setData has run, an acknowledgment row at the bottom. setData rebuilds the backing list
 * with null placeholders for those extra rows, so list positions match adapter positions and
 * getItemViewType picks each row's kind from its position alone. Content rows load the venue icon
 * through Fresco, show name and address, and report taps to the activity's onItemClick.
 */
package com.zalleria.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalleria.R;
import com.zalleria.ui.activities.LocationPickerActivity;
import com.zalleria.ui.magicwords.FetchFoursquareIntentService;
import com.zalleria.utils.ImageUtils;

import java.util.ArrayList;

public class VenuesAdapter extends RecyclerView.Adapter<VenuesAdapter.NearbyLocationViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CONTENT = 1;
    private static final int VIEW_TYPE_FOURSQUARE_ACKNOWLEDGMENT = 2;

    private boolean useHeader;
    /**
     * Applied as the header row's height when it is created, overriding the height from its
     * layout.
     */
    private int headerHeight;
    private LayoutInflater mInflater;
    private LocationPickerActivity locationPickerActivity;
    private ArrayList<FetchFoursquareIntentService.FoursquareVenue> locations = new ArrayList<>();

    public VenuesAdapter(LocationPickerActivity locationPickerActivity, boolean useHeader,
                         int headerHeight) {
        this.locationPickerActivity = locationPickerActivity;
        mInflater = LayoutInflater.from(locationPickerActivity);
        this.useHeader = useHeader;
        this.headerHeight = headerHeight;
    }

    /**
     * Replaces all venues; the list is cleared first, so calling this again does not pile up
     * placeholders.
     */
    public void setData(ArrayList<FetchFoursquareIntentService.FoursquareVenue> foursquareVenues) {
        locations.clear();
        if (useHeader) {
            // Null placeholder taking position 0 for the header.
            locations.add(null);
        }
        locations.addAll(foursquareVenues);
        // Trailing slot for the Foursquare acknowledgment row
        locations.add(null);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    @Override
    public int getItemViewType(int position) {

        // With a header and 3 venues the size is 5: 0 is the header, 1 to 3 are venues and 4 is
        // the acknowledgment. With a header and no venues the size is 2, giving the header and the
        // acknowledgment only.
        if (useHeader && position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (position == locations.size() - 1) {
            return VIEW_TYPE_FOURSQUARE_ACKNOWLEDGMENT;
        } else {
            return VIEW_TYPE_CONTENT;
        }

    }

    @Override
    public void onBindViewHolder(NearbyLocationViewHolder nearbyLocationViewHolder, final int position) {
        final FetchFoursquareIntentService.FoursquareVenue venue = locations.get(position);
        // Null slots are the header or acknowledgment rows, which have nothing to bind.
        if (venue != null) {
            // Falls back to a default category icon prefix when the venue has none; the size
            // suffix is appended in both cases to form the full icon URL.
            String searchForAvatarUri = venue.foursquareIconPrefix != null ? venue.foursquareIconPrefix
                    : "https://ss3.4sqi.net/img/categories_v2/building/default_";
            searchForAvatarUri += "bg_88.png";

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(ImageUtils.sanitizeUri(searchForAvatarUri))
                    .build();
            nearbyLocationViewHolder.locationIcon.setController(controller);

            nearbyLocationViewHolder.locationName.setText(venue.name);
            nearbyLocationViewHolder.locationAddress.setText(venue.address);

            // A new listener is set on each bind, capturing this venue, so a recycled row reports
            // the venue it currently shows.
            nearbyLocationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationPickerActivity.onItemClick(VenuesAdapter.this, venue);
                }
            });
        }
    }

    @Override
    public NearbyLocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        if (viewType == VIEW_TYPE_CONTENT) {
            itemView = mInflater.inflate(R.layout.locationrow, viewGroup, false);
        } else if (viewType == VIEW_TYPE_HEADER) {
            itemView = mInflater.inflate(R.layout.locationslistheader, viewGroup, false);
            itemView.getLayoutParams().height = headerHeight;
        } else {
            // Every type other than content and header gets the acknowledgment layout.
            itemView = mInflater.inflate(R.layout.poweredbyfoursquarerow, viewGroup, false);
        }
        return new NearbyLocationViewHolder(itemView);
    }

    /**
     * The three view fields are only read for venue rows, because binding skips null slots.
     */
    public static class NearbyLocationViewHolder extends RecyclerView.ViewHolder {

        protected SimpleDraweeView locationIcon;
        protected TextView locationName;
        protected TextView locationAddress;

        public NearbyLocationViewHolder(View v) {
            super(v);
            locationIcon = (SimpleDraweeView) v.findViewById(R.id.location_icon);
            locationName = (TextView) v.findViewById(R.id.location_name);
            locationAddress = (TextView) v.findViewById(R.id.location_address);
        }

    }

}
