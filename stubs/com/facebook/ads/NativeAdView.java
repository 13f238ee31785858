// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdView: an ad that never loaded renders as an empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public static View render(Context context, NativeAd nativeAd, NativeAdViewAttributes attributes) {
        return new View(context);
    }
}
