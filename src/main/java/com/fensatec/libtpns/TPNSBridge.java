/*
 * Creates one shared bridge lazily and keeps the application context in it. registerPush asks
 * XGPushManager to register that context, then logs the token on success or the error code and
 * message on failure.
 */
package com.fensatec.libtpns;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

/**
 * Registers the app with the push service; the service reads XG_V2_ACCESS_ID from the manifest.
 */
public class TPNSBridge {
    private static final String TAG = "TPNSBridge";
    private static TPNSBridge instance;
    private final Context context;

    private TPNSBridge(Context context) {
        // Holding the application context, not the caller's, lets the shared bridge outlive any
        // activity that was passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the same bridge whatever context
     * they pass.
     */
    public static synchronized TPNSBridge sharedInstance(Context context) {
        if (instance == null) {
            instance = new TPNSBridge(context);
        }
        return instance;
    }

    public void registerPush() {
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d(TAG, "registerPush success, token: " + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d(TAG, "registerPush fail, errCode: " + errCode + ", msg: " + msg);
            }
        });
    }
}
