package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain stand-in for the ad-consent SDK's consent information: no consent server is reached; the
 * status is kept in SharedPreferences and an update answers the stored status.
 */
public class ConsentInformation {
    private static final String STATUS_KEY = "consent_status";
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString(STATUS_KEY, status.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The publisher ids are ignored, and the listener is told the stored status at once.
        listener.onConsentInfoUpdated(getConsentStatus());
    }
}
