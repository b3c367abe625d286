/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package app.quanonix.util;

import android.util.Log;

public class DebugLog {

    public static final String TAG = "QuanoNix";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
