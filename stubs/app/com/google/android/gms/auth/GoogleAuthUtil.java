/*
 * Stand-in for Google Play services (Google sign-in): not Google's code. Only what this project and
 * google-api-client-android 1.25.0 call. See README, "Stand-ins".
 *
 * Tokens are kept in the device's AccountManager, under the scope as the token type, for the
 * com.google accounts that it holds: a token stays until it is invalidated, then a fresh one is made.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * A missing token is made up here as a random UUID and kept in AccountManager, whereas Play
     * services fetches an OAuth2 access token from Google and may throw
     * UserRecoverableAuthException.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    manager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
