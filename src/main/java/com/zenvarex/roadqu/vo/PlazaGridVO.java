/*
 * Three values for one tile, an int imageId and the strings name and tag, with plain accessors;
 * imageId reads 0 and the strings null until set.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One tile of the discover grid.
 */
public class PlazaGridVO implements Serializable {
    private int imageId;

    private String name;

    private String tag;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
