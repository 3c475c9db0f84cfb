package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.AltiSettingsManager;

public class SendAltiSettingsHandler extends CommandHandler {

    public final String TAG = "SendAltiSettingsHandler";

    public SendAltiSettingsHandler() {
        command = BLEService.Command.SEND_ALTI_SETTINGS;
        sendData = BLECommand.Send_Alti_Settings;
    }

    @Override
    public void handleData(byte[] data, String input) {
        if (input.matches("53 41 4c 54 .* ")) {
            //w: 005: ff 04 53 41 4c 54 6f 6d 02 57 61 00 47 6f 00 1e 02 00 6d 00
            AltiSettingsManager.getInstance().parseData(data);
            finished = true;
        }
    }
}
