/*
 * Opens a TCP connection to a device, optionally joining a Wi-Fi network first, and moves bytes
 * between that socket and the inherited pendingWrites and pendingReads queues. connect either
 * starts WifiConnectThread at once or goes through connectToWifi, which finds or adds a saved
 * network, enables it and waits in WifiConnectionReceiver; that receiver then calls
 * connectToServer, bindSocketToNetwork and startConnectThread. WifiConnectThread opens the streams
 * and starts WifiReadWriteThread, which runs while the shared ready flag stays true. findDevices
 * instead scans through startScan and WifiScanReceiver. disconnect clears ready before closing the
 * socket and streams, and removes any pending receiver or network callback.
 */
package com.prireto.communicationpackage.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prireto.communicationpackage.connection.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * TCP socket driver. It may first join a Wi-Fi network named by the device name, then binds the
 * socket to Wi-Fi and connects.
 */
public class WifiDriver extends QueuedConnectionDriver {
    private String logTag = "WIFI DRIVER";
    private ConnectivityManager connectivityManager;

    /**
     * The socket and its streams are set by the connect path and WifiConnectThread, used by the
     * read/write thread, and closed and nulled by disconnect.
     */
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private WifiManager wifiManager;
    /**
     * Network id that was active before connectToWifi switched networks; -1 until one is recorded.
     */
    private int previousNetworkId = -1;
    /**
     * The Wi-Fi join receiver and the socket-binding callback while they are registered, so that
     * disconnect can remove them.
     */
    private WifiConnectionReceiver wifiReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Chooses how WifiScanReceiver handles scan results; findDevices sets GetDevices, and the
     * field otherwise keeps its last value.
     */
    private StartMode scanMode = StartMode.ConnectToPresetDevice;
    /**
     * Reset to false each time a WifiConnectionReceiver is registered, so each join attempt skips
     * its own first broadcast.
     */
    private boolean firstChangeSkipped = false;

    public WifiDriver(Context context) {
        super(context);
    }

    /**
     * Saved configurations store the SSID wrapped in double quotes, so a name such as MyNet is
     * compared with "\"MyNet\"". Returns null when the list is unavailable or no entry matches;
     * entries with a null SSID are passed over.
     */
    private WifiConfiguration findConfiguration(String ssid, WifiManager wifiManager) {
        @SuppressLint("MissingPermission") List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured == null) {
            return null;
        }

        for (WifiConfiguration config : configured) {
            if (config.SSID != null) {

                if (config.SSID.equals("\"" + ssid + "\"")) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Builds a WPA-style configuration with a quoted pre-shared key when a password is given, or
     * an open network with key management NONE when it is empty. The password must not be null,
     * since isEmpty is called on it.
     */
    private void addNetwork(String ssid, String wifiPassword) {

        Log.d(logTag, "addNetwork: " + ssid);
        if (wifiPassword.isEmpty())
            Log.d(logTag, "addNetwork: No password");


        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        if (!wifiPassword.isEmpty()) {

            wifiConfig.preSharedKey = "\"" + wifiPassword + "\"";
        } else
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = wifiManager.addNetwork(wifiConfig);
        // addNetwork returns -1 when the system refuses the configuration; the failure is only
        // reported as a message, and the caller's second lookup then finds nothing.
        if (netId == -1) {
            reportMessage("Unable to add wifi configuration for " + ssid);
            return;
        }

        wifiManager.saveConfiguration();
    }


    private void bindSocketToNetwork(final Socket socket) {
        // On API 23 and above, the socket is bound to an available Wi-Fi network before it
        // connects, so traffic goes over Wi-Fi even when another network is the default. Below 23,
        // where Network cannot bind a Socket, the connect thread starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(logTag, "BindSocketToNetwork: BindSocketToNetwork: ");
            networkCallback =
                    new ConnectivityManager.NetworkCallback() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                network.bindSocket(socket);
                                Log.d(logTag, "onAvailable: bind ok");
                                startConnectThread();
                            } catch (IOException e) {
                                Log.d(logTag, "onAvailable: bind error");
                                e.printStackTrace();
                                setConnectionState(ConnectionState.None);
                                reportMessage("Connection error");
                            } finally {
                                // Unregistered after the first bind, or a failed one, so a later
                                // network event cannot bind again or start a second connect thread.
                                connectivityManager.unregisterNetworkCallback(this);
                                networkCallback = null;
                            }
                        }
                    };

