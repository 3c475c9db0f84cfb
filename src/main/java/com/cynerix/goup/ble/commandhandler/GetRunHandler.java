/*
 * Reads stored run data. Three header packets tagged 00, 01 and 02 fb are joined into one 60-byte
 * buffer, which RunManager.parseData turns into an ID, and each later fb packet is parsed as
 * detail against that ID. A packet of twenty ff bytes ends the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetRunHandler extends CommandHandler {

    public static final String TAG = "GetRunHandler";

    public GetRunHandler() {
        command = BLEService.Command.GET_ALL_DAY;
        sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String input) {
        DLog.e(TAG, "GetRunHandler");

        if (input.matches(".*00 fb ")) {
            //ff 00 65 fb 00 02 01 37 09 06 13 02 18 09 35 00 00 .....
            tempData = new ArrayList<>();
            // Exactly the first 20 bytes are copied, so data must hold at least 20 or the loop
            // throws; packet 00 must come first because it creates tempData.
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }

        } else if (input.matches(".*01 fb ")) {
            //ff 01 65 fb 00 00 00 00 00 00 00 00 00 00 00 03 02 0...
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }

        } else if (input.matches(".*02 fb ")) {
            //ff 02 65 fb 2d 00 0e 00 04 00 04 00 70 00 00 00 00 00 ...
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
            Byte[] cpy = new Byte[tempData.size()];
            cpy = tempData.toArray(cpy);
            byte[] buffer = ArrayUtils.toPrimitive(cpy);
            tempID = RunManager.getInstance().parseData(buffer);
            DLog.e(TAG, "parseData");

        } else if (input.matches(".* fb ")) {
            RunManager.getInstance().parseDetailData104(data, tempID);
            DLog.e(TAG, "parseDetailData104");

        } else if (input.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            DLog.e(TAG, "GetRunHandler fffffffffffffffffffffff");
            finished = true;
        }
    }
}
