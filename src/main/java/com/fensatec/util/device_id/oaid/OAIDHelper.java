package com.fensatec.util.device_id.oaid;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the device-identifier SDK for the OAID, VAID and AAID and hands them on as
 * "OAID: value" lines. getDeviceIds returns the SDK's code: 0 or 1008614 when the ids come
 * through the callback, any other when they do not.
 */
public class OAIDHelper implements IIdentifierListener {

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String ids);
    }

    private final AppIdsUpdater appIdsUpdater;

    public OAIDHelper(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    public int getDeviceIds(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (supplier == null || appIdsUpdater == null) {
            return;
        }
        appIdsUpdater.OnIdsAvalid("OAID: " + supplier.getOAID() + "\n"
                + "VAID: " + supplier.getVAID() + "\n"
                + "AAID: " + supplier.getAAID() + "\n");
    }
}
