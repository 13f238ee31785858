// Stand-in for Facebook Audience Network's com.facebook.ads.AdError: the one error this no-ad stand-in reports.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
