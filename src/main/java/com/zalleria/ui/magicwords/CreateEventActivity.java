/*
 * Collects an event name, date, time and optional venue, and returns them to the caller as
 * RESULT_OK extras when the continue menu item is pressed. A single Calendar holds the chosen date
 * and time. It starts at the next full hour, the date and time dialogs write into it, and
 * refreshDate and refreshTime reformat the two labels from it. The continue item is enabled only
 * while the trimmed name is non-empty; name edits and onStart invalidate the menu so that
 * onPrepareOptionsMenu rechecks it. Tapping the location field requires location to be switched on
 * and both location permissions granted, requesting them if needed and retrying after a grant,
 * before LocationPickerActivity opens; its result fills the venue.
 */
package com.zalleria.ui.magicwords;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.ui.activities.LocationPickerActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.DeviceSpecificHacks;
import com.zalleria.utils.PermissionsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateEventActivity extends BaseProximityActionBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private EditText nameEditText;
    private TextView dateTextView;
    private TextView timeTextView;
    private TextView locationTextView;
    /**
     * Null until a location pick succeeds; on continue its non-empty fields are copied into the
     * result intent.
     */
    private FetchFoursquareIntentService.FoursquareVenue venue;
    /**
     * The single store for the event's date and time; both dialogs, both labels and the result
     * string read this instance.
     */
    private Calendar eventDateTimeCalendar;
    private static final int ANDROID_ISSUE_FIX_CONSTANT = 1000;
    /** Intent id for location picker activity. */
    private static final int ACTIVITY_RESULT_REQUEST_CODE_LOCATION = 1;

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Only year, month and day change, so the hour and minute already chosen are kept; the
            // month arrives zero-based, as Calendar expects.
            eventDateTimeCalendar.set(year, monthOfYear, dayOfMonth);
            refreshDate(eventDateTimeCalendar);
        }
    };

    View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = DeviceSpecificHacks.hackForBrokenDatePickerDialogOnSamsungDevices(CreateEventActivity.this);

            // The dialog opens on the date currently stored in the calendar.
            DatePickerDialog dateDialog = new DatePickerDialog(context, dateSetListener,
                    eventDateTimeCalendar.get(Calendar.YEAR),
                    eventDateTimeCalendar.get(Calendar.MONTH),
                    eventDateTimeCalendar.get(Calendar.DAY_OF_MONTH));
            // past dates can't be picked; the minimum lies a second back so today stays selectable
            dateDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            dateDialog.setTitle("");
            dateDialog.show();
        }
    };

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute are set; seconds are left as they were, and the result string
            // writes :00 for seconds regardless.
            eventDateTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            eventDateTimeCalendar.set(Calendar.MINUTE, minute);
            refreshTime(eventDateTimeCalendar);
        }
    };

    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The final false selects the 12-hour picker on every locale, while the label's format
            // still follows the locale through refreshTime.
            TimePickerDialog dialog = new TimePickerDialog(CreateEventActivity.this, timeSetListener,
                    eventDateTimeCalendar.get(Calendar.HOUR_OF_DAY),
                    eventDateTimeCalendar.get(Calendar.MINUTE), false);
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.XBackIcon, true);
        setContentView(R.layout.event);

        nameEditText = (EditText) findViewById(R.id.event_name);

        dateTextView = (TextView) findViewById(R.id.event_date);
        dateTextView.setOnClickListener(dateClickListener);

        timeTextView = (TextView) findViewById(R.id.event_time);
        timeTextView.setOnClickListener(timeClickListener);

        locationTextView = (TextView) findViewById(R.id.event_location);

        nameEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            // Each edit invalidates the menu, so the continue item tracks whether the name is
            // blank.
            public void afterTextChanged(Editable s) {
                CreateEventActivity.this.invalidateOptionsMenu();
            }
        });

        locationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location services must be on before permissions are checked or the picker is
                // opened.
                if (AndroidUtil.isLocationEnabled(getApplicationContext())) {
                    showLocationPicker();
                } else {
                    showLocationUnavailableToast();
                }
            }
        });

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.event_create));
        }

        // Defaults to the next full hour. At 14:37 the minute becomes 0, giving 14:00, and adding
        // one hour gives 15:00. At 23:20 the add rolls over to 00:00 on the next day.
        eventDateTimeCalendar = Calendar.getInstance();
        eventDateTimeCalendar.set(Calendar.MINUTE, 0);
        eventDateTimeCalendar.add(Calendar.HOUR_OF_DAY, 1);
        refreshDate(eventDateTimeCalendar);
        refreshTime(eventDateTimeCalendar);
    }

    /**
     * Opens the picker only when both fine and coarse location are granted. Otherwise it requests
     * them, and onRequestPermissionsResult calls this method again after a grant.
     */
    private void showLocationPicker() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (PermissionsHelper.hasPermissions(this, permissions)) {
            Intent locationIntent = new Intent(this, LocationPickerActivity.class);
            startActivityForResult(locationIntent, ACTIVITY_RESULT_REQUEST_CODE_LOCATION);
        } else {
            ActivityCompat.requestPermissions(this, permissions, PermissionsHelper.PERMISSION_REQUEST_ADD_LOCATION_TO_EVENT);
        }
    }

    private void showLocationUnavailableToast() {
        Toast.makeText(getApplicationContext(), R.string.current_location_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * The null checks cover a menu prepared before onCreate has found the name field, or a menu
     * without the item. A name of only whitespace counts as empty, and alpha 127 dims the icon to
     * about half opacity.
     */
    private void refreshContinueMenuItem(MenuItem continueMenuItem) {
        if (continueMenuItem != null && nameEditText != null) {
            if (nameEditText.getText().toString().trim().length() == 0) {
                continueMenuItem.getIcon().setAlpha(127);
                continueMenuItem.setEnabled(false);
            } else {
                continueMenuItem.getIcon().setAlpha(255);
                continueMenuItem.setEnabled(true);
            }
        }
    }

    private void refreshDate(Calendar calendar) {
        String dateFormat = "EEE, MMM d";
        // The year is added only when it differs from the current one, giving the pattern EEE, MMM
        // d normally and EEE, MMM d, yyyy for other years.
        if(calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            dateFormat += ", yyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        String dateString = sdf.format(calendar.getTime());
        dateTextView.setText(dateString);
    }

    private void refreshTime(Calendar calendar) {
        String sdfPattern;
        // Locales that use AM/PM get h:mma; all others get HH:mm.
        if (AndroidUtil.usesAmPm(Locale.getDefault())) {
            sdfPattern = "h:mma";
        } else {
            sdfPattern = "HH:mm";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(sdfPattern, Locale.getDefault());
        String timeString = sdf.format(calendar.getTime());
        // Drops a leading zero, so 24-hour 09:05 shows as 9:05; h:mma never produces a leading
        // zero.
        if(timeString.charAt(0) == '0') {
            timeString = timeString.substring(1, timeString.length());
        }
        timeTextView.setText(timeString);
    }

	@Override
	public String getScreenName()
	{
		return "Event View";
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                break;
            case R.id.action_continue:
                // Trimmed, matching the blank check that enables this item.
                String eventName = nameEditText.getText().toString().trim();

                // Builds yyyy-MM-ddTHH:mm:00.000 by hand from local calendar fields, with no time
                // zone. For example, year Y, month index 2, day 7 at 9:05 gives
                // Y-03-07T09:05:00.000. The capacity of 23 matches that length for a four-digit
                // year.
                StringBuilder eventDateTimeString = new StringBuilder(23);
                eventDateTimeString.append(eventDateTimeCalendar.get(Calendar.YEAR)).append("-");
                // Calendar months are zero-based, hence the +1 before padding.
                int eventMonth = eventDateTimeCalendar.get(Calendar.MONTH) + 1;
                eventDateTimeString.append((eventMonth < 10) ? "0" + eventMonth : eventMonth).append("-");
                int eventDay = eventDateTimeCalendar.get(Calendar.DATE);
                eventDateTimeString.append((eventDay < 10) ? "0" + eventDay : eventDay).append("T");
                int eventHour = eventDateTimeCalendar.get(Calendar.HOUR_OF_DAY);
                eventDateTimeString.append((eventHour < 10) ? "0" + eventHour : eventHour).append(":");
                int eventMinute = eventDateTimeCalendar.get(Calendar.MINUTE);
                eventDateTimeString.append((eventMinute < 10) ? "0" + eventMinute : eventMinute).append(":00.000");

                Intent data = new Intent();
                data.putExtra("name", eventName);
                data.putExtra("date", eventDateTimeString.toString());
                // Venue extras are added only when present. A venue at exactly 0,0 is treated as
                // having no coordinates, and each null text field is left out.
                if (venue != null) {
                    if (venue.latitude != 0 || venue.longitude != 0) {
                        data.putExtra("latitude", venue.latitude);
                        data.putExtra("longitude", venue.longitude);
                    }

                    if (venue.name != null) {
                        data.putExtra("locationName", venue.name);
                    }

                    if (venue.address != null) {
                        data.putExtra("address", venue.address);
                    }

                    if (venue.foursquareId != null) {
                        data.putExtra("foursquareID", venue.foursquareId);
                    }
                }

                setResult(Activity.RESULT_OK, data);

                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okmenu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu call, so the continue item is re-evaluated each
        // time.
        MenuItem continueMenuItem = menu.findItem(R.id.action_continue);
        refreshContinueMenuItem(continueMenuItem);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is read as a location pick, since the location picker is the only activity
        // started for a result here. Missing coordinates default to 0, which later keeps them out
        // of the result.
        if (resultCode == RESULT_OK) {
            venue = new FetchFoursquareIntentService.FoursquareVenue();
            venue.latitude = data.getDoubleExtra("latitude", 0);
            venue.longitude = data.getDoubleExtra("longitude", 0);
            venue.name = data.getStringExtra("locationName");
            venue.address = data.getStringExtra("address");
            venue.foursquareId = data.getStringExtra("foursquareID");
            venue.foursquareIconPrefix = data.getStringExtra("foursquareIconPrefix");

            String locationText;
            // The label prefers the venue name, then the address, then a generic pinned-location
            // string.
            if (venue.name != null) {
                locationText = venue.name;
            } else if (venue.address != null) {
                locationText = venue.address;
            } else {
                locationText = getString(R.string.event_pin_location);
            }
            locationTextView.setText(locationText);
            locationTextView.setTextColor(Color.parseColor("#222222"));
        }
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus; otherwise hides the soft keyboard for the focused
        // view's window before the screen closes.
        if(this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getCurrentFocus().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm.isActive())
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rechecks the continue item each time the screen becomes visible again, such as after
        // returning from the location picker.
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        boolean permissionsGranted;
        // Granted only if every entry is granted; an empty array, as delivered when the request is
        // interrupted, counts as denied.
        if (grantResults.length > 0) {
            permissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        } else {
            permissionsGranted = false;
        }

        switch (requestCode) {
            case PermissionsHelper.PERMISSION_REQUEST_ADD_LOCATION_TO_EVENT:
                if (permissionsGranted) {
                    // After the grant, showLocationPicker finds the permissions and opens the
                    // picker.
                    showLocationPicker();
                } else {
                    // On denial, the helper's dialog gets the same request code and permission
                    // list.
                    PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
                }
                break;
            default:
                break;
        }
    }
}
