// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (never loads; see NativeAdBase).
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
