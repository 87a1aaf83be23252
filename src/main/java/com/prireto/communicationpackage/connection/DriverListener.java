/*
 * Callbacks a ConnectionDriver uses to report state changes, errors, status text, permission
 * results and scan results; the driver calls each one only while a listener is set.
 */
package com.prireto.communicationpackage.connection;

import com.prireto.communicationpackage.connection.ConnectionDriver.ConnectionState;
import com.prireto.communicationpackage.connection.ConnectionDriver.ErrorType;

import java.util.ArrayList;

public interface DriverListener {
    void onStateChanged(ConnectionState connectionState);

    void onError(ErrorType errorType, String message);

    void onMessage(String message);

    void onPermissionResult(String permission, int grantResult);

    void onDevicesFound(ArrayList<DeviceInfo> foundDevices, boolean finished);

}
