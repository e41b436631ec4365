/*
 * Lists country display names for a list of region codes, sorted alphabetically and optionally
 * narrowed by a name prefix; each row also shows the country's calling code. getCountryNames
 * builds the names in region-code order and keeps that unsorted copy so that its indexes line up
 * with mRegionCodes. It returns the sorted list that backs the rows, and every name, region-code
 * and calling-code lookup goes through that shared index. initCountyNames rebuilds everything from
 * mRegionCodes each time, so setFilter always filters the full set, not the last result.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CountryNameAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;

    private List<String> mCountryNames;

    private ArrayList<String> mUnsortedCountryNames;
    private List<String> mRegionCodes;
    private String filter;

    public CountryNameAdapter(Context context, int textViewResourceId,
                              List<String> regionCodes) {
        super(context, textViewResourceId);
        super.clear();
        mRegionCodes = regionCodes;
        // The filter field is still null here, so every country is listed.
        initCountyNames(filter);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void initCountyNames(String filter) {
        super.clear();
        mCountryNames = getCountryNames(mRegionCodes);
        Iterator<String> countryNamesIter = mCountryNames.iterator();
        while (countryNamesIter.hasNext()) {
            String name = countryNamesIter.next();
            // Case-insensitive prefix match: "ger" keeps "Germany" and drops every name that does
            // not start with it.
            if (filter != null && filter.length() > 0) {
                if (!name.toLowerCase().startsWith(filter.toLowerCase())) {
                    countryNamesIter.remove();
                }
            }
        }
        super.addAll(mCountryNames);
        notifyDataSetChanged();
    }

    public void setFilter(String filter) {
        this.filter = filter;
        initCountyNames(filter);
    }

    private List<String> getCountryNames(List<String> countryCodes) {
        ArrayList<String> countryNames = new ArrayList<>();
        for (String code : countryCodes) {
            // An empty language plus the region code yields the country's name in the device's
            // default locale.
            countryNames.add(new Locale("", code).getDisplayCountry());
        }

        // The copy is taken before sorting so that index i still pairs with mRegionCodes.get(i).
        mUnsortedCountryNames = (ArrayList<String>) countryNames.clone();

        // sort
        Collections.sort(countryNames);

        return countryNames;
    }

    /**
     * The name must come from this adapter; an unknown name gives index -1, and get(-1) throws.
     * The calling code comes from AndroidUtil.phoneNumberUtil.
     */
    public int getCountryCodeForCountryName(String countryName) {
        int index = mUnsortedCountryNames.indexOf(countryName);
        return AndroidUtil.phoneNumberUtil.getCountryCodeForRegion(mRegionCodes.get(index));
    }

    public String getCountryNameForRegionCode(String regionCode) {
        int index = mRegionCodes.indexOf(regionCode);
        if (index == -1) {
            return getContext().getString(R.string.unknown_country);
        }
        return mUnsortedCountryNames.get(index);
    }

    public String getRegionCodeForCountryName(String countryName) {
        int index = mUnsortedCountryNames.indexOf(countryName);
        if (index == -1) {
            // An unknown name returns "ZZ" rather than throwing.
            return "ZZ";
        }
        return mRegionCodes.get(index);
    }

    /**
     * The position indexes the sorted, filtered list shown in the rows.
     */
    public String getCountryNameFromPosition(int position) {
        return mCountryNames.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CountryItem countryItem;
        View v = convertView;
        // A new row is inflated only when there is no recycled view; a recycled view reuses its
        // tagged holder.
        if (null == convertView) {
            v = inflater.inflate(R.layout.country_row, parent, false);
            
            countryItem = new CountryItem();
            countryItem.countryNameText = (TextView) v.findViewById(R.id.countryName);
            countryItem.countryCodeText = (TextView) v.findViewById(R.id.countryCode);

            v.setTag(countryItem);
        } else {
            countryItem = (CountryItem) v.getTag();
        }

        String countryName = mCountryNames.get(position);

        countryItem.countryNameText.setText(countryName);

        // The calling code is shown with a leading "+".
        String countryCode = "+" + Integer.toString(getCountryCodeForCountryName(countryName));
        countryItem.countryCodeText.setText(countryCode);

        return v;
    }

    private class CountryItem {
        public TextView countryNameText;
        public TextView countryCodeText;
    }
}
