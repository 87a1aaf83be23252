package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB-serial library's CDC-ACM device: line settings go out as the class's
 * SET_LINE_CODING request, and opening raises DTR and RTS.
 */
public class CDCSerialDevice extends UsbSerialDevice {
    private static final int TIMEOUT_MS = 1000;

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection, 0);
    }

    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        // SET_CONTROL_LINE_STATE: DTR and RTS on
        connection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, TIMEOUT_MS);
        return true;
    }

    @Override
    protected void applyLineSettings() {
        if (dataInterface == null) {
            return;
        }
        // SET_LINE_CODING: baud rate (little endian), stop bits (0 = one), parity, data bits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, TIMEOUT_MS);
    }
}
