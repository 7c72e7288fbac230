/*
 * Stand-in for Google Play services (Google sign-in): not Google's code. Only what this project and
 * google-api-client-android 1.25.0 call. See README, "Stand-ins".
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services is missing or unusable; the status code is one of ConnectionResult's. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private static final long serialVersionUID = 1L;

    private final int m_connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        m_connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return m_connectionStatusCode;
    }
}
