/*
 * Holds one sight as a flat bean: ids and counters as ints, position and distance as doubles, and
 * text as strings, each with a getter and setter that store the value unchecked. Only impress
 * starts as ""; every other string is null and every number 0 until a setter runs. count is the
 * total of the whole list repeated on each element, so reading it from any element of one list,
 * such as the first, gives the same number.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * One scenic spot; count is the total of the list it came in.
 */
public class SightVO implements Serializable {
    private int count;

    /**
     * id and lid are independent ints; setting one never changes the other.
     */
    private int id;

    private int lid;

    private String name;

    private String avatar;

    private String type;

    private String description;

    private String sightaddr;

    /**
     * The only string with a default, so getImpress returns "" rather than null for a sight whose
     * impress was never set, while setImpress(null) still stores null.
     */
    private String impress = "";

    /**
     * A double that is 0.0 until set, so an unset distance reads as zero.
     */
    private double geodist;

    private String owner;

    private String provincename;

    private String cityname;

    /**
     * lat and lng both start at 0.0, so an unset sight reads as the point 0,0; a check for a
     * missing position cannot tell that from a real value of 0,0.
     */
    private double lat;

    private double lng;

    /**
     * blog and blogcount are separate ints with separate accessors; setting one leaves the other
     * as it was.
     */
    private int blog;

    private int picture;

    /**
     * The counters gonecount, wantcount and visitcount are stored as given, with no check that
     * they are non-negative.
     */
    private int gonecount;

    private int wantcount;

    private int visitcount;

    private int blogcount;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSightaddr() {
        return sightaddr;
    }

    public void setSightaddr(String sightaddr) {
        this.sightaddr = sightaddr;
    }

    public String getImpress() {
        return impress;
    }

    public void setImpress(String impress) {
        this.impress = impress;
    }

    public double getGeodist() {
        return geodist;
    }

    public void setGeodist(double geodist) {
        this.geodist = geodist;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getProvincename() {
        return provincename;
    }

    public void setProvincename(String provincename) {
        this.provincename = provincename;
    }

    public String getCityname() {
        return cityname;
    }

    public void setCityname(String cityname) {
        this.cityname = cityname;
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

    public int getGonecount() {
        return gonecount;
    }

    public void setGonecount(int gonecount) {
        this.gonecount = gonecount;
    }

    public int getWantcount() {
        return wantcount;
    }

    public void setWantcount(int wantcount) {
        this.wantcount = wantcount;
    }

    public int getVisitcount() {
        return visitcount;
    }

    public void setVisitcount(int visitcount) {
        this.visitcount = visitcount;
    }

    public int getBlogcount() {
        return blogcount;
    }

    public void setBlogcount(int blogcount) {
        this.blogcount = blogcount;
    }
}
