/*
 * Exercises the Wi-Fi driver against a real loopback ServerSocket and Robolectric's WifiManager
 * and ConnectivityManager shadows. JUnit builds a new instance per test, so each test gets its own
 * server on a free port. createDriver writes that port into the settings and keeps the driver so
 * tearDown can disconnect it before closing the server. A DeviceInfo with an empty name makes the
 * driver open the socket directly, while a non-empty name makes it join that Wi-Fi network first
 * and wait for network broadcasts.
 */
package com.prireto.communicationpackage.driver;

import static com.prireto.communicationpackage.DriverRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.prireto.communicationpackage.DriverRecorder;
import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionDriver.ConnectionState;
import com.prireto.communicationpackage.connection.ConnectionSettings;
import com.prireto.communicationpackage.connection.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiDriverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerSocket server;
    private ConnectionDriver driver;

    public WifiDriverTest() throws Exception {
        // Port 0 asks the system for any free port, a backlog of 1 fits the single driver
        // connection, and binding to loopback keeps it on the test machine.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting first stops the driver's threads before the server socket they talk to
        // goes away.
        if (driver != null) {
            driver.disconnect(app);
        }
        server.close();
    }

    private ConnectionDriver createDriver(DeviceInfo device, String wifiPassword) {
        ConnectionSettings settings = new ConnectionSettings();
        // Loading first keeps any other stored values; everything the driver needs to reach the
        // server is then set explicitly.
        settings.load(app);
        settings.setConnectionType(ConnectionSettings.ConnectionType.Wifi);
        settings.setWifiIp("127.0.0.1");
        settings.setWifiPort(server.getLocalPort());
        settings.setDeviceInfo(device);
        settings.setWifiPassword(wifiPassword);
        driver = settings.createDriver(app);
        return driver;
    }

    @Test
    public void connectsToTheConfiguredAddressAndMovesBytesBothWays() throws Exception {
        DriverRecorder recorder = new DriverRecorder(createDriver(new DeviceInfo("", "", 0), ""));
        driver.connect(app);
        Socket peer = server.accept();
        await(driver::isConnected);
        assertEquals(Arrays.asList(ConnectionState.PreConnection, ConnectionState.Connecting, ConnectionState.Connected), recorder.states);

        driver.writeBytes(new byte[]{0x01, (byte) 0xF0});
        InputStream fromDriver = peer.getInputStream();
        assertEquals(0x01, fromDriver.read());
        assertEquals(0xF0, fromDriver.read());

        peer.getOutputStream().write(new byte[]{0x05, (byte) 0xFE});
        await(() -> driver.getPendingReadCount() == 2);
        // Incoming bytes also reset the timeout listener, so the reset count must rise above zero.
        await(() -> recorder.resets.get() > 0);
        assertEquals(0x05, driver.readAndLog());
        assertEquals(0xFE, driver.readAndLog());

        driver.disconnect(app);
        assertEquals(ConnectionState.None, driver.getConnectionState());
        peer.close();
    }

    @Test
    public void silenceIsReportedAsTimeoutAtMostOncePerPeriod() throws Exception {
        DriverRecorder recorder = new DriverRecorder(createDriver(new DeviceInfo("", "", 0), ""));
        // With a 300 ms period and 1000 ms of silence there is room for three full periods, so one
        // to three elapsed reports show that silence is reported, but not more than once per
        // period.
        driver.setTimeoutMs(300);
        driver.connect(app);
        Socket peer = server.accept();
        await(driver::isConnected);
        Thread.sleep(1000);
        int timeouts = recorder.timeouts.get();
        assertTrue("timeouts: " + timeouts, timeouts >= 1 && timeouts <= 3);
        peer.close();
    }

    @Test
    public void disconnectWithinTheReconnectWaitKeepsTheReconnectLoopFromStarting() throws Exception {
        createDriver(new DeviceInfo("", "", 0), "");
        driver.connect(app);
        driver.disconnect(app);
        // The sleep runs 5.3 s after an immediate disconnect; reconnectRunning, read by
        // reflection, must still be false.
        Thread.sleep(5300);
        assertFalse(ReflectionHelpers.<Boolean>getField(driver, "reconnectRunning"));
    }

    /** The system reports the joined Wi-Fi network as connected. */
    private void networkStateChanged() {
        // The NetworkInfo says a Wi-Fi network is CONNECTED; idling the main looper delivers the
        // broadcast to the driver's receiver.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectDuringTheWifiJoinOrSocketBindingDropsTheirListeners() {
        createDriver(new DeviceInfo("BenchAP", "", 0), "secret");
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        driver.connect(app);
        // Disconnecting right after connect, before any broadcast, means the two later broadcasts
        // find no listener, so no network callback is ever registered.
        driver.disconnect(app);
        networkStateChanged();
        networkStateChanged();
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());

        // The first broadcast after registering is skipped; the second completes the join.
        driver.connect(app);
        networkStateChanged();
        networkStateChanged();
        // Exactly one callback shows that the completed join registered a network callback;
        // disconnect must unregister it.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        driver.disconnect(app);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void deviceAddressJoinsThatWifiNetworkFirst() {
        createDriver(new DeviceInfo("BenchAP", "", 0), "secret");
        // WifiConfiguration keeps SSID and key in double quotes, so the device name and password
        // are stored quoted; the driver enables that network by its id and stays Connecting while
        // the join is pending.
        driver.connect(app);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"BenchAP\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals(ConnectionState.Connecting, driver.getConnectionState());
    }
}
