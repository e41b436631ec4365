/*
 * Runs on the IntentService worker thread. It reads the receiver and the location from the intent
 * and asks the platform geocoder for one address. It then joins that address's lines and reports
 * back through the ResultReceiver. Every outcome, including each failure, goes through
 * deliverResultToReceiver, which drops it when no receiver was given.
 */
package com.zalleria.ui.magicwords;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding for the location picker: turns the location in the intent into an address line
 * and sends it to the receiver in the intent (SUCCESS_RESULT with ADDRESS_DATA_KEY), or
 * FAILURE_RESULT with a reason.
 */
public class FetchAddressIntentService extends IntentService {

	private static final String TAG = "FetchAddressIntentService";

	public static final int SUCCESS_RESULT = 0;
	public static final int FAILURE_RESULT = 1;

	public static final String LOCATION_DATA_EXTRA = "LOCATION_DATA_EXTRA";
	public static final String RECEIVER_DATA_EXTRA = "RECEIVER_DATA_EXTRA";

	public static final String ADDRESS_DATA_KEY = "ADDRESS_DATA_KEY";

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Returns without reporting, since with no intent there is no receiver to tell.
		if (intent == null) {
			return;
		}
		ResultReceiver receiver = intent.getParcelableExtra(RECEIVER_DATA_EXTRA);
		Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

		if (location == null) {
			deliverResultToReceiver(receiver, FAILURE_RESULT, "No location");
			return;
		}
		// False when the device has no geocoding backend. In that case the lookup is not
		// attempted.
		if (!Geocoder.isPresent()) {
			deliverResultToReceiver(receiver, FAILURE_RESULT, "No geocoder");
			return;
		}

		List<Address> addresses = null;
		try {
			addresses = new Geocoder(this, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, "Geocoding failed: " + e.getMessage());
		}

		if (addresses == null || addresses.isEmpty()) {
			deliverResultToReceiver(receiver, FAILURE_RESULT, "No address found");
			return;
		}

		// The address lines joined with ", ", for example "1 Main St, Springfield".
		Address address = addresses.get(0);
		ArrayList<String> lines = new ArrayList<>();
		// The bound is inclusive, and getMaxAddressLineIndex is -1 for an address with no lines,
		// so the loop is then skipped.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (address.getAddressLine(i) != null) {
				lines.add(address.getAddressLine(i));
			}
		}
		// Falls back to the locality. If that is missing too, the result is FAILURE_RESULT with an
		// empty message.
		if (lines.isEmpty() && address.getLocality() != null) {
			lines.add(address.getLocality());
		}
		deliverResultToReceiver(receiver, lines.isEmpty() ? FAILURE_RESULT : SUCCESS_RESULT, TextUtils.join(", ", lines));
	}

	private void deliverResultToReceiver(ResultReceiver receiver, int resultCode, String message) {
		// Without a receiver the result is silently discarded.
		if (receiver != null) {
			Bundle bundle = new Bundle();
			bundle.putString(ADDRESS_DATA_KEY, message);
			receiver.send(resultCode, bundle);
		}
	}
}
