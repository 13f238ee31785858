package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessTokenTracker: a new instance hears every later change of
 * the current AccessToken.
 */
public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);
}
