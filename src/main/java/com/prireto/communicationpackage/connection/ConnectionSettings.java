/*
 * Holds the choices that decide which driver to build and how to configure it. It saves them to
 * and reads them from a private SharedPreferences file, and turns them into a ConnectionDriver.
 * save() stores the connection type as an int code that load() maps back, so the two switches must
 * stay in step. load() supplies its own fallbacks for missing keys, and for the Wi-Fi IP and port
 * these differ from the fields' initial values.
 */
package com.prireto.communicationpackage.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.prireto.communicationpackage.driver.BluetoothDriver;
import com.prireto.communicationpackage.driver.BluetoothLeDriver;
import com.prireto.communicationpackage.driver.UsbDriver;
import com.prireto.communicationpackage.driver.WifiDriver;

public class ConnectionSettings {

    /*
    *
    * Settings for creating Driver
    *
    * */

    private ConnectionType connectionType = ConnectionType.Bluetooth;
    /**
     * Placeholder with an empty name and address until setDeviceInfo() or load() replaces it;
     * save() reads both fields, so it must not be null.
     */
    private DeviceInfo deviceInfo = new DeviceInfo("", "", 0);
    private String wifiPassword = "";
    private String wifiIp = "";
    private int wifiPort = 0;
    private int baudRate = 115200;
    private String driverName = "";

    /**
     * Preference key names; renaming any of them makes load() miss values saved under the old name
     * and fall back to its defaults.
     */
    private String CONNECTION_TYPE_KEY = "CONNECTION_TYPE";
    private String WIRELESS_DEVICE_NAME_KEY = "WIRELESS_DEVICE_NAME";
    private String WIRELESS_DEVICE_MAC_KEY = "WIRELESS_DEVICE_MAC";
    private String WIFI_PASSWORD_KEY = "WIFI_PASSWORD";
    private String WIFI_IP_ADRESS_KEY = "WIFI_IP_ADDRESS";
    private String WIFI_PORT_KEY = "WIFI_PORT";
    private String BAUD_RATE_KEY = "USB_SERIAL_BAUDRATE";
    private String DRIVER_NAME_KEY = "DEVICE_NAME_TO_LOOK_FOR";
    private String SETTINGS_BEEN_CHANGED_KEY = "SETTINGS_BEEN_CHANGED";

    public ConnectionSettings() {

    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }

    public void save(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("com.prireto.communicationpackage", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // Type codes are Bluetooth 0, Wifi 1, USB 2 and BluetoothLE 3. load() decodes the same
        // numbers, so existing saved data depends on them not changing.
        switch (connectionType) {
            case Bluetooth:
                editor.putInt(CONNECTION_TYPE_KEY, 0);
                break;
            case BluetoothLE:
                editor.putInt(CONNECTION_TYPE_KEY, 3);
                break;
            case Wifi:
                editor.putInt(CONNECTION_TYPE_KEY, 1);
                break;
            case USB:
                editor.putInt(CONNECTION_TYPE_KEY, 2);
                break;
        }
        editor.putString(WIRELESS_DEVICE_NAME_KEY, deviceInfo.getName());
        editor.putString(WIRELESS_DEVICE_MAC_KEY, deviceInfo.getAddress());
        editor.putString(WIFI_PASSWORD_KEY, wifiPassword);
        editor.putString(WIFI_IP_ADRESS_KEY, wifiIp);
        editor.putInt(WIFI_PORT_KEY, wifiPort);
        editor.putInt(BAUD_RATE_KEY, baudRate);
        editor.putBoolean(SETTINGS_BEEN_CHANGED_KEY, true);
        editor.putString(DRIVER_NAME_KEY, driverName);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load() right after this sees the new values.
        editor.apply();
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void load(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("com.prireto.communicationpackage", Context.MODE_PRIVATE);

        // A missing key reads as 0, which means Bluetooth; a code outside 0 to 3 leaves
        // connectionType as it was.
        int connectionTypeValue = preferences.getInt(CONNECTION_TYPE_KEY, 0);
        switch (connectionTypeValue) {
            case 0:
                connectionType = ConnectionType.Bluetooth;
                break;
            case 1:
                connectionType = ConnectionType.Wifi;
                break;
            case 2:
                connectionType = ConnectionType.USB;
                break;
            case 3:
                connectionType = ConnectionType.BluetoothLE;
                break;
        }

        // The device type is not stored, so a loaded DeviceInfo always has type 0.
        deviceInfo = new DeviceInfo(preferences.getString(WIRELESS_DEVICE_NAME_KEY, ""), preferences.getString(WIRELESS_DEVICE_MAC_KEY, ""), 0);
        wifiPassword = preferences.getString(WIFI_PASSWORD_KEY, "");
        // Fallbacks apply only when a key is absent; for example, a fresh install gets port 23
        // here, not the field's initial 0.
        wifiIp = preferences.getString(WIFI_IP_ADRESS_KEY, "192.168.4.1");
        wifiPort = preferences.getInt(WIFI_PORT_KEY, 23);
        baudRate = preferences.getInt(BAUD_RATE_KEY, 115200);
        driverName = preferences.getString(DRIVER_NAME_KEY, "");

        // Loading clears the changed flag that save() sets to true.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SETTINGS_BEEN_CHANGED_KEY, false);
        editor.apply();
    }

    public void setWifiIp(String wifiIp) {
        this.wifiIp = wifiIp;
    }

    public ConnectionDriver createDriver(Context context) {
        ConnectionDriver connectionDriver = null;

        // Each transport receives only its own settings. Bluetooth and BLE get the address and
        // driver name. Wi-Fi gets the device name, password, IP, port and driver name. USB gets
        // only the baud rate. Anything not copied keeps the driver's own initial value; for
        // example, a USB driver's deviceAddress stays empty.
        switch (connectionType) {
            case Bluetooth:
                connectionDriver = new BluetoothDriver(context);
                connectionDriver.setConnectionType(connectionType);
                connectionDriver.setDeviceAddress(deviceInfo.getAddress());
                connectionDriver.setDriverName(driverName);
                break;
            case BluetoothLE:
                connectionDriver = new BluetoothLeDriver(context);
                connectionDriver.setConnectionType(connectionType);
                connectionDriver.setDeviceAddress(deviceInfo.getAddress());
                connectionDriver.setDriverName(driverName);
                break;
            case Wifi:
                connectionDriver = new WifiDriver(context);
                connectionDriver.setConnectionType(connectionType);
                connectionDriver.setDeviceName(deviceInfo.getName());
                connectionDriver.setWifiPassword(getWifiPassword());
                connectionDriver.setWifiIp(getWifiIp());
                connectionDriver.setWifiPort(getWifiPort());
                connectionDriver.setDriverName(driverName);
                break;
            case USB:
                connectionDriver = new UsbDriver(context);
                connectionDriver.setConnectionType(connectionType);
                connectionDriver.setBaudRate(getBaudRate());
                break;
        }

        return connectionDriver;
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public int getWifiPort() {
        return wifiPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getDriverName() {
        return driverName;
    }

    public enum ConnectionType {
        Bluetooth, BluetoothLE, Wifi, USB
    }
}
