/*
 * Keeps contacts in an ArrayAdapter along with two parallel lists: allValues holds every contact
 * added, and values holds the subset currently shown. add, addAll and clear update both lists and
 * the superclass's own storage together. filter rebuilds values and the superclass contents from
 * allValues by a case-insensitive substring match on each contact's displayable name. Because
 * filtering reads only allValues, contacts have to come in through these overrides to be found by
 * later searches.
 */
package com.zalleria.ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.tasks.ContactImageDisplayTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@Deprecated
public class NearbyHistoryContactAdapter extends ArrayAdapter<ContactObj> implements FilterableAdapter {

    public static final String TAG = "NearbyHistoryContactAdapter";
    private LayoutInflater inflater;

    private ContactObj contact;

    private NearbyHistoryItem holder;
    private View rowView;
    private ContactImageDisplayTask bdTask;
    private HashMap<ImageView, AsyncTask> avatarTasks = new HashMap<ImageView, AsyncTask>();

    /**
     * Contacts currently passed to the superclass, which means the filtered view.
     */
    private final List<ContactObj> values = new ArrayList<ContactObj>();
    /**
     * Every contact ever added since the last clear; the source that filter draws from.
     */
    private final List<ContactObj> allValues = new ArrayList<ContactObj>();
    private Context ctx;


    public NearbyHistoryContactAdapter(Context ctx) {
        super(ctx, R.layout.userlistrow);
        allValues.addAll(values);

        this.ctx = ctx;
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void add(ContactObj row) {
        super.add(row);
        values.add(row);
        allValues.add(row);
    }

    @Override
    public void addAll(Collection<? extends ContactObj> devices) {
        values.addAll(devices);
        allValues.addAll(devices);

        // ArrayAdapter.addAll exists only from Honeycomb on, so older devices add contacts one at
        // a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(devices);
        } else {
            for (ContactObj c:devices)
                super.add(c);
        }
    }

    @Override
    public void clear(){
        values.clear();
        allValues.clear();
        super.clear();
    }

    /**
     * Holds the views of one row plus the contact bound to it.
     */
    public class NearbyHistoryItem {
        public TextView tonick;
        public ImageView avatar;
        public ImageView sendMessageButton;
        public ContactObj contact;
        public TextView lastSeenText;

    }

    @Override
    public void filter(String charText) {
        // Lowercasing with a fixed locale keeps matching the same on every device, whatever the
        // user's language.
        charText = charText.toLowerCase(Locale.US);
        // Only the shown contents are cleared; allValues stays intact so the filter can be changed
        // or removed later.
        super.clear();
        values.clear();
        // An empty query restores the full list rather than matching everything one by one.
        if (charText.length() == 0) {
            values.addAll(allValues);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(allValues);
            } else {
                for (ContactObj c:allValues)
                    super.add(c);
            }
        } else {
            for (ContactObj nearby : allValues) {
                String contactName = nearby.getDisplayableName();

                // Substring match after lowercasing both sides, so the query "ann" keeps a contact
                // named "Joanne".
                if (contactName.toLowerCase(Locale.US).contains(charText)) {
                    values.add(nearby);
                    super.add(nearby);
                }
            }
        }

    }

}