            // The request asks only for Wi-Fi transport, so onAvailable fires for a Wi-Fi network
            // and the socket is bound to it rather than to mobile data.
            NetworkRequest.Builder bld = new NetworkRequest.Builder();
            bld.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(bld.build(), networkCallback);

        } else startConnectThread();
    }

    /**
     * Called from connect and startScan because disconnect nulls both managers. WifiManager is
     * taken from the application context, and Wi-Fi is switched on whenever the manager is
     * present.
     */
    private void initialize(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiManager != null)
            wifiManager.setWifiEnabled(true);
    }

    private void connectToWifi(Context context) {
        Log.d(logTag, "connectToWiFi: " + deviceName + " " + getWifiIp() + " " + getWifiPort());
        reportMessage("Connecting to wifi");

        Log.d(logTag, "connectToWiFi: " + getCurrentSsid() + " = " + deviceName);
        // The current SSID comes back without quotes, so it compares directly with the plain
        // device name. If already on that network, the driver goes straight to the socket step.
        if (!Objects.equals(getCurrentSsid(), deviceName)) { //check if you are not already connected to this network
            Log.d(logTag, "connectToWiFi: not the same networks");
            // Recorded before the switch, while the old network is still the current one.
            previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();

            WifiConfiguration wifiConfiguration = findConfiguration(getDeviceName(), wifiManager);

            // When no saved entry exists, the network is added and looked up again. If that second
            // lookup also fails, no receiver is registered and the state stays at Connecting.
            if (wifiConfiguration == null) {
                addNetwork(getDeviceName(), getWifiPassword());
                wifiManager.saveConfiguration();
                wifiConfiguration = findConfiguration(getDeviceName(), wifiManager);
                reportMessage("Connect: network configuration added");

            }

            if (wifiConfiguration != null) {
                wifiReceiver = new WifiConnectionReceiver();
                firstChangeSkipped=false;
                // The receiver is registered before enableNetwork so the connect broadcast caused
                // by enabling the network arrives after registration.
                context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                // Passing true as the second argument makes the system disable the other networks,
                // so the device moves to this one.
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                reportMessage("Connect: connecting to " + getDeviceName());

            }
        } else {
            reportMessage("Connect: already connected to " + getDeviceName());
            connectToServer();
        }
    }

    private class WifiConnectionReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // the first broadcast after registering is skipped
            if (!firstChangeSkipped)
            {
                // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the
                // last stored state at once; that state describes the earlier network and is
                // skipped for that reason.
                firstChangeSkipped = true;
                return;
            }
            Log.d(logTag, "onReceive: WifiReceiver_CONNECTION_CHANGE_ACTION");

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                // The receiver removes itself and clears the field, so a later disconnect does not
                // try to unregister it a second time.
                context.unregisterReceiver(this);
                wifiReceiver = null;
                reportMessage("Connect: connected to " + getDeviceName());
                connectToServer();
            }

        }
    }


    private class WifiScanReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(logTag, "onReceive: WifiReceiver_SCAN_RESULTS_AVAILABLE_ACTION");

            // Each scan result is reported as a message; the loop stops at the first match in
            // ConnectToPresetDevice and WhenNameContains modes, while GetDevices collects every
            // result.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                @SuppressLint("MissingPermission") List<android.net.wifi.ScanResult> scanSSIDs = wifiManager.getScanResults();
                setConnectionState(ConnectionState.ScanningEnd);
                boolean foundDeviceName = false;
                ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
                for (android.net.wifi.ScanResult scanResult : scanSSIDs) {
                    reportMessage("Found device " + scanResult.SSID + " [" + scanResult.BSSID + "] " + scanResult.level + "dBm");
                    switch (scanMode) {
                        case ConnectToPresetDevice: {
                            // Exact, case-sensitive match on the SSID as returned by the scan.
                            if (getDeviceName().equals(scanResult.SSID)) {
                                foundDeviceName = true;
                            }
                            break;
                        }

                        case GetDevices: {
                            deviceInfoList.add(new DeviceInfo(scanResult.SSID, scanResult.BSSID, scanResult.level));
                            break;

                        }
                        case WhenNameContains: {
                            // The matched SSID becomes the device name, so the connect call
                            // below joins that network.
                            if (scanResult.SSID.contains(driverName)) {
                                foundDeviceName = true;
                                setDeviceName(scanResult.SSID);
                            }
                            break;
                        }

                    }

                    if (foundDeviceName)
                        break;

                }
                // Each startScan registers a new receiver instance, so each one removes itself
                // after handling one result broadcast.
                context.unregisterReceiver(this);
                if (scanMode != StartMode.GetDevices) {
                    if (foundDeviceName) {
                        // connect runs again with the device name, which WhenNameContains may have
                        // just replaced, and so joins the matched network.
                        connect(context);
                    } else
                        reportError(ErrorType.DeviceNotFoundDuringScan, "Device not found");
                }

                // In GetDevices mode every scanned network becomes a DeviceInfo with SSID, BSSID
                // and signal level, and no connection is attempted.
                if (scanMode == StartMode.GetDevices)
                    reportFoundDevices(deviceInfoList, false);

            }
        }
    }

    /**
     * A new socket is created on each call, since a socket that has been connected or closed
     * cannot connect again.
     */
    private void connectToServer() {
        Log.d(logTag, "connectToServer: ");
        socket = new Socket();
        bindSocketToNetwork(socket);
    }

    private void startScan(Context context) {
        // Scanning needs locationPermissionGranted, which requestPermissions and
        // onPermissionsResult set for coarse location.
        if (!locationPermissionGranted)
            return;
        initialize(context);
        Log.d(logTag, "StartScan: ");

        // The scan request's return value is not checked; results arrive later through the
        // scan-results broadcast.
        wifiManager.startScan();
        setConnectionState(ConnectionState.Scanning);
        context.registerReceiver(new WifiScanReceiver(), new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void markDisconnected() {
        setConnectionState(ConnectionState.None);
    }


    private void startConnectThread() {
        Log.d(logTag, "startConnectThread: ");
        WifiConnectThread connectThread = new WifiConnectThread();
        connectThread.setName("EZGUI_ConnectThread");
        connectThread.start();
    }

    /**
     * The system reports the SSID wrapped in double quotes, so "\"MyNet\"" becomes MyNet. Returns
     * null when there is no connection info or no SSID.
     */
    private String getCurrentSsid() {
        String ssid = null;
        @SuppressLint("MissingPermission") WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null && connectionInfo.getSSID() != null) {
            ssid = connectionInfo.getSSID();
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of the result arrays is examined, and the length check keeps an
        // empty result from failing.
        if (grantResults.length > 0 && permissions[0].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        }
    }

    private class WifiReadWriteThread extends Thread {
        /**
         * At most 1024 bytes are taken from the input stream per pass.
         */
        byte[] buffer = new byte[1024];
        int bytesRead;

        @Override
        public void run() {
            while (ready) {
                checkTimeout();

                try {
                    // Inside the try, since a disconnect during this pass clears the socket.
                    if (socket.isClosed())
                        ready = false;
                    synchronized (pendingWrites) {
                        // The whole write queue is drained and flushed while its lock is held, so
                        // bytes queued by other threads are not sent in the middle of this batch.
                        while (pendingWrites.size() > 0) {
                            outputStream.write(pendingWrites.poll());
                        }
                        outputStream.flush();
                    }
                    // available is checked first so read does not block while writes are waiting;
                    // an idle pass sleeps 1 ms instead of spinning.
                    if (inputStream.available() > 0) {
                        bytesRead = inputStream.read(buffer);

                        // Bytes are stored as signed int values, so a received 0xF0 is added to
                        // pendingReads as -16.
                        for (int i = 0; i < bytesRead; i++)
                            pendingReads.add((int) buffer[i]);

                        resetTimeout();
                    } else
                        Thread.sleep(1);
                } catch (Exception e) {
                    Log.e(logTag, "run: ", e);
                    e.printStackTrace();
                    // A failure caused by disconnect, which clears ready first, is no read error.
                    if (ready)
                        reportError(ErrorType.ReadError, "read error");
                    markDisconnected();
                    ready = false;
                    break;
                }
            }
        }
    }

    @Override
    public boolean requestPermissions(Activity activity) {
        // Returns true only when coarse location is already granted. Otherwise the request is sent
        // with code 16561, false is returned, and the answer comes back through
        // onPermissionsResult.
        List<String> requiredPermissions = new ArrayList<>();
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            locationPermissionGranted = true;
        }
        if (!requiredPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, requiredPermissions.toArray(new String[requiredPermissions.size()]), 16561);
        }
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private class WifiConnectThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(1);
                // Host is taken from getWifiIp() and port from getWifiPort(), with a 1000
                // ms connect timeout. The socket must already have been created by connect or
                // connectToServer.
                socket.connect(new InetSocketAddress(InetAddress.getByName(getWifiIp()), getWifiPort()), 1000);
                Log.d(logTag, "ConnectThread: socket connected");

                // The streams are taken only after connect succeeds, and the state becomes
                // Connected before the read/write thread starts.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                setConnectionState(ConnectionState.Connected);
                WifiReadWriteThread readWriteThread = new WifiReadWriteThread();
                readWriteThread.setName("EZGUI_WIFI_readingWritingThread");
                readWriteThread.start();

            } catch (Exception e) {
                // A failed connect, such as a timeout after 1000 ms or an unknown host, only logs
                // and drops the state to None; no error is reported.
                Log.e(logTag, "ConnectThread:" + e.getMessage());
                setConnectionState(ConnectionState.None);
            }
        }
    }


    @Override
    public void connect(Context context) {
        super.connect(context);
        // ready is set before any thread starts, so the read/write thread's loop runs as soon as
        // it is started.
        ready = true;
        initialize(context);
        setConnectionState(ConnectionState.PreConnection);
        // With device name and Wi-Fi password both empty, no network is joined and the socket
        // connects over the current network.
        if (getDeviceName().isEmpty() && getWifiPassword().isEmpty()) {
            reportMessage("Connecting to:" + getWifiIp() + ":" + getWifiPort());
            setConnectionState(ConnectionState.Connecting);
            // This path skips bindSocketToNetwork, so the socket uses whatever network the system
            // routes it through.
            socket = new Socket();
            WifiConnectThread connectThread = new WifiConnectThread();
            connectThread.setName("EZGUI_WIFIconnectThread");
            connectThread.start();
        } else {
            reportMessage("Connecting to:" + getDeviceName() + "\n" + getWifiIp() + ":" + getWifiPort());
            setConnectionState(ConnectionState.Connecting);
            connectToWifi(context);
        }
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        // ready is cleared first, so the read/write thread stops before the socket and the streams
        // are closed and cleared.
        ready = false;
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        outputStream = null;
        inputStream = null;
        socket = null;
        // A pending Wi-Fi join or socket binding would otherwise fire later with the managers
        // cleared.
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        // The managers are fetched again by initialize on the next connect or scan.
        wifiManager = null;
        connectivityManager = null;

        // The state is set only when it is not already None, so no repeated None change is
        // reported after a thread has already dropped it.
        if (getConnectionState() != ConnectionState.None)
            setConnectionState(ConnectionState.None);
    }


    @Override
    public void findDevices(Context context) {
        // Starts a device-list scan, which runs only with the location permission.
        scanMode = StartMode.GetDevices;
        startScan(context);
    }
}
