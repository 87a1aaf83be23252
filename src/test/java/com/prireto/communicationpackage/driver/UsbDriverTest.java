/*
 * Runs the USB serial driver against Robolectric's UsbManager shadow. attach registers a fake
 * device. connect builds the driver from USB settings, starts connecting, answers the permission
 * request by broadcasting com.USB_PERMISSION, then idles the main looper so the driver's receiver
 * runs before any assertion. The tests cover a granted connection with bytes both ways, a refused
 * permission, a detach broadcast, an unsupported device, a hub, and no device at all.
 */
package com.prireto.communicationpackage.driver;

import static com.prireto.communicationpackage.DriverRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.prireto.communicationpackage.DriverRecorder;
import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionDriver.ConnectionState;
import com.prireto.communicationpackage.connection.ConnectionSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbDriverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);

    /** A device with one interface of the given class holding a bulk endpoint each way. */
    private UsbDevice attach(int vendorId, int productId, int interfaceClass) {
        // Endpoint address 0x81 has the direction bit set, so it is the bulk IN endpoint and 0x02
        // is bulk OUT; both use 64-byte packets, which is why incoming test data fills 64 bytes.
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "serial", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // Registering with the shadow makes the device appear in the device list that UsbManager
        // returns.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * The one-element array lets the helper hand back the recorder along with the driver.
     */
    private ConnectionDriver connect(DriverRecorder[] recorder) {
        return connect(recorder, true);
    }

    /** Connects, and the user answers the permission dialog. */
    private ConnectionDriver connect(DriverRecorder[] recorder, boolean granted) {
        ConnectionSettings settings = new ConnectionSettings();
        settings.setConnectionType(ConnectionSettings.ConnectionType.USB);
        ConnectionDriver driver = settings.createDriver(app);
        recorder[0] = new DriverRecorder(driver);
        driver.connect(app);
        // The broadcast plays the user's answer to the dialog; without idling the main looper the
        // receiver would not run and the driver would stay waiting.
        app.sendBroadcast(new Intent("com.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
        return driver;
    }

    @Test
    public void grantedSerialDeviceConnectsAndMovesBytesBothWays() throws Exception {
        attach(6790, 29987, UsbConstants.USB_CLASS_VENDOR_SPEC);
        DriverRecorder[] recorder = new DriverRecorder[1];
        ConnectionDriver driver = connect(recorder);
        // With permission granted, the driver reports PreConnection, Connecting and Connected
        // before the idle returns.
        assertEquals(Arrays.asList(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), recorder[0].states);

        // usbConnection is the driver's open UsbDeviceConnection, read by reflection so the shadow
        // can capture outgoing bytes and feed incoming ones.
        UsbDeviceConnection connection = ReflectionHelpers.getField(driver, "usbConnection");
        driver.writeBytes(new byte[]{0x01, (byte) 0xF0});
        byte[] sent = new byte[2];
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{0x01, (byte) 0xF0}, sent);

        // Robolectric completes a read request only once the whole 64-byte packet has arrived.
        byte[] packet = new byte[64];
        packet[0] = 0x05;
        packet[1] = (byte) 0xFE;
        shadowOf(connection).writeIncomingData(packet);
        // The count is 64, not 2, because the zero padding is buffered too; only the first two
        // reads are checked.
        await(() -> driver.getPendingReadCount() == 64);
        assertEquals(0x05, driver.readAndLog());
        assertEquals(0xFE, driver.readAndLog());
        driver.disconnect(app);
        assertEquals(ConnectionState.None, driver.getConnectionState());
    }

    @Test
    public void refusedPermissionEndsTheConnectAttemptWithAnError() {
        attach(6790, 29987, UsbConstants.USB_CLASS_VENDOR_SPEC);
        DriverRecorder[] recorder = new DriverRecorder[1];
        connect(recorder, false);
        // A refusal records only None, so no earlier state reaches the listener, and exactly one
        // error names the refusal.
        assertEquals(Arrays.asList(ConnectionState.None), recorder[0].states);
        assertEquals(Arrays.asList("Device error: USB permission not granted"), recorder[0].errors);
    }

    @Test
    public void detachDisconnectsAndALaterDisconnectIsHarmless() {
        UsbDevice device = attach(6790, 29987, UsbConstants.USB_CLASS_VENDOR_SPEC);
        DriverRecorder[] recorder = new DriverRecorder[1];
        ConnectionDriver driver = connect(recorder);
        // Detaching the connected device ends the connection by itself; the later disconnect must
        // keep None and not throw.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.None, driver.getConnectionState());
        driver.disconnect(app);
        assertEquals(ConnectionState.None, driver.getConnectionState());
    }

    @Test
    public void deviceOutsideTheTablesAndNotCdcIsNotSupported() {
        // These ids match none of the driver's tables and the interface is vendor-specific rather
        // than CDC, so the driver reports USB_NOT_SUPPORTED and ends in None.
        attach(0x1234, 0x5678, UsbConstants.USB_CLASS_VENDOR_SPEC);
        DriverRecorder[] recorder = new DriverRecorder[1];
        connect(recorder);
        assertEquals(Arrays.asList("Device error: USB_NOT_SUPPORTED"), recorder[0].errors);
        assertEquals(ConnectionState.None, recorder[0].states.get(recorder[0].states.size() - 1));
    }

    @Test
    public void hubsAndHostControllersAreSkipped() {
        // A hub-class device is skipped, so the driver sees listed devices but none it can use,
        // and says so in its first error.
        attach(0x1D6B, 0x0002, UsbConstants.USB_CLASS_HUB);
        DriverRecorder[] recorder = new DriverRecorder[1];
        connect(recorder);
        assertEquals("Device error: There is no USB devices connected (but usb host were listed)", recorder[0].errors.get(0));
    }

    @Test
    public void noDeviceIsReported() {
        // With nothing attached, the first error reports that no device is connected.
        DriverRecorder[] recorder = new DriverRecorder[1];
        connect(recorder);
        assertEquals("Device error: There is no USB devices connected", recorder[0].errors.get(0));
    }
}
