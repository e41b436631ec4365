/*
 * Orders contacts by newest loaded date first and breaks equal dates by ascending id; if either
 * date is null, the pair compares as equal.
 */
package com.zalleria.ui;

import com.zalleria.dal.ContactObj;

import java.util.Comparator;

public class LoadedDateComparator implements Comparator<ContactObj> {

    public LoadedDateComparator() {
        super();
    }

    public int compare(ContactObj c1, ContactObj c2) {
        int order = 0;
        if ((c2.getLoadedDate() != null) && (c1.getLoadedDate() != null)) {
            long result = c2.getLoadedDate().getTime() - c1.getLoadedDate().getTime();
            if (result == 0) {
                order = c1.getId() - c2.getId();
            } else {
                // A positive millisecond gap means c2 is newer, so c1 sorts after it; reducing the
                // long gap to ±1 keeps it from being cut down to an int.
                order = result > 0 ? 1 : -1;
            }
        }
        return order;
    }
}
