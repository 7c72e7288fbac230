/*
 * String key-value store for the whole process, backed by a private SharedPreferences file named
 * "NtUserDefaults". initialize must run before getInstance returns anything but null, and each
 * later call replaces the instance.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.SharedPreferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ユーザー設定値の保存（SharedPreferences）
 */
public class NtUserDefaults {

    private static final String PREFERENCES_NAME = "NtUserDefaults";

    @Nullable
    private static NtUserDefaults s_instance = null;

    @Nonnull
    private final SharedPreferences m_preferences;

    private NtUserDefaults(@Nonnull Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void initialize(@Nonnull Context context) {
        s_instance = new NtUserDefaults(context);
    }

    @Nullable
    public static NtUserDefaults getInstance() {
        return s_instance;
    }

    public void setValue(@Nonnull String key, @Nullable String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so
        // getStringValue sees the value right away; a null value removes the key, as with remove.
        m_preferences.edit().putString(key, value).apply();
    }

    @Nullable
    public String getStringValue(@Nonnull String key) {
        // Returns null for a key that was never set or has been removed.
        return m_preferences.getString(key, null);
    }

    public void removeValue(@Nonnull String key) {
        m_preferences.edit().remove(key).apply();
    }
}
