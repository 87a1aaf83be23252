/*
 * Moves bytes between a classic Bluetooth device and the queues inherited from
 * QueuedConnectionDriver. connect checks the adapter and address, then opens the socket on its own
 * thread; on success that thread starts a read/write thread that loops while ready is true.
 * disconnect clears ready and closes the socket, which ends that loop. Discovery results arrive
 * through a broadcast receiver that removes itself when discovery finishes. Every failure is
 * reported through reportError and ends in ConnectionState.None.
 */
package com.prireto.communicationpackage.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prireto.communicationpackage.connection.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Classic Bluetooth serial link: an RFCOMM socket with the serial port profile to the device whose
 * address arrives through setDeviceAddress. A scan lists the bonded devices, then the discovered
 * ones.
 */
@SuppressLint("MissingPermission")
public class BluetoothDriver extends QueuedConnectionDriver {
    static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String logTag = "BT DRIVER";
    /**
     * Null when the device has no Bluetooth adapter. connect and findDevices both check for that
     * before using it.
     */
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Written by the connect thread and cleared by disconnect. The two streams below come from it
     * and are used only by the read/write thread.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Filled by both the bonded listing and the scan receiver. addDevice keeps one entry per
     * address.
     */
    private final ArrayList<DeviceInfo> foundDevices = new ArrayList<>();

    public BluetoothDriver(Context context) {
        super(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scanning needs coarse location; the result arrives in onPermissionsResult. True only when it
     * was already granted. BluetoothLeDriver asks the same way.
     */
    static boolean requestLocation(Activity activity) {
        boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // The answer comes back in onPermissionsResult. This class does not check the request
            // code there; it tests only the permission name and result.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 16561);
        }
        return granted;
    }

    static boolean locationGranted(String[] permissions, int[] grantResults) {
        // Looks only at the first permission and the first result. An empty result, or coarse
        // location listed in any position but the first, counts as not granted.
        return grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean requestPermissions(Activity activity) {
        locationPermissionGranted = requestLocation(activity);
        return locationPermissionGranted;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the flag as it was rather than clearing it.
        if (locationGranted(permissions, grantResults)) {
            locationPermissionGranted = true;
        }
    }

    @Override
    public void connect(Context context) {
        super.connect(context);
        // Set before the checks so the read/write thread started later enters its loop. Every
        // failure path below sets it back to false.
        ready = true;
        setConnectionState(ConnectionState.PreConnection);
        // checkBluetoothAddress rejects null and malformed addresses, including lowercase hex. A
        // bad address therefore stops here instead of making getRemoteDevice throw.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(getDeviceAddress())) {
            reportError(ErrorType.DeviceNotConfigured, "No Bluetooth device selected");
            ready = false;
            setConnectionState(ConnectionState.None);
            return;
        }
        reportMessage("Connecting to:" + getDeviceAddress());
        setConnectionState(ConnectionState.Connecting);
        // socket.connect blocks until the link is up or fails, so it runs off the calling thread.
        // connect itself returns while the state is still Connecting.
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(getDeviceAddress());
                    // Discovery slows a connection down, so it is stopped first.
                    bluetoothAdapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    // Both streams are set before the state turns Connected and before the
                    // read/write thread starts, so that thread begins with them in place.
                    setConnectionState(ConnectionState.Connected);
                    BluetoothReadWriteThread readWriteThread = new BluetoothReadWriteThread();
                    readWriteThread.setName("EZGUI_BT_readingWritingThread");
                    readWriteThread.start();
                } catch (Exception e) {
                    Log.e(logTag, "ConnectThread:" + e.getMessage());
                    reportError(ErrorType.ConnectionError, "Connection error");
                    ready = false;
                    setConnectionState(ConnectionState.None);
                }
            }
        });
        connectThread.setName("EZGUI_BTconnectThread");
        connectThread.start();
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        ready = false;
        try {
            // ready is already false here. Closing the socket makes a pending stream call in the
            // read/write thread throw, and that thread then sees ready false and leaves without
            // reporting an error.
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        // Skips a second report of None when the link has already dropped.
        if (getConnectionState() != ConnectionState.None)
            setConnectionState(ConnectionState.None);
    }

    /**
     * Lists the bonded devices at once (posted to the main thread, so that a list screen committed
     * just before takes them), then each device that discovery finds; the list is final when
     * discovery ends. Runs only once the location permission is granted.
     */
    @Override
    public void findDevices(Context context) {
        if (!locationPermissionGranted || bluetoothAdapter == null)
            return;
        // Each scan starts from an empty list, so devices from an earlier scan are not carried
        // over.
        foundDevices.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        setConnectionState(ConnectionState.Scanning);
        // A copy is posted, so devices the receiver adds later do not change the list the main
        // thread reports.
        final ArrayList<DeviceInfo> bondedDevices = new ArrayList<>(foundDevices);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reportFoundDevices(bondedDevices, true);
            }
        });
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Each call registers its own receiver, which unregisters itself when discovery finishes.
        context.registerReceiver(new BluetoothScanReceiver(), filter);
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        for (DeviceInfo info : foundDevices) {
            // Addresses are compared as strings, so a bonded device that discovery finds again is
            // not listed twice.
            if (info.getAddress().equals(device.getAddress()))
                return;
        }
        // getName can return null for a device whose name is not yet known; it is passed on as is.
        foundDevices.add(new DeviceInfo(device.getName(), device.getAddress(), device.getType()));
    }

    private class BluetoothScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(device);
                    // Reports the whole list so far with true while discovery runs. Only the final
                    // report below uses false.
                    reportFoundDevices(new ArrayList<>(foundDevices), true);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Unregistering here ends this receiver's part in the scan before the final list
                // is sent.
                context.unregisterReceiver(this);
                setConnectionState(ConnectionState.ScanningEnd);
                reportFoundDevices(new ArrayList<>(foundDevices), false);
            }
        }
    }

    private class BluetoothReadWriteThread extends Thread {
        /**
         * One read takes at most 1024 bytes. Any further waiting bytes are taken on the next pass.
         */
        private final byte[] buffer = new byte[1024];

        @Override
        public void run() {
            // Each pass first drains all pending writes, then reads whatever has arrived. With
            // nothing to read, it sleeps 1 ms before the next pass.
            while (ready) {
                // Runs on every pass, while resetTimeout is called only when bytes arrive.
                checkTimeout();
                try {
                    synchronized (pendingWrites) {
                        while (pendingWrites.size() > 0) {
                            // poll gives the sign-extended byte as an Integer, and
                            // OutputStream.write(int) sends only its low 8 bits. So -1 goes out as
                            // 0xFF.
                            outputStream.write(pendingWrites.poll());
                        }
                        outputStream.flush();
                    }
                    // Checking available avoids a blocking read, so writes keep flowing while the
                    // device is silent.
                    if (inputStream.available() > 0) {
                        int bytesRead = inputStream.read(buffer);
                        for (int i = 0; i < bytesRead; i++)
                            pendingReads.add((int) buffer[i]);
                        resetTimeout();
                    } else
                        Thread.sleep(1);
                } catch (Exception e) {
                    // An exception after disconnect has cleared ready comes from closing the
                    // socket, and ends the thread without an error report.
                    if (!ready)
                        break;
                    Log.e(logTag, "run: ", e);
                    reportError(ErrorType.ReadError, "read error");
                    ready = false;
                    setConnectionState(ConnectionState.None);
                }
            }
        }
    }
}
