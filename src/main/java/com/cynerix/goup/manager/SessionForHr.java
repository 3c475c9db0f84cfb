/*
 * Holds one shared session for the heart-rate band and sets up its managers.
 */
package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.model.SettingsForHrBand;

public class SessionForHr {
    public SettingsForHrBand settings;
    private static SessionForHr instance;
    private Context context;
    public static synchronized SessionForHr getInstance() {
        if (instance == null) {
            instance = new SessionForHr();
        }
        return instance;
    }

    public void setUp(Context context) {
        // Setup runs until a context is stored; after that, later calls change nothing.
        if (this.context == null) {
            this.context = context;
            DeviceManagerByHrm.getInstance().setUp(context);
            SettingsManagerForHrBand.getInstance().setUp(context);
        }
    }
}
