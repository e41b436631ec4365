/*
 * Orders nearby devices alphabetically by their contact's displayable name, ignoring case; when
 * either name is null, the pair compares as equal.
 */
package com.zalleria.ui;

import com.zalleria.peoplefinder.NearbyDevice;

import java.util.Comparator;

public class NearbyDeviceDisplayNameComparator implements Comparator<NearbyDevice> {

	public NearbyDeviceDisplayNameComparator() {
		super();
	}

	public int compare(NearbyDevice c1, NearbyDevice c2) {
		int result = 0;
		if ((c1.getContact().getDisplayableName() != null) && (c2.getContact().getDisplayableName() != null))
			result = c1.getContact().getDisplayableName().compareToIgnoreCase(c2.getContact().getDisplayableName());
		return result;
	}
}
