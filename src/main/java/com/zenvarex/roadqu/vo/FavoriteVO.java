/*
 * Two boolean flags, favorited and operatorSuc, with plain accessors; both start false, so a reply
 * that never sets them reads as not favorited and not successful.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * The reply to a favorite request.
 */
public class FavoriteVO implements Serializable {
    private boolean favorited;

    private boolean operatorSuc;

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isOperatorSuc() {
        return operatorSuc;
    }

    public void setOperatorSuc(boolean operatorSuc) {
        this.operatorSuc = operatorSuc;
    }
}
