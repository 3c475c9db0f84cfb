/*
 * Waits for the device's states reply, identified by its leading four bytes, then passes data to
 * StatesManager.parseData and finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.StatesManager;

public class StatesHandler extends CommandHandler {

    private String TAG = "StatesHandler";
    public StatesHandler() {
    }

    @Override
    public void handleData(byte[] data, String input) {

        if (input.matches("47 53 54 45 .*")) {
            //1. ff 00 47 53 54 45 00 81 3c ee
            StatesManager.getInstance().parseData(data);
            finished = true;
        }
    }
}
