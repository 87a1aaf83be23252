/*
 * Base class for transport drivers. Subclasses supply device search, permission requests, byte
 * writes and single-byte reads. This class keeps the connection state, the settings copied in from
 * ConnectionSettings, an inactivity timer and a background reconnect loop. State changes, errors,
 * messages, permission results and found devices reach the app only through the DriverListener,
 * and a report is dropped when no listener is set. connect() starts a thread that waits 5 s, then
 * polls every 5 ms and restarts a non-USB link whose state has fallen back to None. Entering
 * Connected empties both pending queues, restarts the activity timer and counts the connection,
 * which auto-reconnect requires.
 */
package com.prireto.communicationpackage.connection;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.prireto.communicationpackage.connection.ConnectionSettings.ConnectionType;

import java.util.ArrayList;

public abstract class ConnectionDriver {
    /**
     * Shared with subclasses; both queues are emptied each time the state becomes Connected, so
     * nothing queued before a connection carries over.
     */
    protected final ThreadSafeQueue<Integer> pendingReads = new ThreadSafeQueue<>();
    protected final ThreadSafeQueue<Integer> pendingWrites = new ThreadSafeQueue<>();
    protected boolean active;
    protected boolean ready = false;
    protected boolean locationPermissionGranted = false;
    private DriverListener listener;
    private ConnectionType connectionType;
    private StreamWriter writer = new StreamWriter();
    public StartMode startMode
            = StartMode.ConnectToPresetDevice;
    protected String deviceName = "";
    protected String deviceAddress = "";
    private TimeoutListener timeoutListener;
    private boolean writeEnabled;
    /**
     * Wall-clock ms of the last activity; it stays 0 until first marked, which makes
     * checkTimeout() treat the whole current clock reading as elapsed time.
     */
    private long lastActivityTime;
    private String wifiPassword = "";
    private String wifiIp = "";
    private int wifiPort = 0;
    private int baudRate = 115200;
    private ConnectionState connectionState = ConnectionState.None;
    /**
     * Inactivity limit in ms; a timeout needs strictly more elapsed time than this.
     */
    private int timeoutMs = 5000;
    protected String driverName = "";
    private boolean storagePermissionGranted;
    /**
     * Loop flag read by the reconnect thread; clearing it ends a running loop at its next check.
     */
    private boolean reconnectRunning;
    private boolean reconnecting;
    /**
     * Set by connect() and cleared by disconnect(); a new reconnect loop only runs, and
     * auto-reconnect only proceeds, while it is true.
     */
    private boolean connectRequested;
    /**
     * Number of times the state has entered Connected; auto-reconnect stays off until it is at
     * least 1.
     */
    private int connectCount;

    public ConnectionDriver(Context context) {

    }

    private void reportTimeout(long elapsed) {
        if (timeoutListener != null) {
            timeoutListener.onElapsed(elapsed);
        }
    }

    private void stopReconnectLoop() {
        reconnectRunning = false;
    }

    private long elapsedSinceActivity() {
        return System.currentTimeMillis() - lastActivityTime;
    }

