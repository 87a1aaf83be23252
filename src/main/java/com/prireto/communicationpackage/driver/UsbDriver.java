package com.prireto.communicationpackage.driver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Serial link over one USB device. A permission broadcast opens the port, readCallback queues
 * incoming bytes in pendingReads, and UsbReadWriteThread sends pendingWrites to the device.
 */
public class UsbDriver extends ConnectionDriver {
    private final String logTag = "USB driver";
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialDevice;


    public UsbDriver(Context context) {
        super(context);

        // The receiver is registered here so that attach events can start a port search before
        // connect is called.
        initialize(context);

    }


    @Override
    public void connect(Context context) {
        // Opening is asynchronous. findSerialPort only asks for permission, and the port is opened
        // from usbReceiver once the grant broadcast arrives.
        super.connect(context);
        initialize(context);
        findSerialPort(context);
    }

    /**
     * Every exit leaves the state at Connected or None, and each None path also reports a
     * DeviceError and closes the USB connection.
     */
    private void openPort(int baudRate) {
        setConnectionState(ConnectionState.Connecting);
        try {
            serialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
        } catch (Exception e) {
            if (usbConnection != null)
                usbConnection.close();
            setConnectionState(ConnectionState.None);
            reportError(ErrorType.DeviceError, "Device error: Something went wrong");
            return;
        }

        if (serialDevice != null) {
            boolean open = false;
            // An exception from this call is treated the same as a failed open.
            try {
                open = serialDevice.open();
            } catch (Exception ignored) {
            }
            if (open) {
                serialDevice.setBaudRate(baudRate);
                serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // The read callback is set before the state becomes Connected and before the
                // thread starts, so the first bytes are already queued.
                serialDevice.read(readCallback);
                setConnectionState(ConnectionState.Connected);
                // ready must be true before the thread starts, because its loop condition would
                // otherwise end it at once.
                ready = true;
                new UsbReadWriteThread().start();
            } else {
                // Both branches set None. CDC devices differ only in the error text.
                if (usbConnection != null)
                    usbConnection.close();
                if (serialDevice instanceof CDCSerialDevice) {
                    setConnectionState(ConnectionState.None);
                    reportError(ErrorType.DeviceError, "Device error: CDC_DRIVER_NOT_WORKING");
                } else {
                    setConnectionState(ConnectionState.None);
                    reportError(ErrorType.DeviceError, "Device error: USB_DEVICE_NOT_WORKING");
                }
            }
        } else {
            if (usbConnection != null)
                usbConnection.close();
            setConnectionState(ConnectionState.None);
            reportError(ErrorType.DeviceError, "Device error: USB_NOT_SUPPORTED");
        }
    }

