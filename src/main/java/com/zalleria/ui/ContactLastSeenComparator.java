/*
 * Orders contacts most recently seen first, with a null last-seen time sorting last. Contacts that
 * are nearby now count as seen at currentTime, so two of them tie and compare by displayable name,
 * and unequal times put the later one first.
 */
package com.zalleria.ui;

import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.NearbyStateManager;

import java.util.Comparator;
import java.util.Date;

public class ContactLastSeenComparator implements Comparator<ContactObj>
{
	/**
	 * Captured once at construction, so a comparator that is kept and reused measures nearby
	 * contacts against that old time.
	 */
	private long currentTime = System.currentTimeMillis();
	
	@Override
	public int compare(ContactObj c1, ContactObj c2)
	{
		int result = 0;
		Date c1LastSeenTime = c1.getLastSeenTime();
		Date c2LastSeenTime = c2.getLastSeenTime();
		if (c1LastSeenTime == null)
		{
			if (c2LastSeenTime != null)
			{
				result = 1;
			}
		}
		else if (c2LastSeenTime == null)
		{
			result = -1;
		}
		else
		{
			long c1time = c1LastSeenTime.getTime();
			// The nearby override applies only when a last-seen date exists; a nearby contact with
			// a null date still sorts last.
			if (NearbyStateManager.isNearbyNow(c1))
			{
				c1time = currentTime;
			}
			long c2time = c2LastSeenTime.getTime();
			if (NearbyStateManager.isNearbyNow(c2))
			{
				c2time = currentTime;
			}
			if (c1time == c2time)
			{
				result = c1.getDisplayableName().compareTo(c2.getDisplayableName());
			}
			else if (c1time - c2time > 0)
			{
				result = -1;
			}
			else
			{
				result = 1;
			}
		}
		
		return result;
	}
}
