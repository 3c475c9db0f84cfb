package com.cynerix.goup.ble.commandhandler;

/**
 * Only waits for the "WUPS" ASCII frame; its content is ignored.
 */
public class WakeUpSyncHandler extends CommandHandler {

    public WakeUpSyncHandler() {

    }

    @Override
    public void handleData(byte[] data, String input) {
        //SW: ff 00 57 55 50 53 00 0f e8 a1 7e 7d 00 41 41 54 00 04 41 45
        if (input.matches("57 55 50 53 .*")) {
            finished = true;
        }
    }
}
