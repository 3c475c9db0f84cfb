/*
 * Drives a multi-packet settings write. Each acknowledgement tagged 00 to 04 ff either asks
 * DeviceManager to send the next settings packet or ends the command, based on the packet total
 * from Session's deviceInfo, which defaults to 3.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class SetSettingsHandler extends CommandHandler {

    public static final String TAG = "SetSettingsHandler";

    public SetSettingsHandler() {
        command = BLEService.Command.SET_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String input) {
        int noOfPackets = 3;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (deviceInfo != null) {
            noOfPackets = deviceInfo.getNoOfSettingsPackets();
        }

        // Packet 00 always leads to packet 1 being sent; a single-packet device also gets
        // sendSW2VibrationControl first.
        if (input.matches(".*00 ff ")) {
            if (noOfPackets == 1) {
                DeviceManager.getInstance().sendSW2VibrationControl();
            }
            DeviceManager.getInstance().setSettings(1);

        } else if (input.matches(".*01 ff ")) {
            // This step checks hasThreeSettingsPackets rather than the count, so any device
            // without that flag, or with no deviceInfo, finishes after packet 01.
            if(deviceInfo != null && deviceInfo.hasThreeSettingsPackets()){
                DeviceManager.getInstance().setSettings(2);
            }else{
                finished = true;
            }

        } else if (input.matches(".*02 ff ")) {
            // With 5 packets, 02 sends packet 3, 03 sends packet 4, and 04 finishes the command.
            if (noOfPackets <= 3) {
                finished = true;
            } else {
                DeviceManager.getInstance().setSettings(3);
            }

        } else if (input.matches(".*03 ff ")) {
            if (noOfPackets == 4) {
                finished = true;
            } else {
                DeviceManager.getInstance().setSettings(4);
            }

        } else if (input.matches(".*04 ff ")) {
            finished = true;
        }
    }
}
