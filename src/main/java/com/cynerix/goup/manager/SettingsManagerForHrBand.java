/*
 * Lazily created singleton that keeps a context and hands out its SettingsForHrBand; getInstance
 * is synchronized so all threads share one instance.
 */
package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.model.SettingsForHrBand;

public class SettingsManagerForHrBand {
    private static SettingsManagerForHrBand instance;
    private Context context;
    public static synchronized SettingsManagerForHrBand getInstance() {
        if (instance == null) {
            instance = new SettingsManagerForHrBand();
        }
        return instance;
    }
    private SettingsForHrBand settings;
    /**
     * Unlike SessionForHr, each call replaces the stored context.
     */
    public void setUp(Context context) {
        this.context = context;
    }
    public SettingsForHrBand getSettings() {
        return settings;
    }
}
