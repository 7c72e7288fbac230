/*
 * Stand-in for Google Play services: not Google's code. Only what this project calls.
 * See README, "Stand-ins".
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_MISSING = 1;

    /**
     * Play services' ConnectionResult has public constructors; this one has none.
     */
    private ConnectionResult() {
    }
}
