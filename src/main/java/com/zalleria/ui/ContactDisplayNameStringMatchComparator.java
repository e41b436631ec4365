/*
 * Orders contacts for a search. With no match text, they sort by displayable name, ignoring case.
 * Otherwise each contact is scored by how matchText occurs in its lowercased address-book name,
 * vCard name or username. Word-start matches come first, then internal matches, then no match, and
 * within one type the matched names decide. matchText is searched for unchanged inside lowercased
 * names, so upper-case letters in it never match.
 */
package com.zalleria.ui;

import android.text.TextUtils;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.SimpleContactObj;

import java.util.Comparator;

public class ContactDisplayNameStringMatchComparator implements Comparator<SimpleContactObj>
{
	private String matchText;
	/**
	 * A higher value means a better match; compare subtracts c1's type from c2's, so higher types
	 * sort first.
	 */
	public static final int MATCH_TYPE_NO_MATCH = 0;
	public static final int MATCH_TYPE_INTERNAL_MATCH = 1;
	public static final int MATCH_TYPE_WORD_START_MATCH = 2;

	public void setMatchText(String matchText)
	{
		this.matchText = matchText;
	}

	@Override
	public int compare(SimpleContactObj c1, SimpleContactObj c2)
	{
		int result;
		if (TextUtils.isEmpty(matchText))
		{
			result = c1.getDisplayableName().compareToIgnoreCase(c2.getDisplayableName());
		}
		else
		{
			MatchNameAndIndex c1MatchNameAndIndex = getMatchNameAndIndexForContact(c1);
			MatchNameAndIndex c2MatchNameAndIndex = getMatchNameAndIndexForContact(c2);

			// E.g. c1 internal (1) and c2 word start (2) give 2 - 1 = 1, so c1 sorts after c2.
			result = c2MatchNameAndIndex.matchType - c1MatchNameAndIndex.matchType;

			if (result == 0)
			{
				// Both names are lowercased, so this is case-insensitive in effect; two
				// non-matching contacts both have "" and compare equal.
				result = c1MatchNameAndIndex.matchName.compareTo(c2MatchNameAndIndex.matchName);
			}

		}

		return result;
	}

	/**
	 * Checks three fields in priority order: address-book name or subject, vCard full name,
	 * username. The first field containing the text decides, unless a later field holds a
	 * word-start match, which upgrades the result.
	 */
	private MatchNameAndIndex getMatchNameAndIndexForContact(SimpleContactObj contact)
	{
		String contactAddressBookNameOrSubject;
		int contactAddressBookNameOrSubjectMatchIndex;
		if (contact.getCachedAddressBookName() != null)
		{
			// channel named "General": prefix with the team name
			if (contact.getType() == ContactObj.TYPE_PUBLIC_CHANNEL && "General".equals(contact.getCachedAddressBookName()))
				contactAddressBookNameOrSubject = (((ContactObj) contact).getTeamNameForChannel() + " " + contact.getCachedAddressBookName()).toLowerCase();
			else
				contactAddressBookNameOrSubject = contact.getCachedAddressBookName().toLowerCase();
			// indexOf sees only the first occurrence: "ann" in "banner annex" is found at 1 after
			// 'b', so it counts as internal even though "annex" starts a word.
			contactAddressBookNameOrSubjectMatchIndex = contactAddressBookNameOrSubject.indexOf(matchText);
		}
		else
		{
			contactAddressBookNameOrSubject = "";
			contactAddressBookNameOrSubjectMatchIndex = -1;
		}

		String contactVCardName;
		int contactVCardNameMatchIndex;
		if (contact.getVCardFullName() != null)
		{
			contactVCardName = contact.getVCardFullName().toLowerCase();
			contactVCardNameMatchIndex = contactVCardName.indexOf(matchText);
		}
		else
		{
			contactVCardName = "";
			contactVCardNameMatchIndex = -1;
		}
		
		String contactNickname;
		int contactNicknameMatchIndex;
		if (contact.getUsername() != null)
		{
			contactNickname = contact.getUsername().toLowerCase();
			contactNicknameMatchIndex = contactNickname.indexOf(matchText);
		}
		else
		{
			contactNickname = "";
			contactNicknameMatchIndex = -1;
		}
		
		MatchNameAndIndex matchNameAndIndex = new MatchNameAndIndex();
		if (contactAddressBookNameOrSubjectMatchIndex != -1)
		{
			// A word start means index 0 or a preceding space; other separators do not count.
			if (contactAddressBookNameOrSubjectMatchIndex == 0 || contactAddressBookNameOrSubject.charAt(contactAddressBookNameOrSubjectMatchIndex - 1) == ' ')
			{
				matchNameAndIndex.matchName = contactAddressBookNameOrSubject;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else if (contactVCardNameMatchIndex != -1 && (contactVCardNameMatchIndex == 0 || contactVCardName.charAt(contactVCardNameMatchIndex - 1) == ' '))
			{
				matchNameAndIndex.matchName = contactVCardName;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else if (contactNicknameMatchIndex != -1 && (contactNicknameMatchIndex == 0 || contactNickname.charAt(contactNicknameMatchIndex - 1) == ' '))
			{
				matchNameAndIndex.matchName = contactNickname;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else
			{
				// No field matches at a word start, so the result is internal and the address-book
				// name is reported even if other fields also match inside.
				matchNameAndIndex.matchName = contactAddressBookNameOrSubject;
				matchNameAndIndex.matchType = MATCH_TYPE_INTERNAL_MATCH;
			}
		}
		else if (contactVCardNameMatchIndex != -1)
		{
			if (contactVCardNameMatchIndex == 0 || contactVCardName.charAt(contactVCardNameMatchIndex - 1) == ' ')
			{
				matchNameAndIndex.matchName = contactVCardName;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else if (contactNicknameMatchIndex != -1 && (contactNicknameMatchIndex == 0 || contactNickname.charAt(contactNicknameMatchIndex - 1) == ' '))
			{
				matchNameAndIndex.matchName = contactNickname;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else
			{
				matchNameAndIndex.matchName = contactVCardName;
				matchNameAndIndex.matchType = MATCH_TYPE_INTERNAL_MATCH;
			}
		}
		else if (contactNicknameMatchIndex != -1)
		{
			if (contactNicknameMatchIndex == 0 || contactNickname.charAt(contactNicknameMatchIndex - 1) == ' ')
			{
				matchNameAndIndex.matchName = contactNickname;
				matchNameAndIndex.matchType = MATCH_TYPE_WORD_START_MATCH;
			}
			else
			{
				matchNameAndIndex.matchName = contactNickname;
				matchNameAndIndex.matchType = MATCH_TYPE_INTERNAL_MATCH;
			}
		}
		else
		{
			// No field contains the text; the empty name makes all non-matching contacts tie.
			matchNameAndIndex.matchName = "";
			matchNameAndIndex.matchType = MATCH_TYPE_NO_MATCH;
		}
		
		return matchNameAndIndex;
	}
	
	/**
	 * Result of scoring one contact: the lowercased field that matched and its match type.
	 */
	private class MatchNameAndIndex
	{
		public String matchName = null;
		public int matchType = MATCH_TYPE_NO_MATCH;
	}
}
