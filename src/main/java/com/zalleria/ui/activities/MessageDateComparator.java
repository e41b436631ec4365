/*
 * Orders chat rows by ascending timestamp using the sign of their difference; equal timestamps
 * compare as 0.
 */
package com.zalleria.ui.activities;

import com.zalleria.dal.ChatHistoryRow;

import java.util.Comparator;

/**
 * This class compares two ChatHistoryRows based on timestamp.
 */
public class MessageDateComparator implements Comparator<ChatHistoryRow> {
    @Override
    public int compare(ChatHistoryRow a, ChatHistoryRow b) {
        long aDate = a.timestamp;
        long bDate = b.timestamp;
        // Example: a = 100, b = 250 gives -150, so a sorts first.
        if (aDate - bDate < 0) {
            return -1;
        } else if ((aDate - bDate) > 0) {
            return 1;
        } else {
            return 0;
        }
    }

}
