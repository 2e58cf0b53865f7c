/*
 * Plain holder for one message row: ids, avatar, nick name and text as strings, count as an int
 * and dateline as a long, each with an unchecked getter and setter. The strings are null and the
 * numbers 0 until set. Because count carries the list total on each item, any element of one list
 * gives the same total.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One private message; count is the total of the list it came in.
 */
public class MessageVO implements Serializable {
    private int count;

    private String mid;

    private String uid;

    private String avatar;

    private String nickName;

    private String message;

    /**
     * A long rather than an int, so values beyond the int range are kept without overflow.
     */
    private long dateline;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }
}
