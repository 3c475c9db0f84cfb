/*
 * Pairs an integer battery value with the Date it was recorded, as public mutable fields.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class BatteryRecord {
    public int batteryValue;
    public Date dateTime;

    public BatteryRecord(Date dateTime, int batteryValue) {
        this.batteryValue = batteryValue;
        this.dateTime = dateTime;
    }
}
