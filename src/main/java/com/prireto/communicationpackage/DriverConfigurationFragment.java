/*
 * Edits connection settings on a form: connection type buttons, WiFi address, port and password, a
 * name field and a serial baud rate. The host must call setSettings and the enable setters before
 * the view is created. onCreateView hides the buttons for types that are disabled or lack
 * hardware, then calls updateUi to fill the form from the settings. Choosing a type stores it and
 * reruns updateUi, which shows that type's sections. readSettings copies the form back into the
 * same settings object and returns it, and Find Devices taps go to the listener from
 * setFindDevicesListener.
 */
package com.prireto.communicationpackage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prireto.communicationpackage.connection.ConnectionSettings;
import com.prireto.communicationpackage.connection.HardwareFeatures;

public class DriverConfigurationFragment extends Fragment {
    private TextView selectedDeviceName;
    private Button findDevicesButton;

    private RadioGroup connectionTypeGroup;
    private RadioButton bluetoothButton;
    private RadioButton bluetoothLeButton;
    private RadioButton usbButton;
    private RadioButton wifiButton;

    private LinearLayout serialPortSettings;
    private LinearLayout wifiSettings;
    private LinearLayout deviceSearchSettings;

    private EditText wifiAddress;
    private EditText wifiPort;
    private EditText wifiPassword;
    private EditText nameToConnect;
    private Spinner baudRateSpinner;

    /**
     * Held by reference, not copied: readSettings and the type listener write into the object the
     * host passed in.
     */
    private ConnectionSettings settings;

    private OnFindDevicesListener findDevicesListener;

    /**
     * The enable flags are read only in onCreateView, so changing them after the view exists has
     * no effect until the view is created again.
     */
    private boolean bluetoothEnabled = true;
    private boolean usbEnabled = true;
    private boolean wifiEnabled = true;
    private boolean bluetoothLeEnabled = true;
    /**
     * Used only for the BluetoothLE type; the other types set the search section's visibility
     * without it.
     */
    private boolean deviceSearchVisible = true;


    /**
     * Brings the form in line with settings. The switch picks which sections and buttons show for
     * the connection type and checks that type's button. The text fields and the baud rate are
     * then filled from the stored values.
     */
    private void updateUi() {
        switch (settings.getConnectionType()) {
            case Bluetooth:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettings.setVisibility(View.GONE);
                wifiSettings.setVisibility(View.GONE);
                deviceSearchSettings.setVisibility(View.VISIBLE);
                bluetoothButton.setChecked(true);
                bluetoothLeButton.setChecked(false);
                usbButton.setChecked(false);
                wifiButton.setChecked(false);
                break;

            case BluetoothLE:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettings.setVisibility(View.GONE);
                wifiSettings.setVisibility(View.GONE);

                if (deviceSearchVisible) {
                    deviceSearchSettings.setVisibility(View.VISIBLE);
                } else {
                    deviceSearchSettings.setVisibility(View.GONE);
                }

                bluetoothButton.setChecked(false);
                bluetoothLeButton.setChecked(true);
                usbButton.setChecked(false);
                wifiButton.setChecked(false);

                break;

            case Wifi:
                findDevicesButton.setVisibility(View.VISIBLE);
                serialPortSettings.setVisibility(View.GONE);
                wifiSettings.setVisibility(View.VISIBLE);
                deviceSearchSettings.setVisibility(View.VISIBLE);
                bluetoothButton.setChecked(false);
                bluetoothLeButton.setChecked(false);
                usbButton.setChecked(false);
                wifiButton.setChecked(true);
                break;

            case USB:
                // USB gets the serial port section with its baud rate, and no Find Devices button.
                findDevicesButton.setVisibility(View.GONE);
                serialPortSettings.setVisibility(View.VISIBLE);
                wifiSettings.setVisibility(View.GONE);
                deviceSearchSettings.setVisibility(View.GONE);
                bluetoothButton.setChecked(false);
                bluetoothLeButton.setChecked(false);
                usbButton.setChecked(true);
                wifiButton.setChecked(false);
                break;
        }

        // getDeviceInfo must not return null here, or this throws; the host replaces the device
        // info when one is picked from the device list.
        selectedDeviceName.setText(settings.getDeviceInfo().getName());
        wifiAddress.setText(settings.getWifiIp());
        wifiPassword.setText(settings.getWifiPassword());
        // The port is an int, so it is written out as decimal text, for example 23 becomes "23".
        wifiPort.setText(String.valueOf(settings.getWifiPort()));
        nameToConnect.setText(settings.getDriverName());

        // Selects the entry whose text equals the saved rate: a saved 9600 matches an item "9600".
        // When no entry matches, the spinner keeps its current selection.
        for (int i = 0; i < baudRateSpinner.getCount(); i++) {
            String baudRate = baudRateSpinner.getItemAtPosition(i).toString();
            if (baudRate.equals(String.valueOf(settings.getBaudRate()))) {
                baudRateSpinner.setSelection(i);
                break;
            }
        }
    }

