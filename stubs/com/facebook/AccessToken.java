package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, set by the stand-in
 * LoginManager with the permissions asked for, cleared by logOut. Held in memory only.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) {
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Tells every AccessTokenTracker of the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(trackers)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
