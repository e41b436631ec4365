/*
 * Orders contacts nearest first, with nulls last. Non-stub contacts that are nearby now get
 * distance -1, so they come ahead of any real distance, and two of them compare by displayable
 * name. All other pairs follow Float.compare on the distances, so equal distances return 0.
 */
package com.zalleria.ui;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.statemanager.NearbyStateManager;

import java.util.Comparator;

public class ContactDistanceComparator implements Comparator<SimpleContactObj>
{
	@Override
	public int compare(SimpleContactObj c1, SimpleContactObj c2)
	{
		int result = 0;
		if (c1 == null)
		{
			if (c2 != null)
			{
				result = 1;
			}
		}
		else if (c2 == null)
		{
			result = -1;
		}
		else
		{
			float c1dist = c1.getDistanceInMeters();
			// The stub check comes first, so only non-stub contacts are cast to ContactObj for the
			// nearby test.
			if (!c1.isStubContact() && NearbyStateManager.isNearbyNow((ContactObj) c1))
			{
				c1dist = -1;
			}
			
			float c2dist = c2.getDistanceInMeters();
			if (!c2.isStubContact() && NearbyStateManager.isNearbyNow((ContactObj) c2))
			{
				c2dist = -1;
			}
			
			// Two nearby-now contacts sort by display name. Otherwise the distances above decide,
			// nearer first, and equal distances return 0.
			if (c1dist == -1 && c2dist == -1)
			{
				result = c1.getDisplayableName().compareTo(c2.getDisplayableName());
			}
			else if (Float.compare(c1dist, c2dist) < 0)
			{
				result = -1;
			}
			else
			{
				result = Float.compare(c1dist, c2dist);
			}
		}
		
		return result;
	}
}
