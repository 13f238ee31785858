// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdBase: no ad is to be had, so loadAd()
// reports NO_FILL to the listener later on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private NativeAdListener listener;

    NativeAdBase(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so nothing is reported after the ad is destroyed. */
    public void destroy() {
        listener = null;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAdBase.this, AdError.NO_FILL);
                }
            }
        });
    }
}
