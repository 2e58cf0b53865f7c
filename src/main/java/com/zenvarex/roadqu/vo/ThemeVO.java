/*
 * Keyed by tid rather than id, with name, desc and the list-level count. The accessors check
 * nothing, so tid and count read 0 and the strings null until a setter runs.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One theme (tag); count is the list total.
 */
public class ThemeVO implements Serializable {
    private int tid;

    private String name;

    private int count;

    private String desc;

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
