/*
 * Requests the device's altitude settings. When a reply with the matching four-byte prefix
 * arrives, all of data goes to AltiSettingsManager.parseAltiData and the command finishes; any
 * other input is ignored.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.AltiSettingsManager;

public class GetAltiSettingsHandler extends CommandHandler {

    public final String TAG = "GetAltiSettingsHandler";

    public GetAltiSettingsHandler() {
        command = BLEService.Command.GET_ALTI_SETTINGS;
        sendData = BLECommand.Get_Alti_Settings;
    }

    @Override
    public void handleData(byte[] data, String input) {
        if (input.matches("47 41 4c 54 .* ")) {
            //0: 000: ff 00 47 41 4c 54 6f 6d 02 57 61 00 47 6f 00 1e 02 00 6d 00
            AltiSettingsManager.getInstance().parseAltiData(data);
            finished = true;
        }
    }
}
