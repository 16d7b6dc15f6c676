/*
 * Stand-in for the Google consent library, which is not served here. The request's location is
 * never known on this host.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
