package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the device-identifier SDK's id holder (see MdidSdkHelper).
 */
public interface IdSupplier {
    String getOAID();
    String getVAID();
    String getAAID();
}
