package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Billing stand-in for the in-app billing library. No store can be reached here: it reports
 * itself initialised, answers every is-purchased question with unpaid, and a purchase fails with
 * a billing error. Nothing marks a product as paid.
 */
public class c {
    /** The store's "billing unavailable" response code. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private b_2 listener;

    public c(Context context, String licenseKey, b_2 listener) {
        this.listener = listener;
        // Like the real library, initialisation is reported after the constructor has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (c.this.listener != null) {
                    c.this.listener.b();
                }
            }
        });
    }

    /** Starts a purchase; the store is unreachable, so it fails with a billing error. */
    public boolean a(Activity activity, String productId) {
        if (listener != null) {
            listener.a(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    /** Whether the product is purchased: never. */
    public boolean a(String productId) {
        return false;
    }

    /** Handles a purchase result; there is none of this library's to handle. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the billing connection. */
    public void c() {
        listener = null;
    }

    public interface b_2 {
        /** Purchase history restored. */
        void a();

        /** Billing error. */
        void a(int errorCode, Throwable error);

        /** Product purchased. */
        void a(String productId, h details);

        /** Billing initialised. */
        void b();
    }
}
