package com.cynerix.goup.ble;

import android.os.Handler;
import android.os.Looper;

import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.GPSRealTimeHandler;
import com.cynerix.goup.ble.commandhandler.GetAllSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetAltiSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetRunHandler;
import com.cynerix.goup.ble.commandhandler.GetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.SendAltiSettingsHandler;
import com.cynerix.goup.ble.commandhandler.SetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.StatesHandler;
import com.cynerix.goup.ble.commandhandler.WakeUpSyncHandler;
import com.cynerix.goup.ble.commandhandler.WatchControlHandler;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.LinkedList;

/**
 * Runs the watch's commands one at a time: writes a command's bytes, hands each frame from the comm
 * read characteristic to the running command's handler and to the handlers of the frames the watch
 * sends on its own, and starts the next command once a handler has finished. A command whose frames
 * stop for TIMEOUT_MS ends the queue with onTimeout.
 */
public class BLEService {
    public static final String TAG = "BLEService";
    public static final long TIMEOUT_MS = 5000;

    public enum Command {
        WAKE_UP_SYNC, GET_ALL_SETTINGS, GET_SETTINGS, SET_SETTINGS, GET_ALTI_SETTINGS, SEND_ALTI_SETTINGS,
        GET_STATES, GET_ALL_DAY, GPS_REAL_TIME, WATCH_CONTROL;

        /** A new handler of this command's frames. */
        public CommandHandler newHandler() {
            switch (this) {
                case WAKE_UP_SYNC: return new WakeUpSyncHandler();
                case GET_ALL_SETTINGS: return new GetAllSettingsHandler();
                case GET_SETTINGS: return new GetSettingsHandler();
                case SET_SETTINGS: return new SetSettingsHandler();
                case GET_ALTI_SETTINGS: return new GetAltiSettingsHandler();
                case SEND_ALTI_SETTINGS: return new SendAltiSettingsHandler();
                case GET_STATES:
                    StatesHandler states = new StatesHandler();
                    states.sendData = BLECommand.Get_States;
                    return states;
                case GET_ALL_DAY: return new GetRunHandler();
                case GPS_REAL_TIME: return new GPSRealTimeHandler();
                default: return new WatchControlHandler();
            }
        }
    }

    /** Writes bytes to the watch and hears how commands end. */
    public interface Link {
        void write(byte[] data);
        void onCommandFinished(Command command);
        void onTimeout();
    }

    /** Frames the watch sends without being asked. */
    private static final Command[] WATCH_FRAMES = {Command.WAKE_UP_SYNC, Command.GET_STATES, Command.GPS_REAL_TIME, Command.WATCH_CONTROL};

    private final Link link;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Command> queue = new LinkedList<Command>();
    private CommandHandler current;
    private Command currentCommand;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.e(TAG, "timeout on " + currentCommand);
            current = null;
            queue.clear();
            link.onTimeout();
        }
    };

    public BLEService(Link link) {
        this.link = link;
    }

    /** Queues a command; it starts at once when nothing runs. */
    public void send(Command command) {
        queue.add(command);
        if (current == null) {
            next();
        }
    }

    /**
     * Writes bytes that belong to a command, such as the next settings packet; the command starts
     * with them when it is not the one running.
     */
    public void write(Command command, byte[] data) {
        if (current == null || currentCommand != command) {
            queue.remove(command);
            current = command.newHandler();
            currentCommand = command;
        }
        link.write(data);
        armTimeout();
    }

    public void cancel() {
        handler.removeCallbacks(timeoutRunnable);
        queue.clear();
        current = null;
    }

    private void next() {
        Command command = queue.poll();
        if (command == null) {
            current = null;
            return;
        }
        current = command.newHandler();
        currentCommand = command;
        link.write(current.sendData);
        armTimeout();
    }

    private void armTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    /** A frame from the comm read characteristic. */
    public void handleData(byte[] data) {
        String input = AndUtils.stringFromBytes(data);
        Command running = currentCommand;
        if (current != null) {
            CommandHandler handlerOfCommand = current;
            handlerOfCommand.handleData(data, input);
            if (handlerOfCommand.finished && handlerOfCommand == current) {
                handler.removeCallbacks(timeoutRunnable);
                link.onCommandFinished(running);
                next();
            } else if (handlerOfCommand == current) {
                armTimeout();
            }
        }
        for (Command command : WATCH_FRAMES) {
            if (command == running) {
                continue;
            }
            CommandHandler watchHandler = command.newHandler();
            watchHandler.handleData(data, input);
            if (watchHandler.finished) {
                link.onCommandFinished(command);
            }
        }
    }
}
