/*
 * Stores only the kit's enabled flag; no kits start.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Plain stand-in for the analytics SDK's initialiser: it keeps whether the kit is enabled, which
 * decides whether events are written to the Android log.
 */
public class Fabric {
    private static boolean enabled;

    public static void with(Context context, Crashlytics kit) {
        enabled = kit.isEnabled();
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
