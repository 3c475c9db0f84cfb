package com.cynerix.goup.model;

import android.location.Location;

import java.util.Date;

/**
 * One sample of a run's track: its time, speed, the watch's heart rate, the band's heart rate and
 * the position.
 */
public class GpsTrackPoint {
    public Date date;
    public float speed;
    public int heartRate;
    public int heartRate1;
    public Location location;

    public GpsTrackPoint(Date date, float speed, int heartRate, int heartRate1, Location location) {
        this.date = date;
        this.speed = speed;
        this.heartRate = heartRate;
        this.heartRate1 = heartRate1;
        this.location = location;
    }
}
