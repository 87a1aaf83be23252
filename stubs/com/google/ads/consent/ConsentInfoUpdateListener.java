package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK's update listener: the status, or an error.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
