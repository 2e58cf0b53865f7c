/*
 * Five string fields with matching accessors and no defaults, so each reads null until its setter
 * runs. The accessor names keep the underscores as written, such as getType_pic and setUrl_pic, so
 * any code that finds these values by accessor or field name must use those exact names.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One picture attachment of a blog.
 */
public class Pictrue implements Serializable {
    private String type_pic;

    private String format_pic;

    private String icon_pic;

    private String url_pic;

    private String pic_desc;

    public String getType_pic() {
        return type_pic;
    }

    public void setType_pic(String type_pic) {
        this.type_pic = type_pic;
    }

    public String getFormat_pic() {
        return format_pic;
    }

    public void setFormat_pic(String format_pic) {
        this.format_pic = format_pic;
    }

    public String getIcon_pic() {
        return icon_pic;
    }

    public void setIcon_pic(String icon_pic) {
        this.icon_pic = icon_pic;
    }

    public String getUrl_pic() {
        return url_pic;
    }

    public void setUrl_pic(String url_pic) {
        this.url_pic = url_pic;
    }

    public String getPic_desc() {
        return pic_desc;
    }

    public void setPic_desc(String pic_desc) {
        this.pic_desc = pic_desc;
    }
}
