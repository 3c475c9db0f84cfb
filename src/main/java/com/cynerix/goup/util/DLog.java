package com.cynerix.goup.util;

import android.util.Log;

/**
 * Debug log of the library; every line goes to the platform log at error level while DEBUG is on.
 */
public class DLog {
    public static boolean DEBUG = true;

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }
}
