package com.cynerix.goup.model;

/**
 * Heart-rate zones as min/max pairs, one of which is the current zone.
 */
public class HeartRateSettings {
    public int[] zoneMins = {120, 140, 160};
    public int[] zoneMaxs = {140, 160, 180};
    public int selectedZoneIndex;

    public int getCurrentMin() {
        return zoneMins[selectedZoneIndex];
    }

    public int getCurrentMax() {
        return zoneMaxs[selectedZoneIndex];
    }
}
