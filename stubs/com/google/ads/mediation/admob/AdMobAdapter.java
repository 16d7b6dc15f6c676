/*
 * Stand-in for the AdMob mediation adapter, which is not served here: only the class that keys
 * a request's network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
