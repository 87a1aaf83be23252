/*
 * Collects every callback a connection driver makes into lists and counters so tests can assert on
 * what was reported and in what order. The driver's worker threads add to these while the test
 * thread reads them, which is why the lists are synchronized and the counters atomic; await
 * bridges the two threads by polling.
 */
package com.prireto.communicationpackage;

import static org.junit.Assert.assertTrue;

import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.DeviceInfo;
import com.prireto.communicationpackage.connection.DriverListener;
import com.prireto.communicationpackage.connection.TimeoutListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helper: records what a driver reports, from any thread. */
public class DriverRecorder implements DriverListener, TimeoutListener {
    public final List<ConnectionDriver.ConnectionState> states = Collections.synchronizedList(new ArrayList<>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    public final List<ArrayList<DeviceInfo>> deviceLists = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger resets = new AtomicInteger();
    public final AtomicInteger timeouts = new AtomicInteger();

    /**
     * Registers itself as both the driver listener and the timeout listener, so it must be created
     * before connect to catch the first state change.
     */
    public DriverRecorder(ConnectionDriver driver) {
        driver.setDriverListener(this);
        driver.setTimeoutListener(this);
    }

    /** Waits up to five seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Override
    public void onStateChanged(ConnectionDriver.ConnectionState connectionState) {
        states.add(connectionState);
    }

    @Override
    public void onError(ConnectionDriver.ErrorType type, String message) {
        errors.add(message);
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onPermissionResult(String permission, int grantResult) {
    }

    @Override
    public void onDevicesFound(ArrayList<DeviceInfo> foundDevices, boolean finished) {
        // Keeps each list as delivered and ignores whether the search has finished.
        deviceLists.add(foundDevices);
    }

    @Override
    public void onElapsed(long elapsedMs) {
        // Each elapsed report counts as one timeout; WifiDriverTest bounds this count.
        timeouts.incrementAndGet();
    }

    @Override
    public void onReset() {
        resets.incrementAndGet();
    }
}
