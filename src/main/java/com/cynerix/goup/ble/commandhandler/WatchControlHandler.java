/*
 * Acts on start, stop and save requests sent from the watch. Byte 17 of a matched c0 bc packet
 * selects the action, which is applied only when WorkoutManager's runMode allows it, and the
 * wristband is then sent the matching start or end time. When there is no listener, saving runs on
 * a background AsyncTask whose completion calls processNext.
 */
package com.cynerix.goup.ble.commandhandler;

import android.os.AsyncTask;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.util.DLog;

public class WatchControlHandler extends CommandHandler {


    public WatchControlHandler() {

    }

    @Override
    public void handleData(byte[] data, String input) {
        //ff 00 c0 bc ff ff 39 01 43 41 00 00 43 41 00 00 00 02 04 03
        if (input.matches(".* c0 bc .*")) {
            if(data.length >= 20){
                // data[17] is a signed Java byte, so values from 0x80 up become negative and fall
                // into default.
                int operationType = data[17];
                switch (operationType) {  // watch control
                    case 0:  //“停止”
                        DLog.e("WatchControlHandler", "StopExerciseHandler>>>>>>>>>>>>>>>>>>>");
                        // Stop is ignored unless runMode is RUN_MODE_START.
                        if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START){
                            WorkoutManager.getInstance().stopExercise();
                            DeviceManager.getInstance().wristbandStopExerciseWithDate(WorkoutManager.getInstance().getEndTime());
                        }

                        break;

                    case 1:  //“开始”
                        DLog.e("WatchControlHandler", "StartExerciseHandler>>>>>>>>>>>>>>>>>>>");
                        // From RUN_MODE_STOP, the wristband is sent the existing start time before
                        // restartExercise runs. From RUN_MODE_IDLE, startExercise runs first and
                        // its start time is sent afterwards. In RUN_MODE_START, a start request
                        // does nothing.
                        if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP){
                            DLog.e("WatchControlHandler", "restartExercise>>>>>>>>>>>>>>>>>>>");
                            DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());
                            WorkoutManager.getInstance().restartExercise();
                        }else if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE){
                            DLog.e("WatchControlHandler", "startExercise>>>>>>>>>>>>>>>>>>>");
                            WorkoutManager.getInstance().startExercise();
                            DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());

                        }

                        break;

                    case 2:  //“保存”
                        DLog.e("WatchControlHandler", "SaveExerciseHandler>>>>>>>>>>>>>>>>>>>");
                        // Save is ignored unless the workout is stopped; a registered listener
                        // takes over the save, otherwise SaveExerciseTask saves and resets off the
                        // main thread.
                        if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP){
                            if(WorkoutManager.getInstance().listener != null){
                                WorkoutManager.getInstance().listener.onSavedData(true);
                            }else{
                                new SaveExerciseTask().execute("");
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            // This is set for every matched c0 bc packet, including short ones and unknown
            // operation codes.
            finished = true;
        }
    }

    /**
     * Called from SaveExerciseTask.onPostExecute on the main thread; it sets Session.isFirst
     * before calling DeviceManager.makeDataLink.
     */
    public void processNext(){
        Session.getInstance().isFirst = true;
        DeviceManager.getInstance().makeDataLink();
    }
    /**
     * As an inner class it can reach processNext on its handler. doInBackground saves and then
     * resets WorkoutManager's values, and processNext runs only after both are done.
     */
    class SaveExerciseTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            WorkoutManager.getInstance().callSave();
            WorkoutManager.getInstance().resetValues();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            processNext();

        }
    }
}
