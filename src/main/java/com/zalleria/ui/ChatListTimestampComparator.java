/*
 * Orders contacts newest last message first; equal timestamps fall back to ascending getId(), so
 * contacts with distinct ids never compare equal.
 */
package com.zalleria.ui;

import com.zalleria.dal.ContactObj;

import java.util.Comparator;

public class ChatListTimestampComparator implements Comparator<ContactObj>
{
	@Override
	public int compare(ContactObj c1, ContactObj c2)
	{
		long result = c2.last_message_timestamp - c1.last_message_timestamp;
		return (result == 0) ? c1.getId() - c2.getId() : ((result > 0) ? 1 : -1);
	}
}
