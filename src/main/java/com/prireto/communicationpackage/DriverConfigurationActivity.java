/*
 * Hosts the connection settings form and the device picker, swapping them in one container. Launch
 * extras choose which connection types the form may offer. Saved settings are loaded and handed to
 * the form, which edits that same object. Tapping Find Devices reads the form, builds a driver
 * through connect, shows the picker on the back stack and starts a search; the driver listener
 * passes the results to the picker. Choosing a device writes it into the settings and pops back to
 * the form, and onPause reads the form again and saves it.
 */
package com.prireto.communicationpackage;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionSettings;
import com.prireto.communicationpackage.connection.DeviceInfo;
import com.prireto.communicationpackage.connection.DriverListener;

import java.util.ArrayList;

public class DriverConfigurationActivity extends AppCompatActivity {

    /**
     * Replaced by each connect call and null until the first Find Devices tap; permission results
     * go to whichever driver is current.
     */
    ConnectionDriver connectionDriver = null;
    /**
     * Shared with the form from onCreate on: setSettings hands over this object, and readSettings
     * changes and returns it, so both sides see the same values.
     */
    ConnectionSettings connectionSettings = new ConnectionSettings();
    DriverConfigurationFragment driverConfigurationFragment;
    DeviceSelectionFragment deviceSelectionFragment;

    private boolean bluetoothVisible = true;
    private boolean bluetoothLeVisible = true;
    private boolean usbVisible = true;
    private boolean wifiVisible = true;
    private boolean wifiSettingsVisible = true;


    /**
     * The driver listener routes every state, error, message and permission result here.
     */
    private void showStatus(final String status) {
        // Status messages are not displayed.
    }

    /**
     * Returns true only once the driver exists, has its permissions and has a listener; only then
     * does the caller switch to the picker and start the search.
     */
    private boolean connect(ConnectionSettings connectionSettings) {
        connectionDriver = connectionSettings.createDriver(this);

        // When permissions are still missing, this returns before the listener is attached. The
        // driver stays in connectionDriver so onRequestPermissionsResult can reach it, and the
        // search only starts on a later Find Devices tap.
        if (!connectionDriver.requestPermissions(this)) {
            return false;
        }

        connectionDriver.setDriverListener(new DriverListener() {
            @Override
            public void onStateChanged(ConnectionDriver.ConnectionState state) {
                switch (state) {
                    case None:
                        showStatus("State: None");
                        break;
                    case Scanning:
                        showStatus("State: Scanning");
                        break;
                    case PreConnection:
                        showStatus("State: PreConnection");
                        break;
                    case Connecting:
                        showStatus("State: Connecting");
                        break;
                    case Connected:
                        showStatus("State: Connected");
                        break;
                }
            }

            @Override
            public void onError(ConnectionDriver.ErrorType errorType, String message) {
                switch (errorType) {
                    case Unknown:
                        showStatus("Error :" + message);
                        break;
                    case DeviceNotFoundDuringScan:
                        showStatus("Error :" + message);
                        break;
                    case DeviceNotAvailable:
                        showStatus("Error :" + message);
                        break;
                    case DeviceError:
                        showStatus("Error :" + message);
                        break;
                    case ReadError:
                        showStatus("Error :" + message);
                        break;
                    case WriteError:
                        showStatus("Error :" + message);
                        break;
                    case DeviceNotConfigured:
                        showStatus("Error :" + message);
                        break;
                }
            }

            @Override
            public void onMessage(String message) {
                showStatus(message);
            }

            @Override
            public void onPermissionResult(String permission, int result) {
                showStatus(permission + " - " + (result == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
            }

            // Scan results go straight to the picker, which drops them while it is not on screen.
            @Override
            public void onDevicesFound(ArrayList<DeviceInfo> devices, boolean isScanning) {
                deviceSelectionFragment.populateList(devices, isScanning);
            }
        });

        return true;
    }


    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parse configuration arguments
        Bundle extras = getIntent().getExtras();
        // Bundle.getBoolean returns false for a missing key. So once any extras are passed, each
        // option whose key is absent is hidden; with no extras at all, every option keeps its
        // default of true.
        if (extras != null) {
            bluetoothVisible = extras.getBoolean("BTVisible");
            bluetoothLeVisible = extras.getBoolean("BTLEVisible");
            usbVisible = extras.getBoolean("USBVisible");
            wifiVisible = extras.getBoolean("WiFiVisible");
            wifiSettingsVisible = extras.getBoolean("WiFiSettingsVisible");
        }

        setContentView(R.layout.activity_driver_configuration);
        setTitle("Connection Settings");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        driverConfigurationFragment = new DriverConfigurationFragment();
        deviceSelectionFragment = new DeviceSelectionFragment();

        // Settings must be loaded and set on the form before the form's view is created, because
        // the form fills its fields from them on creation.
        connectionSettings.load(this);

        driverConfigurationFragment.setSettings(connectionSettings);
        driverConfigurationFragment.setBluetoothEnabled(bluetoothVisible);
        driverConfigurationFragment.setBluetoothLeEnabled(bluetoothLeVisible);
        driverConfigurationFragment.setUsbEnabled(usbVisible);
        driverConfigurationFragment.setWifiEnabled(wifiVisible);
        // The WiFiSettingsVisible extra drives the form's device search section, which the form
        // checks only for the BluetoothLE type.
        driverConfigurationFragment.setDeviceSearchVisible(wifiSettingsVisible);

        driverConfigurationFragment.setFindDevicesListener(new DriverConfigurationFragment.OnFindDevicesListener() {
            @Override
            public void onFindDevicesClicked() {
                // Takes the form's current values, including a connection type just chosen, so the
                // driver matches what is on screen.
                ConnectionSettings connectionSettings = driverConfigurationFragment.readSettings();

                if (connect(connectionSettings)) {
                    // Added to the back stack so that back, or the popBackStack after a device
                    // choice, returns to the form.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentContainer, deviceSelectionFragment)
                            .addToBackStack(null)
                            .commit();

                    connectionDriver.findDevices(DriverConfigurationActivity.this);
                }
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, driverConfigurationFragment).commit();

        deviceSelectionFragment.setListener(new DeviceSelectionFragment.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(DeviceInfo deviceInfo) {
                // Updates the activity's settings object, which is the same one the form holds.
                // Popping the back stack then recreates the form's view, and its first fill shows
                // the new device name.
                connectionSettings.setDeviceInfo(deviceInfo);
                driverConfigurationFragment.setSettings(connectionSettings);
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reading the form first keeps edits typed since the last read. readSettings returns the
        // same shared object, so the field still points at it.
        connectionSettings = driverConfigurationFragment.readSettings();
        connectionSettings.save(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the driver from the latest connect call, which is the one that asked for
        // the permissions.
        connectionDriver.onPermissionsResult(requestCode, permissions, grantResults);
    }
}
