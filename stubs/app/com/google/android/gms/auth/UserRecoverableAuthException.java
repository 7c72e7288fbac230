/*
 * Stand-in for Google Play services (Google sign-in): not Google's code. Only what this project and
 * google-api-client-android 1.25.0 call. See README, "Stand-ins".
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** A sign-in failure that the user can mend through the screen that getIntent starts. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent m_intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        m_intent = intent;
    }

    public Intent getIntent() {
        return m_intent == null ? null : new Intent(m_intent);
    }
}
