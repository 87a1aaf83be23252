package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

/**
 * Plain stand-in for the analytics SDK's event logger: events go to the Android log, and only
 * while the initialiser enabled analytics.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        log("content view: " + event.name);
    }

    public void logCustom(CustomEvent event) {
        log("custom event: " + event.name + " " + event.attributes);
    }

    public void logPurchase(PurchaseEvent event) {
        log("purchase: " + event.itemId + " " + event.itemName + " " + event.itemType + " "
                + event.price + " " + event.currency + " success=" + event.success);
    }

    private void log(String message) {
        if (Fabric.isEnabled()) {
            Log.i("Analytics", message);
        }
    }
}