    private void initialize(Context context) {
        registerUsbReceiver(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * This action string must match the one in requestPermission and the check in onReceive. The
     * receiver asks its senders for the app's own signature permission, which the system and this
     * app's permission request hold and other apps do not.
     */
    private void registerUsbReceiver(Context context) {
        // The constructor and connect both register it; a second registration would deliver each
        // broadcast twice and open the port twice.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(usbReceiver, filter, context.getPackageName() + ".permission.USB_PERMISSION", null);
    }

    private void findSerialPort(Context context) {

        Log.d(logTag, "------------------------->findSerialPortDevice");
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        boolean keep = true;
        if (!usbDevices.isEmpty()) { // Looks for an available USB Device

            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                // usbDevice stays set to the chosen device because the permission receiver opens
                // whatever usbDevice holds when the grant arrives.
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();
                // A device is skipped when its vendor ID is 0x1D6B or 0x05C6, or when its product
                // ID is 0x0001, 0x0002, 0x0003 or 0x904C.
                if (deviceVID != 0x1D6B && (devicePID != 0x0001 && devicePID != 0x0002 && devicePID != 0x0003) && deviceVID != 0x05C6 && devicePID != 0x904C) {
                    // There is a device connected to our Android device. Try to open it as a Serial Port.
                    Log.d(logTag, "------------------------->There is a device connected to our Android device. Try to open it as a Serial Port.");
                    requestPermission(context);
                    keep = false;
                } else {
                    // Cleared so that a skipped device is never the one opened by the permission
                    // receiver.
                    usbConnection = null;
                    usbDevice = null;
                }

                // Only the first accepted device gets a permission request.
                if (!keep)
                    break;
            }
            // If keep is still true, every listed device was skipped.
            if (keep) {
                // There is no USB devices connected (but usb host were listed).
                Log.d(logTag, "------------------------->There is no USB devices connected (but usb host were listed)");
                setConnectionState(ConnectionState.None);
                reportError(ErrorType.DeviceError, "Device error: There is no USB devices connected (but usb host were listed)");
            }
        } else {
            // There is no USB devices connected.
            Log.d(logTag, "-------------------------> There is no USB devices connected");
            setConnectionState(ConnectionState.None);
            reportError(ErrorType.DeviceError, "Device error: There is no USB devices connected");
        }
    }

    private void requestPermission(Context context) {
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.USB_PERMISSION")) {
                Log.d(logTag, "------------------------>usbReceiver");
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) { // User accepted our USB connection. Try to open the device as a serial port
                    Log.d(logTag, "------------------------>Permission Granted");
                    // Opens usbDevice as set by the most recent findSerialPort call.
                    usbConnection = usbManager.openDevice(usbDevice); // Here we open the connection to an USB Port
                    setConnectionState(ConnectionState.PreConnection);
                    openPort(getBaudRate());
                } else { // User not accepted our USB connection
                    Log.e(logTag, "------------------------>Permission NOT Granted");
                    setConnectionState(ConnectionState.None);
                    reportError(ErrorType.DeviceError, "Device error: USB permission not granted");
                }
            } else if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // A USB device has been attached. Try to open it as a Serial port
                Log.d(logTag, "------------------------>USB_ATTACHED");
                // Attach events are ignored while a connection is up.
                if (!isConnected()) {
                    // Need to find port
                    findSerialPort(context);
                }
            } else if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Log.d(logTag, "------------------------>USB_DETACHED");
                // disconnect unregisters this receiver, so no further attach events arrive until
                // connect registers it again.
                disconnect(context); // Disconnect from the serial port
            }
        }
    };


    @Override
    public void disconnect(Context context) {
        super.disconnect(context);
        // The read/write loop is stopped before the port and fields are cleared.
        ready = false;
        if (isConnected())
            serialDevice.close(); // close serial port
        usbDevice = null;
        usbConnection = null;
        serialDevice = null;
        // usbReceiver is not registered any more when a detach has already disconnected.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        setConnectionState(ConnectionState.None);
    }

    @Override
    public void findDevices(Context context) {
        // empty
    }

    @Override
    public void writeBytes(byte[] bufferBytes) {

        // While active is true the writer thread skips draining, so it does not start on a
        // half-added buffer.
        active = true;

        synchronized (pendingWrites) {
            // Bytes are stored as sign-extended ints; for example, 0xF0 is stored as -16. The
            // writer casts them back to byte.
            for (byte b : bufferBytes)
                pendingWrites.add((int) b);
        }

        active = false;
    }

    private class UsbReadWriteThread extends Thread {
        @Override
        public void run() {
            setName("EZGUI_USBreadingWritingThread");

            // Once the state is None, this pass still runs and then the loop ends.
            while (ready) {
                if (getConnectionState() == ConnectionState.None)
                    ready = false;

                checkTimeout();
                try {
                    if (!active) {
                        synchronized (pendingWrites) {
                            // The array is sized and filled under the lock, so the size and the
                            // polls agree. With nothing pending, a zero-length array is written.
                            byte[] bufferBytes = new byte[pendingWrites.size()];
                            for (int i = 0; i < bufferBytes.length; i++)
                                bufferBytes[i] = (byte) (pendingWrites.poll() & 0xFF);

                            serialDevice.write(bufferBytes);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here ends the thread and drops the state to None, reported as a
                    // ReadError unless disconnect, which clears ready first, caused it.
                    Log.e(logTag, "run: ", e);
                    e.printStackTrace();
                    if (ready)
                        reportError(ErrorType.ReadError, "read error");
                    setConnectionState(ConnectionState.None);
                    ready = false;
                    break;
                }
            }
        }
    }

    private final UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] bytes) {
            for (byte b : bytes)
                pendingReads.add((int) b);

            // The timeout is reset only while at least one received byte is still unread.
            if (hasPendingReads())
                resetTimeout();
        }
    };


    /**
     * Returns true whenever pendingReads holds at least one unread byte.
     */
    public boolean hasPendingReads() {
        synchronized (pendingReads) {
            return !pendingReads.isEmpty();
        }
    }


    @Override
    public int readByte() {

        synchronized (pendingReads) {
            int receivedByte;
            try {
                // Any exception here, including unboxing an absent element, returns 0. A caller
                // cannot tell that apart from a received 0x00.
                receivedByte = pendingReads.poll();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
                e.printStackTrace();
                return 0;
            }

            // Undoes the sign extension; for example, -16 becomes 240.
            receivedByte &= 0xFF;

            return receivedByte;
        }
    }


    /**
     * USB access is granted per device through the permission broadcast, so this always reports
     * true.
     */
    @Override
    public boolean requestPermissions(Activity activity) {
        // no need to request permissions in USB
        return true;
    }
}
