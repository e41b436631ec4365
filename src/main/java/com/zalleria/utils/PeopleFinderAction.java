/*
 * Declares one callback taking a PeopleFinderBinder, plus two int type constants, 0 and 1.
 */
package com.zalleria.utils;

import com.zalleria.peoplefinder.PeopleFinderBinder;

public interface PeopleFinderAction {

	public static final int PF_TYPE_BLE = 0;
	public static final int PF_TYPE_WIFI = 1;
	
	public void onBinderReady(PeopleFinderBinder binder);
	
}
