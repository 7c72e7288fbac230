/*
 * Keeps the application context for string lookups and follows the app's Activities through
 * lifecycle callbacks to know which one was last created or resumed. confirmDialog shows its OK
 * dialog on that Activity from any thread. initialize must run first: loadString dereferences the
 * stored context, and without the callbacks no Activity is ever recorded, so confirmDialog does
 * nothing.
 */
package com.zenvitec.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 共通ユーティリティ（文字列リソース、確認ダイアログ）
 */
public class CmUtils {

    /**
     * Null until initialize runs; loadString throws NullPointerException before that.
     */
    @Nullable
    private static Context s_context = null;

    /**
     * 最前面のActivity（確認ダイアログの表示先）
     */
    @Nullable
    private static Activity s_frontActivity = null;

    public static void initialize(@Nonnull ICmApplication app, @Nonnull Context context) {
        s_context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on creation as well as on resume, so a dialog can target an Activity that
                // has not reached onResume yet.
                s_frontActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resuming an older Activity, for example after Back, makes it the dialog target
                // again.
                s_frontActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the current target is cleared; destroying a background Activity leaves the
                // target alone, and after the front one goes the target stays null until another
                // Activity is created or resumed.
                if (s_frontActivity == activity) {
                    s_frontActivity = null;
                }
            }
        });
    }

    public static String loadString(int id) {
        return s_context.getString(id);
    }

    /**
     * 最前面のActivityに確認ダイアログを表示する（どのスレッドからでも呼べる）
     *
     * @param msgId メッセージ
     * @param titleId タイトル（0ならタイトル無し）
     * @param listener OK押下時のリスナー
     */
    public static void confirmDialog(final int msgId, final int titleId, @Nullable final DialogInterface.OnClickListener listener) {
        // Read once into a local, so a destroy callback running between the null check and use
        // cannot swap the target.
        final Activity activity = s_frontActivity;
        if (activity == null) {
            // With no Activity on record the call is silently dropped and the listener is never
            // called.
            return;
        }

        // Posted to the Activity's UI thread because dialogs must be built and shown there; from
        // the UI thread itself this runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(msgId)
                        .setPositiveButton(android.R.string.ok, listener);
                // Resource ids are never 0, so 0 can safely serve as "no title".
                if (titleId != 0) {
                    builder.setTitle(titleId);
                }
                builder.show();
            }
        });
    }
}
