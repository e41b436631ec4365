/*
 * Pairs a team jid with a mutable list of its channels. The list starts empty, so callers can add
 * to it without a null check.
 */
package com.zalleria.dal;

import java.util.ArrayList;
import java.util.List;

public class TeamObj {
    public static final String TAG = "TeamObj";

    public String teamJID;
    public List<ChannelObj> channelsList = new ArrayList<>();


    @Override
    public String toString() {
        return "TeamObj {" +
                "teamJID='" + teamJID + '\'' +
                '}';
    }
}
