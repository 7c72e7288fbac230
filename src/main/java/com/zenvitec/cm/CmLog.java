/*
 * Sends error reports with their throwable to Android's log at error level, always under one fixed
 * tag.
 */
package com.zenvitec.cm;

import android.util.Log;

import javax.annotation.Nullable;

/**
 * 共通ログ出力
 */
public class CmLog {

    private static final String TAG = "ZenviTecExtensionKit";

    public static void error(@Nullable Throwable e) {
        // Logs the fixed text "error" as the message when the caller gives none.
        Log.e(TAG, "error", e);
    }

    public static void error(@Nullable Throwable e, @Nullable String message) {
        Log.e(TAG, message, e);
    }
}
