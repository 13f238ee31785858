// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd: never loaded, so callers take their
// no-ad branch and its listener is never called.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AbstractAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
