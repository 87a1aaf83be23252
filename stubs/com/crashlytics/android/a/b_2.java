package com.crashlytics.android.a;

import android.util.Log;

/**
 * Plain stand-in for the analytics SDK's event logger: events go to the Android log, and only
 * while the initialiser enabled analytics.
 */
public class b_2 {
    private static final b_2 instance = new b_2();

    public static b_2 c() {
        return instance;
    }

    public void a(m event) {
        log("content view: " + event.name);
    }

    public void a(n event) {
        log("custom event: " + event.name + " " + event.attributes);
    }

    public void a(x event) {
        log("purchase: " + event.itemId + " " + event.itemName + " " + event.itemType + " "
                + event.price + " " + event.currency + " success=" + event.success);
    }

    private void log(String message) {
        if (a.a.a.a.c.isEnabled()) {
            Log.i("Analytics", message);
        }
    }
}
