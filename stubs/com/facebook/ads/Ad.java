// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (the ad SDK isn't served; no ad ever loads).
package com.facebook.ads;

public interface Ad {
}
