package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.AltiSettingsManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SendAltiSettingsHandler extends CommandHandler {

    public final String TAG = "SendAltiSettingsHandler";

    public SendAltiSettingsHandler() {
        command = BLEService.Command.SEND_ALTI_SETTINGS;
        // "SALT", then the Session's sea level (2 bytes) and altitude (4 bytes), little-endian in
        // tenths, the layout AltiSettingsManager.parseData reads from the reply.
        Settings settings = Session.getInstance().settings;
        sendData = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put(BLECommand.Send_Alti_Settings)
                .putShort((short) Math.round(settings.seaLevel * 10)).putInt((int) Math.round(settings.altitude * 10)).array();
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
