/*
 * Same shape as the province holder: id, name, a list-level count repeated on every row, and
 * number for this theme alone. Accessors store values unchecked, and unset fields read 0 or null.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One sight theme; count is the list total, number the sights in it.
 */
public class ThemeCiceroniVo implements Serializable {
    private int id;

    private String name;

    private int count;

    private int number;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
