/*
 * Five separate int counters with plain accessors, each 0 until set, so a fresh instance reads as
 * nothing unread. Values are stored as given with no range check, and no total is kept here; a
 * figure such as 2 mentions plus 3 comments making 5 exists only if a caller adds them.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * The unread counters of the signed-in user.
 */
public class UnreadVo implements Serializable {
    private int mentions;

    private int comments;

    private int messages;

    private int newfuns;

    private int blogs;

    public int getMentions() {
        return mentions;
    }

    public void setMentions(int mentions) {
        this.mentions = mentions;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    public int getNewfuns() {
        return newfuns;
    }

    public void setNewfuns(int newfuns) {
        this.newfuns = newfuns;
    }

    public int getBlogs() {
        return blogs;
    }

    public void setBlogs(int blogs) {
        this.blogs = blogs;
    }
}
