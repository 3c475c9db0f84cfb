package com.cynerix.goup.model;

/**
 * The user's stride lengths in cm.
 */
public class Calibration {
    public int walkStride;
    public int runStride;

    public Calibration(int walkStride, int runStride) {
        this.walkStride = walkStride;
        this.runStride = runStride;
    }
}
