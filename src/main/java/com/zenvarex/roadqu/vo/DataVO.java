/*
 * Holds one int id and one name string with plain accessors; it is Serializable, so an instance
 * can travel through Java serialization whole.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * An id and a name, such as one blog type or one ask category.
 */
public class DataVO implements Serializable {
    private int id;

    private String name;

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
}