    private void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    public int getPendingReadCount() {
        return pendingReads.size();
    }

    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }

    /**
     * Callers pass the Android permission result here. The loop indexes permissions by the length
     * of grantResults, so both arrays must have the same length. Request codes other than the two
     * handled are ignored.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 16561: results are forwarded to the listener, 26513: storage permission request
        switch (requestCode) {
            case 16561:

                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (listener != null) {
                            listener.onPermissionResult(permissions[i], grantResults[i]);
                        }
                    }

                }
                break;
            case 26513:
                // Only the first entry is checked. The flag turns true when that entry is the
                // storage-write permission and it was granted, and nothing here sets it back to
                // false.
                if (grantResults.length > 0 && permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                }
                break;
        }
    }

    public void startReconnectThread(final Context context) {

        Thread reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing the shared flag lets a loop from an earlier call, which checks it every
                // 5 ms, exit during the 5 s wait before this loop sets it again. A disconnect
                // during the wait keeps this loop from starting.
                reconnectRunning = false;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                reconnectRunning = connectRequested;
                while (reconnectRunning) {

                    // Reconnects for any type but USB, only while the state is None, and only
                    // after connect() was requested and at least one connection succeeded.
                    if (getConnectionType() != ConnectionType.USB && getConnectionState() == ConnectionState.None && canAutoConnect() && isConnected() == false) {
                        reconnecting = true;
                        Log.d("Driver", "OnConnectionStateChanged: autoconnect");


                        Log.d("Driver", "OnConnectionStateChanged: autoconnect1");

                        reportMessage("Trying to reconnect...");
                        // In the base methods, disconnect() clears connectRequested and
                        // reconnectRunning, so this loop ends after its pause. connect() then sets
                        // the request again and starts a fresh reconnect thread, which waits 5 s
                        // before its next try.
                        disconnect(context);
                        // Busy-waits until the state reads None before the 1 s pause and the new
                        // connect().
                        while (getConnectionState() != ConnectionState.None)
                            ;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connect(context);
                    } else {
                        reconnecting = false;
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        reconnectThread.setName("EZGUI_ReconnectThread");
        reconnectThread.start();
    }

    /**
     * The listener learns of the new state before the queues are cleared and the counter is
     * raised, so code it runs synchronously still sees the old queue contents.
     */
    protected void setConnectionState(ConnectionState state) {
        connectionState = state;
        if (listener != null) listener.onStateChanged(connectionState);
        if (state == ConnectionState.Connected) {
            markActivity();
            if (pendingReads != null) {
                pendingReads.clear();
            }
            if (pendingWrites != null) {
                pendingWrites.clear();
            }
            connectCount++;
        }
    }

    protected void reportError(ErrorType errorType, String message) {
        if (listener != null) listener.onError(errorType, message);
    }

    public abstract boolean requestPermissions(Activity activity);

    public void setTimeoutListener(TimeoutListener listener) {
        timeoutListener = listener;
    }

    public void setDriverListener(DriverListener listener) {
        this.listener = listener;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    protected void reportFoundDevices(ArrayList<DeviceInfo> foundDevices, boolean finished) {
        if (listener != null) {
            listener.onDevicesFound(foundDevices, finished);
        } else Log.d("Driver", "reportFoundDevices: driverInterfaceListener==null");
    }


    public abstract void writeBytes(byte[] bytes);

    protected abstract int readByte();//loop it! to read all available data

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }


    public void connect(Context context) {
        connectRequested = true;
        startReconnectThread(context);
        Log.d("Driver", "connect: Normal");
    }

    protected void reportMessage(String status) {
        Log.d("aaa", "sendMessage: " + status);
        if (listener != null) listener.onMessage(status);
    }

    /**
     * Reads one byte through the subclass's readByte(). When writeEnabled is set, it also passes
     * the byte to the StreamWriter. The value is returned as read.
     */
    public int readAndLog() {
        int data = readByte();
        if (writeEnabled) {
            writer.writeByte(data);
        }
        return data;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * The base behaviour only drops the connect request and stops the reconnect loop; it does not
     * change connectionState.
     */
    public void disconnect(Context context) {
        connectRequested = false;
        stopReconnectLoop();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Refreshes the activity time only when a TimeoutListener is set. Without one, checkTimeout()
     * keeps measuring from the last Connected state or the last timeout.
     */
    protected void resetTimeout() {
        if (timeoutListener != null) {
            timeoutListener.onReset();
            markActivity();
        }
    }

    public abstract void findDevices(Context context);

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setWifiIp(String wifiIp) {
        this.wifiIp = wifiIp;
    }

    public boolean isConnected() {

        return connectionState == ConnectionState.Connected;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public int getWifiPort() {
        return wifiPort;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Meant to be called repeatedly. Example with timeoutMs 5000: if the last activity was 6000 ms
     * ago, the listener gets about 6000 (elapsed is read a second time). Then active becomes false
     * and the timer restarts, so the next report comes no sooner than 5000 ms later.
     */
    protected void checkTimeout() {

        if (timeoutMs < elapsedSinceActivity()) {
            Log.d("aaa", "checkTimeOut: ");
            reportTimeout(elapsedSinceActivity());

            active = false;
            markActivity();
        }

        if (lastActivityTime == 0) {
            markActivity();
        }
    }

    /**
     * True only when connect() has been requested and a Connected state has been reached at least
     * once.
     */
    public boolean canAutoConnect() {
        return connectRequested & connectCount > 0;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void clearPendingReads() {
        pendingReads.clear();
    }

    public enum StartMode {
        ConnectToPresetDevice, GetDevices, WhenNameContains
    }

    public enum ErrorType {
        Unknown, DeviceNotAvailable, DeviceNotConfigured, DeviceNotFoundDuringScan, ReadError, WriteError, DeviceError, ConnectionError
    }

    public enum ConnectionState {
        None, Scanning, ScanningEnd, PreConnection, Connecting, Connected
    }
}
