/*
 * Bundles several series for one record: speeds, two heart-rate lists, altitudes and locations,
 * plus an integer step that defaults to 5. The no-argument constructor creates empty lists for
 * every series except locations, which stays null. The five-argument constructor leaves altitudes
 * null. The constructors store the lists passed to them by reference, not as copies, and all
 * fields are public.
 */
package com.cynerix.goup.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SpeedHeartRateInfo {
    public List<Double> speeds;
    public List<Integer> heartRates;
    public List<Integer> heartRates1;
    public List<Double> altitudes;
    public int step;
    public List<Location> locations;

    public SpeedHeartRateInfo() {
        speeds = new ArrayList<>();
        heartRates = new ArrayList<>();
        heartRates1 = new ArrayList<>();
        altitudes = new ArrayList<>();
        this.step = 5;
    }

    public SpeedHeartRateInfo(int step, List<Double> speeds, List<Integer> heartRates, List<Integer> heartRates1, List<Location> locations) {
        this.speeds = speeds;
        this.heartRates = heartRates;
        this.heartRates1 = heartRates1;
        this.step = step;
        this.locations = locations;
    }

    public SpeedHeartRateInfo(int step, List<Double> speeds, List<Integer> heartRates, List<Integer> heartRates1, List<Location> locations, List<Double> altitudes) {
        this.speeds = speeds;
        this.heartRates = heartRates;
        this.heartRates1 = heartRates1;
        this.step = step;
        this.locations = locations;
        this.altitudes = altitudes;
    }
}
