/*
 * Bridges a Bluetooth LE device's serial characteristic to the inherited byte queues. connect only
 * starts the GATT connection, and the callback drives the rest: it discovers services, enables
 * notifications, sets ready and starts a write thread. The volatile writing flag is the handshake
 * between that thread and the callback. It is set before each characteristic or descriptor write
 * and cleared when the stack confirms it, so only one write is ever outstanding. A scan is stopped
 * by a delayed task on the main looper.
 */
package com.prireto.communicationpackage.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prireto.communicationpackage.connection.DeviceInfo;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth LE serial link: GATT to the device whose address arrives through setDeviceAddress, over
 * the serial service of these modules. Its characteristic's notifications fill pendingReads and
 * writes go to it, at most 20 bytes at a time. A scan lists the advertising devices for ten
 * seconds.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeDriver extends QueuedConnectionDriver {
    static final UUID SERIAL_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int SCAN_PERIOD_MS = 10000;
    /**
     * 20 bytes fits the payload of a default-sized ATT packet, so no larger MTU is requested.
     */
    private static final int MAX_WRITE = 20;
    private final String logTag = "BLE DRIVER";
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Main-looper handler, used only to end the scan after SCAN_PERIOD_MS.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<DeviceInfo> foundDevices = new ArrayList<>();
    private BluetoothGatt gatt;
    /**
     * Set only once discovery finds the serial characteristic. The write thread starts after that,
     * so it always finds the field set.
     */
    private BluetoothGattCharacteristic serialCharacteristic;
    /**
     * volatile because GATT callbacks clear it on a thread other than the write thread that polls
     * it.
     */
    private volatile boolean writing;

    public BluetoothLeDriver(Context context) {
        super(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean requestPermissions(Activity activity) {
        locationPermissionGranted = BluetoothDriver.requestLocation(activity);
        return locationPermissionGranted;
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        if (BluetoothDriver.locationGranted(permissions, grantResults)) {
            locationPermissionGranted = true;
        }
    }

    @Override
    public void connect(Context context) {
        super.connect(context);
        // Unlike the classic driver, ready stays false until services are found, so no write
        // thread runs before the characteristic is known.
        setConnectionState(ConnectionState.PreConnection);
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(getDeviceAddress())) {
            reportError(ErrorType.DeviceNotConfigured, "No Bluetooth LE device selected");
            setConnectionState(ConnectionState.None);
            return;
        }
        reportMessage("Connecting to:" + getDeviceAddress());
        setConnectionState(ConnectionState.Connecting);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(getDeviceAddress());
        // autoConnect false asks for a direct connection now. connect returns at once, and the
        // outcome arrives in gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                reportMessage("Discovering services");
                // getService can find the serial service only after discovery; the result comes in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop from either side clears ready, which ends the write thread's loop.
                ready = false;
                setConnectionState(ConnectionState.None);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
            // A missing service and a missing characteristic both lead to the error below.
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
            if (characteristic == null) {
                reportError(ErrorType.DeviceError, "Device error: serial service not found");
                // Only ends the GATT link; the gatt object stays assigned until disconnect closes
                // it.
                gatt.disconnect();
                return;
            }
            serialCharacteristic = characteristic;
            // This enables notifications only on the local side. The device starts sending them
            // once the descriptor below holds ENABLE_NOTIFICATION_VALUE.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            writing = false;
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Nothing is written before the descriptor write completes (onDescriptorWrite).
                writing = true;
                // If the descriptor write cannot be started, onDescriptorWrite never comes. The
                // flag is cleared at once, or the write thread would wait forever.
                if (!gatt.writeDescriptor(config))
                    writing = false;
            }
            // Set before the thread starts, because the thread's loop exits immediately while
            // ready is false.
            ready = true;
            setConnectionState(ConnectionState.Connected);
            BleWriteThread writeThread = new BleWriteThread();
            writeThread.setName("EZGUI_BLE_writingThread");
            writeThread.start();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This callback and the one below, which takes the value as an argument, both feed
            // received; which one is called depends on the platform.
            received(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clearing the flag lets the write thread send the next chunk.
            writing = false;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writing = false;
        }
    };

    /**
     * Called on the GATT callback thread. Each notification's bytes are appended sign-extended and
     * in order, and then the timeout is reset.
     */
    private void received(byte[] value) {
        if (value == null)
            return;
        for (byte b : value)
            pendingReads.add((int) b);
        resetTimeout();
    }

    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        ready = false;
        if (gatt != null) {
            // disconnect and then close release the GATT client. gatt is then nulled, so a second
            // call skips this block.
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        serialCharacteristic = null;
        if (getConnectionState() != ConnectionState.None)
            setConnectionState(ConnectionState.None);
    }

    /**
     * Scans for advertising devices, reporting each new one, and ends the scan after ten seconds.
     * Runs only once the location permission is granted.
     */
    @Override
    public void findDevices(Context context) {
        if (!locationPermissionGranted || bluetoothAdapter == null)
            return;
        // Returns null while Bluetooth is off, and then no scan starts.
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        foundDevices.clear();
        setConnectionState(ConnectionState.Scanning);
        scanner.startScan(scanCallback);
        // Ten seconds later the same callback object stops the scan, and the list is reported as
        // final.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                setConnectionState(ConnectionState.ScanningEnd);
                reportFoundDevices(new ArrayList<>(foundDevices), false);
            }
        }, SCAN_PERIOD_MS);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Results repeat for a device while it advertises, so only the first result per
            // address is added and reported.
            for (DeviceInfo info : foundDevices) {
                if (info.getAddress().equals(device.getAddress()))
                    return;
            }
            // The third value is the signal strength of that first result; later results for the
            // same device do not update it.
            foundDevices.add(new DeviceInfo(device.getName(), device.getAddress(), result.getRssi()));
            reportFoundDevices(new ArrayList<>(foundDevices), true);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(logTag, "onScanFailed: " + errorCode);
            // Ends the scan state and reports what was found so far. The delayed stop posted by
            // findDevices still runs afterwards.
            setConnectionState(ConnectionState.ScanningEnd);
            reportFoundDevices(new ArrayList<>(foundDevices), false);
        }
    };

    /**
     * Sends pendingWrites in pieces of at most 20 bytes, each after the previous write was
     * confirmed. A piece the stack refuses goes out again.
     */
    private class BleWriteThread extends Thread {
        /**
         * Kept across passes when the stack refuses it, so its bytes are neither lost nor
         * overtaken by later ones.
         */
        private byte[] chunk;

        @Override
        public void run() {
            while (ready) {
                checkTimeout();
                try {
                    // Sends only once the previous characteristic or descriptor write has been
                    // confirmed.
                    if (!writing && (chunk != null || pendingWrites.size() > 0)) {
                        if (chunk == null) {
                            synchronized (pendingWrites) {
                                // Takes up to 20 queued bytes; with 45 waiting, chunks of 20, 20
                                // and 5 go out in that order.
                                chunk = new byte[Math.min(MAX_WRITE, pendingWrites.size())];
                                for (int i = 0; i < chunk.length; i++)
                                    chunk[i] = (byte) (pendingWrites.poll() & 0xFF);
                            }
                        }
                        // Set before the call, because the confirmation can arrive on another
                        // thread before writeCharacteristic returns.
                        writing = true;
                        serialCharacteristic.setValue(chunk);
                        if (gatt.writeCharacteristic(serialCharacteristic)) {
                            chunk = null;
                        } else {
                            // The flag is cleared here because a refused write brings no
                            // onCharacteristicWrite. The 1 ms pause keeps the retry of the same
                            // chunk from spinning.
                            writing = false;
                            Thread.sleep(1);
                        }
                    } else
                        Thread.sleep(1);
                } catch (Exception e) {
                    // An exception after disconnect, such as from gatt having been set to null,
                    // ends the thread without an error report.
                    if (!ready)
                        break;
                    Log.e(logTag, "run: ", e);
                    reportError(ErrorType.WriteError, "write error");
                    ready = false;
                    setConnectionState(ConnectionState.None);
                }
            }
        }
    }
}
