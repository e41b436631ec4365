/*
 * Builds a venue-search request from the optional location and query carried by each intent, runs
 * it on the IntentService worker thread, and sends the outcome to the ResultReceiver that the same
 * intent supplies. onHandleIntent stores that receiver in mReceiver before anything else, and
 * deliverResultToReceiver reads it. The JSON reply travels as a string in the result Bundle. The
 * static parseFoursquareJson turns such a JSON object into a list of FoursquareVenue records.
 */
package com.zalleria.ui.magicwords;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.zalleria.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFoursquareIntentService extends IntentService {

	public static final int SUCCESS_RESULT = 0;
	public static final int FAILURE_RESULT = 1;
	private static final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	private static final String FOURSQUARE_SUPPORTED_VERSION_DATE = "20160210";
	public static final String FOURSQUARE_ICON_SUFFIX = "bg_88.png";
	public static final String FOURSQUARE_ICON_DEFAULT_BASE_URL = "https://ss3.4sqi.net/img/categories_v2/building/default_";

	public static final String QUERY_DATA_EXTRA = "QUERY_DATA_EXTRA";
	public static final String LOCATION_DATA_EXTRA = "LOCATION_DATA_EXTRA";

	public static final String RECEIVER_DATA_EXTRA = "RECEIVER_DATA_EXTRA";

	public static final String VENUES_DATA_KEY = "VENUES_DATA_KEY";

	/**
	 * Overwritten at the start of every onHandleIntent. It stays null when the intent carries no
	 * receiver, and then no result is sent at all.
	 */
	private ResultReceiver mReceiver;

	public FetchFoursquareIntentService() {
		super("FetchFoursquareIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Each intent brings the receiver of its own requester.
		mReceiver = intent.getParcelableExtra(RECEIVER_DATA_EXTRA);

		Location userLocation = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

		// The path is appended to the resource value with no separator of its own. Credentials and
		// the version parameter are always present; location and query are optional.
		String fsRequestString = getString(R.string.foursquare_base_url) + "v2/venues/search"
				+ "?client_id="
				+ FOURSQUARE_CLIENT_ID
				+ "&client_secret="
				+ FOURSQUARE_CLIENT_SECRET
				+ "&v="
				+ FOURSQUARE_SUPPORTED_VERSION_DATE;

		// Without a location the ll parameter is left out. For latitude 48.85 and longitude 2.35
		// this appends "&ll=48.85,2.35".
		if (userLocation != null) {
			fsRequestString += "&ll=" + Double.toString(userLocation.getLatitude()) + "," + Double.toString(userLocation.getLongitude());
		}

		String queryString = intent.getStringExtra(QUERY_DATA_EXTRA);
		if (queryString != null) {
			// The query is trimmed, then percent-encoded, so "  pizza bar " becomes "pizza%20bar".
			fsRequestString += "&query=" + Uri.encode(queryString.trim());
		}

		// Only a null reply counts as failure. Any non-null JSON is reported as SUCCESS_RESULT,
		// whatever it contains.
		JSONObject jsonFoursquareResponse = MagicWordsUtils.parseJsonHttpRequest(fsRequestString);

		deliverResultToReceiver(jsonFoursquareResponse != null ? SUCCESS_RESULT : FAILURE_RESULT, jsonFoursquareResponse);

	}

	/**
	 * sends the result code and, if present, the Foursquare response to the receiver
	 *
	 * @param resultCode
	 */
	private void deliverResultToReceiver(int resultCode, JSONObject jsonFoursquareResponse) {
		// The Bundle is sent even on failure. In that case it lacks VENUES_DATA_KEY, so receivers
		// must check for the key.
		if (mReceiver != null) {
			Bundle bundle = new Bundle();

			if (jsonFoursquareResponse != null) {
				bundle.putString(VENUES_DATA_KEY, jsonFoursquareResponse.toString());
			}

			mReceiver.send(resultCode, bundle);
		}

	}

	/**
	 * Walks response.venues and returns an empty list when either key is missing. Absent lat, lng
	 * or address leave 0, 0 and null. Any exception is caught and the venues added so far are
	 * returned. This covers a venue without id, name, location or categories, and a null argument.
	 */
	public static ArrayList<FoursquareVenue> parseFoursquareJson(JSONObject jsonFoursquareResponse) {

		ArrayList<FoursquareVenue> venues = new ArrayList<>();

		try {
			if (jsonFoursquareResponse.has("response") && jsonFoursquareResponse.getJSONObject("response").has("venues")) {
				JSONArray jsonVenuesArray = jsonFoursquareResponse.getJSONObject("response").getJSONArray("venues");
				for (int i = 0; i < jsonVenuesArray.length(); i++) {

					FoursquareVenue venue = new FoursquareVenue();

					JSONObject jsonVenue = jsonVenuesArray.getJSONObject(i);
					venue.foursquareId = jsonVenue.getString("id");
					venue.name = jsonVenue.getString("name");
					JSONObject jsonLocation = jsonVenue.getJSONObject("location");

					if (jsonLocation.has("lat")) {
						venue.latitude = jsonLocation.getDouble("lat");
					}
					if (jsonLocation.has("lng")) {
						venue.longitude = jsonLocation.getDouble("lng");
					}
					if (jsonLocation.has("address")) {
						venue.address = jsonLocation.getString("address");
					}

					JSONArray jsonVenueCategoriesArray = jsonVenue.getJSONArray("categories");
					JSONObject jsonVenueCategory;
					// Only the first category flagged primary supplies the icon prefix. A venue
					// with no primary category keeps a null prefix.
					for (int j = 0; j < jsonVenueCategoriesArray.length(); j++) {
						jsonVenueCategory = jsonVenueCategoriesArray.getJSONObject(j);
						if (jsonVenueCategory.has("primary") && jsonVenueCategory.getBoolean("primary")) {
							venue.foursquareIconPrefix = jsonVenueCategory.getJSONObject("icon").getString("prefix");
							break;
						}
					}

					venues.add(venue);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return venues;

	}

	public static class FoursquareVenue {

		public String name;
		public String address;
		public double longitude;
		public double latitude;
		public String foursquareId;
		public String foursquareIconPrefix;

	}

}
