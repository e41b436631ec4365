/*
 * Offers gender choices in a dropdown. A third, prompt string is stored last, but getCount
 * subtracts one, so only the first two are listed.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalleria.R;

public class GenderSpinnerAdapter extends ArrayAdapter<String> {

    public GenderSpinnerAdapter(final Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        add(context.getString(R.string.male));
        add(context.getString(R.string.female));
        add(context.getString(R.string.edit_profile_gender));
    }

    @Override
    public int getCount() {
        // With three items stored, this reports two.
        return super.getCount() - 1;
    }
}
