package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk. The stand-in needs no app id and no set-up, so
 * initialising does nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
