/*
 * Tracks the settings reply without keeping its bytes. Each packet tagged 00 to 04 ee ee is
 * counted off against the packet total from Session's deviceInfo, which defaults to 3, and the
 * command finishes at the last one.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class GetSettingsHandler extends CommandHandler {

    public static final String TAG = "GetSettingsHandler";

    public GetSettingsHandler() {
        command = BLEService.Command.GET_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String input) {
        int noOfPackets = 3;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (deviceInfo != null) {
            noOfPackets = deviceInfo.getNoOfSettingsPackets();
        }

        // Packet n finishes the command when the total is at most n + 1, so with 3 packets the
        // command ends on 02, and packet 00 ends it only for a single-packet device.
        if (input.matches(".*00 ee ee ")) {
            if (noOfPackets == 1) {
                finished = true;
            }

        } else if (input.matches(".*01 ee ee ")) {
            if (noOfPackets <= 2) {
                finished = true;
            }

        } else if (input.matches(".*02 ee ee ")) {
            if (noOfPackets <= 3) {
                finished = true;
            }

        } else if (input.matches(".*03 ee ee ")) {
            if (noOfPackets <= 4) {
                finished = true;
            }

        } else if (input.matches(".*04 ee ee ")) {
            if (noOfPackets <= 5) {
                finished = true;
            }
        }
    }
}
