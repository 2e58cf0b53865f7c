/*
 * Serializable bean for one video's address, icon, format, type, description and an internal flag,
 * each read and written through plain accessors with no checks; every field starts as null or
 * false.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

public class Video implements Serializable {
    private String url_video;

    private String icon_video;

    private String format_video;

    private String type_video;

    private String video_desc;
    
    /**
     * JavaBeans introspection sees this boolean as the property videoInternal, and the underscore
     * getters yield properties such as url_video.
     */
    private boolean isVideoInternal;
    
    public String getVideo_desc() {
        return video_desc;
    }

    public void setVideo_desc(String video_desc) {
        this.video_desc = video_desc;
    }
    
    public boolean isVideoInternal() {
        return isVideoInternal;
    }

    public void setVideoInternal(boolean isVideoInternal) {
        this.isVideoInternal = isVideoInternal;
    }
    
    public String getType_video() {
        return type_video;
    }

    public void setType_video(String type_video) {
        this.type_video = type_video;
    }

    public String getFormat_video() {
        return format_video;
    }

    public void setFormat_video(String format_video) {
        this.format_video = format_video;
    }

    public String getIcon_video() {
        return icon_video;
    }

    public void setIcon_video(String icon_video) {
        this.icon_video = icon_video;
    }

    public String getUrl_video() {
        return url_video;
    }

    public void setUrl_video(String url_video) {
        this.url_video = url_video;
    }
}
