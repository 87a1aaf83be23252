package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.felhr.deviceids.CH34xIds;
import com.felhr.deviceids.CP210xIds;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB-serial library: a serial port over a USB device's bulk endpoints. The chip
 * is picked by the id tables in com.felhr.deviceids (CH34xIds, CP210xIds), else a device with a
 * communications interface is taken as CDC, else the device is not supported. Writes go out with
 * bulkTransfer; reads come in through a queued UsbRequest on a reader thread. Line settings are
 * sent as the CP210x and CDC requests; a CH34x keeps the line settings the chip has.
 */
public class UsbSerialDevice implements UsbSerialInterface {
    private static final int CH34X = 1, CP210X = 2;
    private static final int TIMEOUT_MS = 1000;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private final int chip;
    protected UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest readRequest;
    private volatile boolean reading;
    protected int baudRate = 9600;
    protected int dataBits = DATA_BITS_8;
    protected int stopBits = STOP_BITS_1;
    protected int parity = PARITY_NONE;

    UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int chip) {
        this.device = device;
        this.connection = connection;
        this.chip = chip;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        if (CH34xIds.isDeviceSupported(vendorId, productId)) {
            return new UsbSerialDevice(device, connection, CH34X);
        }
        if (CP210xIds.isDeviceSupported(vendorId, productId)) {
            return new UsbSerialDevice(device, connection, CP210X);
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return new CDCSerialDevice(device, connection);
            }
        }
        // FTDI and PL2303 devices, which the library also drives, are not recognised here and get
        // null unless they have a communications interface.
        return null;
    }

    /**
     * Opens the port: claims the first interface with a bulk endpoint each way and sends the line
     * settings. False when there is no such interface or it cannot be claimed.
     */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount() && outEndpoint == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                dataInterface = usbInterface;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (outEndpoint == null || connection == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        if (chip == CP210X) {
            // IFC_ENABLE
            connection.controlTransfer(0x41, 0x00, 0x0001, dataInterface.getId(), null, 0, TIMEOUT_MS);
        }
        applyLineSettings();
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyLineSettings();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyLineSettings();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applyLineSettings();
    }

    public void setParity(int parity) {
        this.parity = parity;
        applyLineSettings();
    }

    /** Flow control: only "off" is offered, which needs no request. */
    public void setFlowControl(int flowControl) {
    }

    protected void applyLineSettings() {
        if (chip != CP210X || dataInterface == null) {
            return;
        }
        byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        // SET_BAUDRATE, then SET_LINE_CTL: data bits, parity and stop bits (0 = one stop bit)
        connection.controlTransfer(0x41, 0x1E, 0, dataInterface.getId(), baud, baud.length, TIMEOUT_MS);
        int lineControl = (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0);
        connection.controlTransfer(0x41, 0x03, lineControl, dataInterface.getId(), null, 0, TIMEOUT_MS);
    }

    /** Starts a reader thread that hands every received chunk to the callback. */
    public void read(final UsbReadCallback callback) {
        readRequest = new UsbRequest();
        readRequest.initialize(connection, inEndpoint);
        reading = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                    if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
                        break;
                    }
                    if (buffer.position() > 0 && reading) {
                        byte[] data = new byte[buffer.position()];
                        buffer.rewind();
                        buffer.get(data);
                        callback.onReceivedData(data);
                    }
                }
            }
        });
        reader.setName("UsbSerialReader");
        reader.start();
    }

    /**
     * Sends the bytes at once and returns the bulkTransfer count. The library's write returns
     * nothing and queues the bytes for its own writer thread.
     */
    public int write(byte[] data) {
        if (data.length == 0) {
            return 0;
        }
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MS);
    }

    public void close() {
        reading = false;
        if (readRequest != null) {
            readRequest.close();
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }
}
