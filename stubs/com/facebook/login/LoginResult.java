package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginResult: handed to the login callback; the callers read
 * nothing from it (the new token is AccessToken.getCurrentAccessToken()).
 */
public class LoginResult {

    LoginResult() {
    }
}
