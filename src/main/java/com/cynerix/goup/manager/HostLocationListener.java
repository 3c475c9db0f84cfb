package com.cynerix.goup.manager;

/**
 * Told when HostLocationManager has a new position of the phone.
 */
public interface HostLocationListener {
    void onLocationUpdated();
}
