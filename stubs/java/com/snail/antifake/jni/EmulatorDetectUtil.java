package com.snail.antifake.jni;

import android.content.Context;
import android.os.Build;

/**
 * STAND-IN for the emulator-detection library, which probes the CPU natively. Here the device's
 * Build properties decide: the markers that emulator images carry.
 */
public class EmulatorDetectUtil {

    public static boolean isEmulator(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        String model = String.valueOf(Build.MODEL);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || String.valueOf(Build.PRODUCT).contains("sdk");
    }
}
