/*
 * Static checks of whether the device declares Bluetooth, Bluetooth LE, USB host or Wi-Fi support,
 * read from PackageManager's system-feature list, so callers can offer only the transports the
 * hardware has.
 */
package com.prireto.communicationpackage.connection;

import android.content.Context;
import android.content.pm.PackageManager;

public class HardwareFeatures {
    public static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean hasUsbHost(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean hasWifi(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
