package org.a.a;

import android.app.Activity;

/**
 * Plain stand-in for the rate-this-app library that MainActivity calls once at start: the real
 * one counts launches and may offer an app-store link, which cannot be reached here. It shows
 * nothing.
 */
public class a_2 {
    public static void a(Activity activity) {
    }
}
