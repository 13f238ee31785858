package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookRequestError: why the stand-in Graph could not answer.
 */
public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
