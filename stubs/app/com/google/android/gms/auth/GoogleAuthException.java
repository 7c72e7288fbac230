/*
 * Stand-in for Google Play services (Google sign-in): not Google's code. Only what this project and
 * google-api-client-android 1.25.0 call. See README, "Stand-ins".
 */
package com.google.android.gms.auth;

/** A token could not be had for the account. */
public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
