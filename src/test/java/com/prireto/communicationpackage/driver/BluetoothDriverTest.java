/*
 * Drives the Bluetooth classic and Bluetooth LE drivers that ConnectionSettings.createDriver picks
 * by connection type, against Robolectric's Bluetooth shadows. Each test attaches a DriverRecorder
 * before connect so the full state sequence is caught, and waits with await because connecting
 * finishes on another thread. It then checks bytes both ways and that disconnect returns to None.
 * The driver's private socket and gatt fields are read by reflection to reach the shadows that
 * play the remote side.
 */
package com.prireto.communicationpackage.driver;

import static com.prireto.communicationpackage.DriverRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;

import com.prireto.communicationpackage.DriverRecorder;
import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionDriver.ConnectionState;
import com.prireto.communicationpackage.connection.ConnectionSettings;
import com.prireto.communicationpackage.connection.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDriverTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every driver here targets ADDRESS through the saved DeviceInfo; only the type decides which
     * driver comes back.
     */
    private ConnectionDriver createDriver(ConnectionSettings.ConnectionType type) {
        ConnectionSettings settings = new ConnectionSettings();
        settings.setConnectionType(type);
        settings.setDeviceInfo(new DeviceInfo("Supply", ADDRESS, 0));
        return settings.createDriver(app);
    }

    @Test
    public void serialPortProfileConnectsToTheSavedAddressAndMovesBytesBothWays() throws Exception {
        ConnectionDriver driver = createDriver(ConnectionSettings.ConnectionType.Bluetooth);
        DriverRecorder recorder = new DriverRecorder(driver);
        driver.connect(app);
        // Connecting runs off the test thread, so the test waits for isConnected before checking
        // that the states went PreConnection, Connecting, Connected in that order.
        await(driver::isConnected);
        assertEquals(Arrays.asList(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), recorder.states);

        BluetoothSocket socket = ReflectionHelpers.getField(driver, "socket");
        // Bytes are compared as unsigned ints: (byte) 0xF0 is -16 in Java, but InputStream.read
        // returns 240, which equals 0xF0.
        driver.writeBytes(new byte[]{0x01, (byte) 0xF0});
        InputStream fromDriver = shadowOf(socket).getOutputStreamSink();
        assertEquals(0x01, fromDriver.read());
        assertEquals(0xF0, fromDriver.read());

        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x05, (byte) 0xFE});
        // A pending count of 2 shows the driver's reader has buffered both fed bytes; readAndLog
        // then returns them in order, also unsigned, so 0xFE comes back as 254.
        await(() -> driver.getPendingReadCount() == 2);
        assertEquals(0x05, driver.readAndLog());
        assertEquals(0xFE, driver.readAndLog());

        driver.disconnect(app);
        assertEquals(ConnectionState.None, driver.getConnectionState());
    }

    @Test
    public void bluetoothLeUsesTheSerialCharacteristicOfTheSavedDevice() throws Exception {
        ConnectionDriver driver = createDriver(ConnectionSettings.ConnectionType.BluetoothLE);
        DriverRecorder recorder = new DriverRecorder(driver);
        driver.connect(app);
        // connect must already have opened the GATT client, and it must be aimed at the saved
        // address.
        BluetoothGatt gatt = ReflectionHelpers.getField(driver, "gatt");
        assertEquals(ADDRESS, gatt.getDevice().getAddress());
        // The service exposes the driver's own service and characteristic UUIDs with write and
        // notify, plus one descriptor, and is made discoverable so the driver's service discovery
        // finds it.
        BluetoothGattService service = new BluetoothGattService(BluetoothLeDriver.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothLeDriver.SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);

        // Reporting the link as up lets the driver go on to discover services; await is needed
        // because Connected comes only after that.
        shadowOf(gatt).notifyConnection(ADDRESS);
        await(driver::isConnected);
        assertEquals(Arrays.asList(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), recorder.states);

        // The stack refuses the first tries while it is busy: the request still goes out.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        driver.writeBytes(new byte[]{0x01, 0x03, 0x00});
        // After 100 ms of busy replies the result turns to success, and the last written bytes
        // must equal the full request, which shows the driver retried the same bytes.
        Thread.sleep(100);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        await(() -> Arrays.equals(new byte[]{0x01, 0x03, 0x00}, shadowOf(gatt).getLatestWrittenBytes()));

        // Robolectric's GATT shadow has no remote notifications: the registered callback is called
        // as the stack would call it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial, new byte[]{0x05, (byte) 0xFE});
        // The bytes can be read right after the callback returns, with no await, so the callback
        // itself fills the read buffer.
        assertEquals(0x05, driver.readAndLog());
        assertEquals(0xFE, driver.readAndLog());

        driver.disconnect(app);
        assertEquals(ConnectionState.None, driver.getConnectionState());
    }

    @Test
    public void noSavedAddressIsReportedAsNotConfigured() {
        // Default settings carry no device address, so connect reports exactly one error and the
        // state stays None.
        ConnectionSettings settings = new ConnectionSettings();
        ConnectionDriver driver = settings.createDriver(app);
        DriverRecorder recorder = new DriverRecorder(driver);
        driver.connect(app);
        assertEquals(Arrays.asList("No Bluetooth device selected"), recorder.errors);
        assertEquals(ConnectionState.None, driver.getConnectionState());
    }
}
