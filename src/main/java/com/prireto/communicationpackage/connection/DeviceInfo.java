/*
 * Plain record of a device's name, address and numeric type, as found by a scan or restored from
 * settings; getName() never returns null and strips surrounding spaces.
 */
package com.prireto.communicationpackage.connection;

import java.util.Locale;

public class DeviceInfo {
    private String name = "";
    private String address = "";
    private int deviceType;

    public DeviceInfo() {
    }

    public DeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public DeviceInfo(String name, String address, int deviceType) {
        this.name = name;
        this.address = address;
        this.deviceType = deviceType;
    }

    public String getName() {
        if (name == null) {
            name = "";
        }
        return name.trim();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // Produces two lines; for example, name " Dev " with address "01:02" gives "Dev" then
        // "[01:02]".
        return String.format(Locale.getDefault(), "%s\n[%s]", this.getName(), this.getAddress());
    }

}
