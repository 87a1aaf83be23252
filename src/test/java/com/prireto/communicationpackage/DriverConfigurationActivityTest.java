/*
 * Checks DriverConfigurationActivity end to end under Robolectric. Some tests store a connection
 * type with saveType before starting the activity, and others pass intent extras; each then clicks
 * views and idles the paused main looper so posted UI work and broadcasts land before the
 * assertions. Device searches are fed from Robolectric shadows: WifiManager scan results, bonded
 * and found Bluetooth devices, and LE scanner results. Each search ends by tapping a row and
 * checking that the chosen name is shown.
 */
package com.prireto.communicationpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.communicationpackage.connection.ConnectionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DriverConfigurationActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every feature the activity checks is switched on, so each connection radio can appear; a
        // test that needs one missing turns it off after setUp, as the radio test does for USB
        // host.
        for (String feature : new String[]{PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE,
                PackageManager.FEATURE_USB_HOST, PackageManager.FEATURE_WIFI}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
    }

    /**
     * Works for any TextView subclass, EditText included, and returns its text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task already queued on the paused main looper, which is how posted UI updates and
     * delivered broadcasts take effect before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads first so only the type changes and every other stored value survives; the saved type
     * is what the next activity start reads, and it decides what Find devices scans for.
     */
    private void saveType(ConnectionSettings.ConnectionType type) {
        ConnectionSettings settings = new ConnectionSettings();
        settings.load(app);
        settings.setConnectionType(type);
        settings.save(app);
    }

    @Test
    public void formShowsSavedSettingsAndSavesThemWhenLeft() {
        // setup drives create, start and resume; with nothing saved yet, the form shows its
        // default address, port and baud rate.
        ActivityController<DriverConfigurationActivity> controller = Robolectric.buildActivity(DriverConfigurationActivity.class).setup();
        Activity activity = controller.get();
        assertEquals("192.168.4.1", text(activity, R.id.editTextWiFiAddress));
        assertEquals("23", text(activity, R.id.editTextWiFiPort));
        assertEquals("115200", ((Spinner) activity.findViewById(R.id.spinnerSerialPortBaudRates)).getSelectedItem());

        // Clicking a radio switches which settings block shows: USB shows the serial block and
        // hides Find devices, while Wi-Fi shows its own block and hides the serial one.
        activity.findViewById(R.id.radioUSB).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutConnectionSettingsSerialPort).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonFindDevices).getVisibility());
        activity.findViewById(R.id.radioWiFi).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutConnectionSettingsWiFi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutConnectionSettingsSerialPort).getVisibility());

        ((EditText) activity.findViewById(R.id.editTextWiFiAddress)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.editTextWiFiPort)).setText("port");
        ((EditText) activity.findViewById(R.id.editTextNameToConnect)).setText("bench");
        ((Spinner) activity.findViewById(R.id.spinnerSerialPortBaudRates)).setSelection(0);
        // Leaving the activity is what saves the form; the port text "port" is not a number, so
        // the reopened form still shows 23, while selection 0 of the baud list comes back as 9600.
        controller.pause().stop().destroy();

        // A fresh activity has no state of its own, so everything it shows here comes from what
        // the first one saved.
        Activity reopened = Robolectric.buildActivity(DriverConfigurationActivity.class).setup().get();
        assertTrue(((RadioButton) reopened.findViewById(R.id.radioWiFi)).isChecked());
        assertEquals("127.0.0.1", text(reopened, R.id.editTextWiFiAddress));
        assertEquals("23", text(reopened, R.id.editTextWiFiPort));
        assertEquals("bench", text(reopened, R.id.editTextNameToConnect));
        assertEquals("9600", ((Spinner) reopened.findViewById(R.id.spinnerSerialPortBaudRates)).getSelectedItem());
    }

    @Test
    public void radioShowsOnlyWhereExtraAndHardwareAllow() {
        // USB host is turned off while all three extras ask for their radios: Bluetooth and Wi-Fi
        // show, USB stays hidden for lack of hardware, and Bluetooth LE stays hidden because no
        // BLE extra is passed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        Intent intent = new Intent(app, DriverConfigurationActivity.class)
                .putExtra("BTVisible", true).putExtra("USBVisible", true).putExtra("WiFiVisible", true);
        Activity activity = Robolectric.buildActivity(DriverConfigurationActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioBluetooth).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.radioBluetoothLE).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.radioUSB).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioWiFi).getVisibility());
    }

    @Test
    public void findDevicesWithWifiAsksLocationThenListsNetworks() {
        saveType(ConnectionSettings.ConnectionType.Wifi);
        Activity activity = Robolectric.buildActivity(DriverConfigurationActivity.class).setup().get();
        // Without location permission the first click only requests ACCESS_COARSE_LOCATION; the
        // device list view is not in the layout until a search lists something, so findViewById
        // returns null.
        activity.findViewById(R.id.buttonFindDevices).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        idle();
        assertNull(activity.findViewById(R.id.listViewAvailableDevices));

        // Granting the permission and seeding one scan result lets the second click list it as
        // SSID, newline, then BSSID in brackets, with the progress bar hidden once listing is
        // done.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
        network.SSID = "Bench supply";
        network.BSSID = "02:00:00:00:00:01";
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(network));
        activity.findViewById(R.id.buttonFindDevices).performClick();
        idle();

        ListView list = activity.findViewById(R.id.listViewAvailableDevices);
        assertEquals("Bench supply\n[02:00:00:00:00:01]", list.getAdapter().getItem(0).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Tapping a row shows the SSID alone in textViewSelectedDeviceName.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Bench supply", text(activity, R.id.textViewSelectedDeviceName));
    }

    @Test
    public void findDevicesWithWifiShowsNoDeviceFoundForAnEmptyScan() {
        saveType(ConnectionSettings.ConnectionType.Wifi);
        // Permission is granted before the activity starts, so the first click scans straight
        // away; the results broadcast is then sent by hand, and with no networks the list holds
        // one placeholder row with empty brackets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Collections.emptyList());
        Activity activity = Robolectric.buildActivity(DriverConfigurationActivity.class).setup().get();
        activity.findViewById(R.id.buttonFindDevices).performClick();
        idle();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        ListView list = activity.findViewById(R.id.listViewAvailableDevices);
        assertEquals("No device found\n[]", list.getAdapter().getItem(0).toString());

        // The placeholder is no device: tapping it keeps the list open.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(list, activity.findViewById(R.id.listViewAvailableDevices));
    }

    @Test
    public void findDevicesWithBluetoothListsBondedAndDiscoveredDevices() {
        saveType(ConnectionSettings.ConnectionType.Bluetooth);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The bonded device is listed at once, before discovery reports anything.
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bonded).setName("HC-05");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        Activity activity = Robolectric.buildActivity(DriverConfigurationActivity.class).setup().get();
        activity.findViewById(R.id.buttonFindDevices).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listViewAvailableDevices);
        assertEquals("HC-05\n[00:11:22:33:44:55]", list.getAdapter().getItem(0).toString());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(found).setName("Supply BT");
        // ACTION_FOUND appends the discovered device after the bonded one, and DISCOVERY_FINISHED
        // ends the search, so the list holds two rows.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Supply BT\n[00:11:22:33:44:66]", list.getAdapter().getItem(1).toString());
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("Supply BT", text(activity, R.id.textViewSelectedDeviceName));
        // Selecting a row also stores the chosen device, address included, in the activity's
        // connectionSettings field.
        ConnectionSettings saved = ((DriverConfigurationActivity) activity).connectionSettings;
        assertEquals("00:11:22:33:44:66", saved.getDeviceInfo().getAddress());
    }

    @Test
    public void findDevicesWithBluetoothLeListsScannedDevices() {
        saveType(ConnectionSettings.ConnectionType.BluetoothLE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(device).setName("Supply BLE");
        // The result is queued on the shadow LE scanner before the activity exists, so the scan
        // that the click starts reports it.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, 0));
        Activity activity = Robolectric.buildActivity(DriverConfigurationActivity.class).setup().get();
        activity.findViewById(R.id.buttonFindDevices).performClick();
        // Advancing the main looper clock by ten seconds runs tasks posted with a delay in that
        // span; the hidden progress bar afterwards shows the LE scan had ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ListView list = activity.findViewById(R.id.listViewAvailableDevices);
        assertEquals("Supply BLE\n[00:11:22:33:44:77]", list.getAdapter().getItem(0).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Supply BLE", text(activity, R.id.textViewSelectedDeviceName));
    }
}
