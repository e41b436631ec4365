/*
 * Sorts contacts by displayable name, ignoring case, and places phone users with no cached
 * address-book name after all others. Ties go to phone number, with contacts that have one coming
 * first, then to the JID or public token, ignoring case.
 */
package com.zalleria.ui;

import com.zalleria.dal.SimpleContactObj;

import java.util.Comparator;

public class ContactDisplayNameComparator implements Comparator<SimpleContactObj>
{
	@Override
	public int compare(SimpleContactObj c1, SimpleContactObj c2)
	{
		int result;
		// A phone user without a cached name counts as unnamed; two unnamed contacts still compare
		// by name among themselves.
		if (c1.isPhoneUser() && c1.getCachedAddressBookName() == null)
		{
			if (c2.isPhoneUser() && c2.getCachedAddressBookName() == null)
			{
				result = c1.getDisplayableName().compareToIgnoreCase(c2.getDisplayableName());
			}
			else
			{
				result = 1;
			}
		}
		else if (c2.isPhoneUser() && c2.getCachedAddressBookName() == null)
		{
			result = -1;
		}
		else
		{
			result = c1.getDisplayableName().compareToIgnoreCase(c2.getDisplayableName());
		}
		
		if (result == 0)
		{
			// A null phone number sorts after any present one; the JID comparison is used only
			// when both are null.
			if (c1.getPhoneNumber() != null)
			{
				if (c2.getPhoneNumber() != null)
				{
					result = c1.getPhoneNumber().compareTo(c2.getPhoneNumber());
				}
				else
				{
					result = -1;
				}
			}
			else if (c2.getPhoneNumber() != null)
			{
				result = 1;
			}
			else
			{
				result = c1.getJidOrPublicTokenIfNoJid().compareToIgnoreCase(c2.getJidOrPublicTokenIfNoJid());
			}
		}
		
		return result;
	}
}
