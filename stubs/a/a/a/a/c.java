package a.a.a.a;

import android.content.Context;

/**
 * Plain stand-in for the analytics SDK's initialiser: it keeps whether the kit is enabled, which
 * decides whether events are written to the Android log.
 */
public class c {
    private static boolean enabled;

    public static void a(Context context, com.crashlytics.android.a_2 kit) {
        enabled = kit.isEnabled();
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
