/*
 * Shows a list of found devices and reports the one the user taps. The host calls populateList
 * each time a scan reports results. Each call builds a new adapter over the given list and sets it
 * on the list view found in onCreateView. On a tap, the matching entry goes to the listener set
 * through setListener. The progress bar stays until a call reports that scanning has stopped.
 */
package com.prireto.communicationpackage;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prireto.communicationpackage.connection.DeviceInfo;

import java.util.ArrayList;
import java.util.Objects;

public class DeviceSelectionFragment extends Fragment {
    ListView deviceList;
    TextView title;
    ProgressBar progressBar;

    ArrayAdapter<DeviceInfo> adapter;

    /**
     * Receives the tapped device; while it is unset, taps are ignored.
     */
    private OnDeviceSelectedListener listener;

    public void setListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    public void populateList(ArrayList<DeviceInfo> devices, boolean isScanning) {
        // Calls made while the fragment is not shown are dropped. This also keeps the view fields,
        // which are set only in onCreateView, from being used before they exist.
        if (!isVisible())
            return;
        Log.d("aaa", "populateList: Fragment not visible");
        Log.d("aaa", "populateList: ");

        // The placeholder is added to the caller's list itself. It gets no click listener, so
        // tapping it selects nothing.
        boolean found = !devices.isEmpty();
        if (devices.isEmpty()) {
            devices.add(new DeviceInfo("No device found", "", 0));
        }

        // requireNonNull throws if the fragment has no context. The adapter is backed by the
        // caller's list rather than by a copy of it.
        adapter = new ArrayAdapter<DeviceInfo>(Objects.requireNonNull(getContext()), android.R.layout.simple_list_item_1, android.R.id.text1, devices);

        deviceList.setAdapter(adapter);

        if (found) {
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                    if (listener != null) {
                        // Reads the adapter field at click time, so position i is looked up in the
                        // list from the latest populateList call.
                        DeviceInfo deviceInfo = adapter.getItem(i);
                        listener.onDeviceSelected(deviceInfo);
                    }
                }
            });
        }

        // With isScanning true the bar's visibility is left as it is; nothing here shows the bar
        // again once it is hidden.
        if (!isScanning) {
            progressBar.setVisibility(View.GONE);
        }
    }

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

        // These three views are cached for populateList and stay null until the view is created.
        View view = inflater.inflate(R.layout.device_selection_fragment_layout, container, false);
        deviceList = view.findViewById(R.id.listViewAvailableDevices);
        title = view.findViewById(R.id.title);
        progressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceInfo deviceInfo);
    }
}
