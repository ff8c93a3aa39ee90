package com.fensatec.logger;

import android.util.Log;

import com.fensatec.FNContext;

/**
 * Writes to android.util.Log under the "[FN]" tag, each line prefixed with the class name.
 * Verbose and debug lines are written only while FNContext.isDebug (FN_DEBUG) is on.
 */
public class FNLogger implements IFNLogger {
    private static final String TAG = "[FN]";
    private final String prefix;

    private FNLogger(String name) {
        this.prefix = "[" + name + "] ";
    }

    public static IFNLogger getLogger(Class<?> cls) {
        return new FNLogger(cls.getSimpleName());
    }

    @Override
    public void verbose(String msg) {
        if (FNContext.isDebug) {
            Log.v(TAG, prefix + msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (FNContext.isDebug) {
            Log.d(TAG, prefix + msg);
        }
    }

    @Override
    public void debug(String msg, Throwable e) {
        if (FNContext.isDebug) {
            Log.d(TAG, prefix + msg, e);
        }
    }

    @Override
    public void warn(String msg, Throwable e) {
        Log.w(TAG, prefix + msg, e);
    }
}
