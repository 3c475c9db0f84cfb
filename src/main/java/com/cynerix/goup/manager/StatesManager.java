package com.cynerix.goup.manager;

import com.cynerix.goup.model.States;

public class StatesManager {

    private static StatesManager instance;

    /**
     * Not synchronized, unlike the other singletons here.
     */
    public static StatesManager getInstance() {
        if (instance == null) {
            instance = new StatesManager();
        }
        return instance;
    }

    /**
     * Data must hold at least 6 bytes. Bytes 4 and 5 are read as unsigned values from 0 to 255,
     * and the result is also stored on the session and the GPS state on the workout.
     */
    public States parseData(byte[] data) {
        int gps = data[4] & 0xFF;
        int hrm = data[5] & 0xFF;
        final States states = new States(gps, hrm);
        Session.getInstance().states = states;
        // A run is saved with the GPS state the watch reported last.
        WorkoutManager.getInstance().setGpsState(gps);
        return states;
    }
}
