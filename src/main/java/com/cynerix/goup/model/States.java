/*
 * Holds a fixed pair of int values, gps and hrm, set once and only read afterwards.
 */
package com.cynerix.goup.model;

public class States {

    private int gps;
    private int hrm;

    public States(int gps, int hrm) {
        this.gps = gps;
        this.hrm = hrm;
    }

    public int getGps() {
        return gps;
    }

    public int getHrm() {
        return hrm;
    }
}
