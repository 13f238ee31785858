// Stand-in for Facebook Audience Network's com.facebook.ads.AbstractAdListener: the interstitial listener, all no-ops.
package com.facebook.ads;

public abstract class AbstractAdListener {
    public void onInterstitialDismissed(Ad ad) {
    }
}
