package com.fensatec.util.device_id.guid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id for the install, kept in the app's preferences so every start reads the same one.
 */
public class GuidHelper {
    private static final String PREFS = "fn_device_id";
    private static final String KEY = "guid";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(KEY, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, guid).commit();
        }
        return guid;
    }
}
