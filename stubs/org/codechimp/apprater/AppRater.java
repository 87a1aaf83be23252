/*
 * Launch calls are ignored and nothing is recorded.
 */
package org.codechimp.apprater;

import android.app.Activity;

/**
 * Plain stand-in for the rate-this-app library that MainActivity calls once at start: the real
 * one counts launches and may offer an app-store link, which cannot be reached here. It shows
 * nothing.
 */
public class AppRater {
    public static void app_launched(Activity activity) {
    }
}
