/*
 * Collects the device's settings reply, which arrives as numbered packets, and hands the joined
 * bytes to SettingsManager. Packet 00 starts a fresh inherited tempData list, and later packets
 * are appended only if tempData already exists. The packet count from DeviceManager's deviceInfo
 * decides which packet triggers processFinish. A single-packet device is parsed straight away with
 * parseOnePacketData instead.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetAllSettingsHandler extends CommandHandler {
    public final String TAG = "GetAllSettingsHandler";
    /**
     * The count falls back to 3 while no deviceInfo is known; once it is set from deviceInfo, it
     * keeps its last value across calls.
     */
    private int noOfPackets = 3;

    public GetAllSettingsHandler() {
        command = BLEService.Command.GET_ALL_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    /**
     * Unboxes the collected Byte list into a byte[] for parseAllSettingsData and ends the command;
     * it is called after the last expected packet has been appended.
     */
    private void processFinish(){
        Byte[] cpy = new Byte[tempData.size()];
        cpy = tempData.toArray(cpy);
        byte[] buffer = ArrayUtils.toPrimitive(cpy);
        SettingsManager.getInstance().parseAllSettingsData(buffer);
        finished = true;
    }

    @Override
    public void handleData(byte[] data, String input) {
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        DLog.e(TAG, "parse all Settings data 11111111");
        if (deviceInfo != null) {
            noOfPackets = deviceInfo.getNoOfSettingsPackets();
        }

        if (input.matches(".*00 ee ee ")) {

            tempData = new ArrayList<>();
            tempData = AndUtils.appendBytes(tempData, data);

            Byte[] cpy = new Byte[tempData.size()];
            cpy = tempData.toArray(cpy);
            byte[] buffer = ArrayUtils.toPrimitive(cpy);
            if (noOfPackets == 1) {
                SettingsManager.getInstance().parseOnePacketData(buffer);
                finished = true;
            }
        } else {
            // Packets 01 to 04 are ignored while tempData is still null, which means no 00 packet
            // has arrived.
            if (tempData != null) {
                DLog.e(TAG, "parse all Settings data 3333333");
                if (input.matches(".*01 ee ee ")) {
                    DLog.e(TAG, "packet 01");
                    // Devices that report three settings packets wait for 02; any other device,
                    // including the case where deviceInfo is null, finishes here after two
                    // packets.
                    if(deviceInfo != null && deviceInfo.hasThreeSettingsPackets()){
                        tempData = AndUtils.appendBytes(tempData, data);
                        DLog.e(TAG, "has three setting packets :" + deviceInfo.hasThreeSettingsPackets());
                    }else{
                        for (int i = 0; i < data.length; i++) {
                            tempData.add(data[i]);
                        }

                        DLog.e(TAG, "processFinish AAAAA");
                        processFinish();
                        return;
                    }

                } else if (input.matches(".*02 ee ee ")) {
                    DLog.e(TAG, "02 packet");
                    for (int i = 0; i < data.length; i++) {
                        tempData.add(data[i]);
                    }
                    // With 3 packets, 02 is the last one; larger counts wait for 03 or 04, and 04
                    // always finishes.
                    if (noOfPackets <= 3) {
                        processFinish();
                    }
                    return;

                } else if (input.matches(".*03 ee ee ")) {
                    DLog.e(TAG, "03 packet");
                    for (int i = 0; i < data.length; i++) {
                        tempData.add(data[i]);
                    }
                    if (noOfPackets <= 4) {
                        processFinish();
                    }
                    DLog.e(TAG, "process finish 222222");
                    return;
                } else if (input.matches(".*04 ee ee ")) {
                    DLog.e(TAG, "04 packet");
                    for (int i = 0; i < data.length; i++) {
                        tempData.add(data[i]);
                    }
                    processFinish();
                    DLog.e(TAG, "process finish 222222");
                    return;
                }
            }
        }

    }
}
