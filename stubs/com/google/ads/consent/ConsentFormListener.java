package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK's form listener: loaded, opened, closed, error.
 */
public interface ConsentFormListener {
    void a();

    void b();

    void a(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void a(String errorDescription);
}