    public ConnectionSettings readSettings() {
        // getCheckedRadioButtonId returns -1 when nothing is checked; then no branch matches and
        // the stored type is kept.
        int ct = connectionTypeGroup.getCheckedRadioButtonId();

        if (ct == R.id.radioBluetooth)
            settings.setConnectionType(ConnectionSettings.ConnectionType.Bluetooth);
        else if (ct == R.id.radioBluetoothLE)
            settings.setConnectionType(ConnectionSettings.ConnectionType.BluetoothLE);
        else if (ct == R.id.radioUSB)
            settings.setConnectionType(ConnectionSettings.ConnectionType.USB);
        else if (ct == R.id.radioWiFi)
            settings.setConnectionType(ConnectionSettings.ConnectionType.Wifi);

        settings.setWifiIp(wifiAddress.getText().toString());
        settings.setWifiPassword(wifiPassword.getText().toString());

        // Falls back to port 23 when the port field holds no valid number
        try {
            // Integer.valueOf throws NumberFormatException for text like "" or "abc", which lands
            // in the catch below.
            settings.setWifiPort(Integer.valueOf(wifiPort.getText().toString()));
        } catch (Exception e) {
            settings.setWifiPort(23);
        }

        // parseInt expects every spinner entry to be plain decimal text; a non-numeric entry, or
        // no selection at all, makes this throw.
        settings.setBaudRate(Integer.parseInt(baudRateSpinner.getSelectedItem().toString()));
        settings.setDriverName(nameToConnect.getText().toString());

        // Returns the same object given to setSettings, now updated, so the caller and this
        // fragment share it.
        return settings;
    }

    public void setSettings(ConnectionSettings settings) {
        this.settings = settings;
    }

    public void setFindDevicesListener(OnFindDevicesListener listener) {
        findDevicesListener = listener;
    }

    public void setBluetoothEnabled(boolean enabled) {
        bluetoothEnabled = enabled;
    }

    public void setBluetoothLeEnabled(boolean enabled) {
        bluetoothLeEnabled = enabled;
    }

    public void setUsbEnabled(boolean enabled) {
        usbEnabled = enabled;
    }

    public void setWifiEnabled(boolean enabled) {
        wifiEnabled = enabled;
    }

    public void setDeviceSearchVisible(boolean visible) { deviceSearchVisible = visible; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_driver_configuration, container, false);

        findDevicesButton = view.findViewById(R.id.buttonFindDevices);
        // The click only forwards to the listener; reading the settings and starting a search are
        // left to the listener.
        findDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findDevicesListener != null) {
                    findDevicesListener.onFindDevicesClicked();
                }
            }
        });

        connectionTypeGroup = view.findViewById(R.id.radioGroupConnectionType);

        selectedDeviceName = view.findViewById(R.id.textViewSelectedDeviceName);
        serialPortSettings = view.findViewById(R.id.LinearLayoutConnectionSettingsSerialPort);
        wifiSettings = view.findViewById(R.id.LinearLayoutConnectionSettingsWiFi);
        deviceSearchSettings = view.findViewById(R.id.LinearLayoutDeviceSearch);

        wifiAddress = view.findViewById(R.id.editTextWiFiAddress);
        wifiPassword = view.findViewById(R.id.EditTextWifiPassword);
        wifiPort = view.findViewById(R.id.editTextWiFiPort);
        nameToConnect = view.findViewById(R.id.editTextNameToConnect);

        bluetoothButton = view.findViewById(R.id.radioBluetooth);
        bluetoothLeButton = view.findViewById(R.id.radioBluetoothLE);
        usbButton = view.findViewById(R.id.radioUSB);
        wifiButton = view.findViewById(R.id.radioWiFi);

        // Each button shows only when the host allows that type and the device has the hardware
        // for it. A type whose button is hidden can still be the saved type, and updateUi still
        // checks its button.
        if (bluetoothEnabled && HardwareFeatures.hasBluetooth(getContext())) {
            bluetoothButton.setVisibility(View.VISIBLE);
        } else {
            bluetoothButton.setVisibility(View.GONE);
        }

        if (bluetoothLeEnabled && HardwareFeatures.hasBluetoothLe(getContext())) {
            bluetoothLeButton.setVisibility(View.VISIBLE);
        } else {
            bluetoothLeButton.setVisibility(View.GONE);
        }

        if (usbEnabled && HardwareFeatures.hasUsbHost(getContext())) {
            usbButton.setVisibility(View.VISIBLE);
        } else {
            usbButton.setVisibility(View.GONE);
        }

        if (wifiEnabled && HardwareFeatures.hasWifi(getContext())) {
            wifiButton.setVisibility(View.VISIBLE);
        } else {
            wifiButton.setVisibility(View.GONE);
        }

        baudRateSpinner = view.findViewById(R.id.spinnerSerialPortBaudRates);

        // Stores the chosen type at once so updateUi can switch sections. updateUi also refills
        // the text fields and baud rate from settings, which hold the values from the last
        // readSettings or setSettings call, not any edits typed since.
        connectionTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radioBluetooth)
                    settings.setConnectionType(ConnectionSettings.ConnectionType.Bluetooth);
                else if (i == R.id.radioBluetoothLE)
                    settings.setConnectionType(ConnectionSettings.ConnectionType.BluetoothLE);
                else if (i == R.id.radioUSB)
                    settings.setConnectionType(ConnectionSettings.ConnectionType.USB);
                else if (i == R.id.radioWiFi)
                    settings.setConnectionType(ConnectionSettings.ConnectionType.Wifi);

                updateUi();
            }
        });

        // The first fill needs settings set beforehand; with none, updateUi throws on the null
        // reference.
        updateUi();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the host to react to Find Devices taps.
     */
    public interface OnFindDevicesListener {
        void onFindDevicesClicked();
    }
}
