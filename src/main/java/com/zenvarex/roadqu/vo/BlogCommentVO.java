/*
 * A serializable holder for one comment, filled through setters and read through getters, with no
 * logic of its own. Numbers that are never set stay 0 and strings stay null, so an unset id reads
 * the same as 0.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One comment on a blog.
 */
public class BlogCommentVO implements Serializable {
    private int cid;

    private int bid;

    private int uid;

    private String avatar;

    private String nickname;

    private String comment;

    private String srctype;

    /**
     * Kept as a long, so a millisecond timestamp fits without overflow.
     */
    private long dateline;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Stored exactly as given; nothing here escapes markup or converts emoticon tokens.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSrctype() {
        return srctype;
    }

    public void setSrctype(String srctype) {
        this.srctype = srctype;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }
}
