// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd: never loaded, so callers take their
// no-ad branch and its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
