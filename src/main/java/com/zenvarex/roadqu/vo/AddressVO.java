/*
 * A serializable holder for a place's fields, with plain getters and setters that check nothing,
 * so any value, null included, is stored as given. Being Serializable, it can be passed between
 * screens as an Intent extra. Fields never set keep Java defaults, 0 and null, except lat, lng,
 * city and subcity, which start with the values the class comment gives.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * A place: a point of interest from the server, or the user's own position. lat and lng start
 * at -1, which the screens read as "no location yet"; city and subcity start as "" because they
 * are posted unchecked.
 */
public class AddressVO implements Serializable {
    /**
     * id, lid, count, blog and picture are read back unchanged; 0 also stands for a value that was
     * never set.
     */
    private int id;

    private int lid;

    private String name;

    /**
     * A real coordinate of -1 reads the same as the unset default.
     */
    private double lat = -1;

    private double lng = -1;

    private double geodist;

    private int count;

    private String nowAddress;

    private String avatar;

    private String desc;

    private String ownerNickName;

    private int blog;

    private int picture;

    /**
     * setCity(null) replaces the empty default with null; the setter does not prevent this.
     */
    private String city = "";

    /**
     * The same holds for subcity.
     */
    private String subcity = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getGeodist() {
        return geodist;
    }

    public void setGeodist(double geodist) {
        this.geodist = geodist;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNowAddress() {
        return nowAddress;
    }

    public void setNowAddress(String nowAddress) {
        this.nowAddress = nowAddress;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOwnerNickName() {
        return ownerNickName;
    }

    public void setOwnerNickName(String ownerNickName) {
        this.ownerNickName = ownerNickName;
    }

    public int getBlog() {
        return blog;
    }

    public void setBlog(int blog) {
        this.blog = blog;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSubcity() {
        return subcity;
    }

    public void setSubcity(String subcity) {
        this.subcity = subcity;
    }
}
