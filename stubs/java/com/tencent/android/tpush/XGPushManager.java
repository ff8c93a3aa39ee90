package com.tencent.android.tpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN for the push SDK, whose registration goes to the push service's servers. Here the
 * registration is answered on the spot: with the manifest's XG_V2_ACCESS_ID it succeeds with a
 * device token made from that id and the package; without one it fails.
 */
public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        Object accessId = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            accessId = metaData == null ? null : metaData.get("XG_V2_ACCESS_ID");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (accessId == null) {
            callback.onFail(null, -1, "XG_V2_ACCESS_ID missing");
            return;
        }
        String source = accessId + "/" + context.getPackageName();
        callback.onSuccess(UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString(), 0);
    }
}
