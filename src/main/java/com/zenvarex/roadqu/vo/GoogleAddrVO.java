/*
 * Five address strings with plain getters and setters that check nothing. Only the field
 * initializers keep them non-null. A setter given null stores null and undoes the "" start, so
 * code that relies on every part being non-null must not pass null in.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;

/**
 * The parts of a reverse-geocoded address. They start as "" so that they can be
 * URL-encoded unchecked.
 */
public class GoogleAddrVO implements Serializable {
    private String address = "";

    private String city = "";

    private String subCity = "";

    private String route = "";

    private String streeNumber = "";

    public String getAddress() {
        return address;
    }

    /**
     * Stores the value as given; setAddress(null) makes getAddress return null from then on.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSubCity() {
        return subCity;
    }

    public void setSubCity(String subCity) {
        this.subCity = subCity;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getStreeNumber() {
        return streeNumber;
    }

    public void setStreeNumber(String streeNumber) {
        this.streeNumber = streeNumber;
    }
}
