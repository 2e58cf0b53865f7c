/*
 * A serializable holder for one audio item: four strings that start as null and are stored and
 * returned unchanged, with no parsing or checking. Because the class is Serializable, an instance
 * can travel with the blog that holds it when the blog is passed between screens.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One audio attachment of a blog.
 */
public class Audio implements Serializable {
    private String type_audio;

    private String format_audio;

    private String url_audio;

    private String audio_desc;

    public String getType_audio() {
        return type_audio;
    }

    public void setType_audio(String type_audio) {
        this.type_audio = type_audio;
    }

    public String getFormat_audio() {
        return format_audio;
    }

    public void setFormat_audio(String format_audio) {
        this.format_audio = format_audio;
    }

    public String getUrl_audio() {
        return url_audio;
    }

    public void setUrl_audio(String url_audio) {
        this.url_audio = url_audio;
    }

    public String getAudio_desc() {
        return audio_desc;
    }

    public void setAudio_desc(String audio_desc) {
        this.audio_desc = audio_desc;
    }
}
