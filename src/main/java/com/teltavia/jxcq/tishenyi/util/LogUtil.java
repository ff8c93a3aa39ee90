/*
 * Logs debug messages under a fixed tag. The two-argument form logs only when its flag is true.
 */
package com.teltavia.jxcq.tishenyi.util;

import android.util.Log;

public class LogUtil {
    private static String LOG_TAG = "H5Client";
    public static void d(String msg){
        Log.d(LOG_TAG, msg);
    }

    public static void d(String msg, boolean debug){
        if (debug){
            d(msg);
        }
    }
}
