package com.d.a;

import android.app.Application;
import android.content.Context;

/**
 * Plain stand-in for the leak-detection library that App starts; its heap analyzer is not served,
 * so no analyzer process exists and installing watches nothing.
 */
public class a_2 {
    /** Whether this process is the analyzer's own process: never, here. */
    public static boolean a(Context context) {
        return false;
    }

    /** Installs the watcher for the application. */
    public static void a(Application application) {
    }
}
