package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN for the phone vendors' device-identifier SDK, which reads the ids from the phone's
 * own identifier service. Here it plays a device that supports it: the ids go to the listener
 * at once and 0 is returned. OAID follows the device (its build fingerprint), VAID the app's
 * package, AAID the package and its install time, as the real ids are scoped.
 */
public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        String pkg = context.getPackageName();
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
        } catch (Exception e) {
            installed = 0;
        }
        final String oaid = id("OAID", Build.FINGERPRINT);
        final String vaid = id("VAID", Build.FINGERPRINT + pkg);
        final String aaid = id("AAID", pkg + installed);
        listener.OnSupport(isGetOAID, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return vaid;
            }

            @Override
            public String getAAID() {
                return aaid;
            }
        });
        return 0;
    }

    private static String id(String kind, String source) {
        return UUID.nameUUIDFromBytes((kind + source).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
