/*
 * Checks how ConnectionSettings stores the connection type in the shared preferences file named
 * after the package: each type is written as a fixed int under CONNECTION_TYPE and read back into
 * a fresh instance, and a stored code with no matching type leaves the instance's current type
 * untouched.
 */
package com.prireto.communicationpackage.connection;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("com.prireto.communicationpackage", Context.MODE_PRIVATE);

    @Test
    public void typesAreStoredAsFixedCodesAndReadBack() {
        ConnectionSettings.ConnectionType[] types = {ConnectionSettings.ConnectionType.Bluetooth,
                ConnectionSettings.ConnectionType.Wifi, ConnectionSettings.ConnectionType.USB,
                ConnectionSettings.ConnectionType.BluetoothLE};
        // The array order is the code table (Bluetooth 0, Wifi 1, USB 2, BluetoothLE 3), so the
        // loop index is the int expected in preferences.
        for (int code = 0; code < types.length; code++) {
            ConnectionSettings settings = new ConnectionSettings();
            settings.setConnectionType(types[code]);
            settings.save(app);
            assertEquals(code, preferences.getInt("CONNECTION_TYPE", -1));
            ConnectionSettings loaded = new ConnectionSettings();
            loaded.load(app);
            assertEquals(types[code], loaded.getConnectionType());
        }
    }

    @Test
    public void unknownStoredCodeKeepsTheCurrentType() {
        // commit writes synchronously, so 9 is in place before load reads it; load keeps USB
        // because 9 maps to no type.
        preferences.edit().putInt("CONNECTION_TYPE", 9).commit();
        ConnectionSettings settings = new ConnectionSettings();
        settings.setConnectionType(ConnectionSettings.ConnectionType.USB);
        settings.load(app);
        assertEquals(ConnectionSettings.ConnectionType.USB, settings.getConnectionType());
    }
}
