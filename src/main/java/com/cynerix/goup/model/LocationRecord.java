/*
 * Pairs a platform Location with the time it was taken. The coordinate constructor builds a
 * Location with an empty provider and stamps it with the current time. The other constructor
 * stores the location and date it is given.
 */
package com.cynerix.goup.model;

import android.location.Location;

import java.util.Date;

/**
 * A position with the time it was taken.
 */
public class LocationRecord {
    public Location location;
    public Date date;

    public LocationRecord(double latitude, double longitude) {
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        date = new Date();
    }

    public LocationRecord(Location location, Date date) {
        this.location = location;
        this.date = date;
    }

    /**
     * Reads from the wrapped location, so both getters need a non-null location, which only the
     * second constructor could leave out.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
