package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;

import java.util.ArrayList;

/**
 * Reads the watch's frames for one command. handleData gets each frame as received and as the hex
 * text of AndUtils.stringFromBytes, and sets finished once the command's last frame is in.
 */
public abstract class CommandHandler {
    /** The command this handler answers; null for frames the watch sends on its own. */
    public BLEService.Command command;
    /** What is written to the watch to start the command. */
    public byte[] sendData;
    public boolean finished = false;
    /** Packets joined until the last one of a multi-packet reply. */
    protected ArrayList<Byte> tempData;
    /** The id of the run whose detail packets follow. */
    protected int tempID;

    public abstract void handleData(byte[] data, String input);
}
