package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK's consent status.
 */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
