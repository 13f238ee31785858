package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's LoginManager: sign-in can't be had, so a login always succeeds,
 * later on the main looper, with the permissions asked for (added to those of the current token);
 * it sets the current AccessToken and then calls the registered callback. logOut clears the token.
 */
public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<String> granted = new HashSet<String>(permissions);
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null) {
                    granted.addAll(current.getPermissions());
                }
                AccessToken.setCurrentAccessToken(new AccessToken(granted));
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }
}
