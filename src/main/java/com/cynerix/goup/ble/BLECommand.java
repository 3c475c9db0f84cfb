package com.cynerix.goup.ble;

import java.nio.charset.StandardCharsets;

/**
 * What the app writes on the watch's comm write characteristic to start each command. A request is
 * four ASCII letters, and the watch answers with the frames its command handler reads.
 */
public class BLECommand {
    public static final byte[] Get_Setting_Write = ascii("GSET");
    public static final byte[] Get_Alti_Settings = ascii("GALT");
    public static final byte[] Send_Alti_Settings = ascii("SALT");
    public static final byte[] Get_All_Daily_Data_Write = ascii("GRUN");
    public static final byte[] Get_States = ascii("GSTE");

    private static byte[] ascii(String tag) {
        return tag.getBytes(StandardCharsets.US_ASCII);
    }
}
