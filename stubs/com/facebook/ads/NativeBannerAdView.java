// Stand-in for Facebook Audience Network's com.facebook.ads.NativeBannerAdView: an ad that never loaded renders as an
// empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_100
    }

    public static View render(Context context, NativeBannerAd nativeBannerAd, Type type, NativeAdViewAttributes attributes) {
        return new View(context);
    }
}
