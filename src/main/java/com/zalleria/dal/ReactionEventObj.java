package com.zalleria.dal;

/**
 * One reaction to a message, as stored in the reactionevent table. id stays -1 until ReactionEvent
 * stores or loads the row, and stays -1 when a removal left no counted row
 * (ReactionEvent.REACTION_NO_CHANGE).
 */
public class ReactionEventObj {
    private long id = -1;
    String reaction;   // the emoji or, for magic word polls, the option number
    String fromID;     // bare JID in one-to-one chats, public token in groups
    String messageID;  // xmppid of the message reacted to
    String reacteeID;  // sender of the message reacted to
    /**
     * 1 adds the reaction and -1 removes it. A loaded row holds the running sum instead.
     */
    int status;

    public ReactionEventObj() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getReacteeID() {
        return reacteeID;
    }

    public void setReacteeID(String reacteeID) {
        this.reacteeID = reacteeID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
