package com.google.ads.mediation.admob;

/**
 * Plain stand-in for the ad SDK's mediation adapter class, which names the extras of a request.
 */
public class AdMobAdapter {
}
