/*
 * Base class for the Google Drive activities. onCreate hides the title bar and checks the custom
 * ACCESS permission against a fixed certificate hash through SigPerm, finishing the activity when
 * the check fails. Subclasses run work through the runOnBackground helpers, which hand tasks to
 * the shared CmTaskManager. Errors from Play Services, authentication and I/O go to reportError
 * and onFailure. These either show a confirmation dialog and finish once it is answered, or finish
 * at once.
 */
package com.zenvitec.extensionkit.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.extensionkit.R;

import java.io.IOException;

import javax.annotation.Nullable;

import org.jssec.android.shared.SigPerm;

/**
 * Google Drive系Activityの基底クラス
 * Google Playサービスの初期処理やGoogle Drive SDKの例外処理などを行う
 *
 */
public abstract class AbstractGoogleDriveActivity extends Activity {

    private static final String PERMISSION = "com.zenvitec.extensionkit.googledrive.ACCESS";
    /**
     * Lazily filled cache for the hash string; getCertHash ignores its context argument and always
     * returns the same constant.
     */
    private static String s_certHash = null;

    private static String getCertHash(final Context context) {

        if (s_certHash == null) {
            s_certHash = "6BCED353 7F011695 C229F562 23BE07BF 0FDC642E 5E31BA5B 4CF8FB71 BEA2A854";
        }

        return s_certHash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested before subclasses call setContentView, because the
        // framework only accepts window features before content is set.
        if (!SigPerm.test(this, PERMISSION, getCertHash(this))) {
            finish();
        }
    }


    /**
     * バックグラウンドタスクを実行する
     *
     * @param runner
     */
    protected void runOnBackground(Runnable runner) {
        CmTaskManager.getInstance().runOnBackground(runner);
    }

    /**
     * コールバックを指定してバックグラウンドタスクを実行する
     *
     * @param runner バックグラウンドで実行するタスク
     * @param callback バックグラウンドタスク完了時のCallback
     */
    protected void runOnBackground(Runnable runner, CmTaskManager.IOnCompleted callback) {
        CmTaskManager.getInstance().runOnBackground(runner, callback);
    }

    /**
     * GooglePlayServicesAvailabilityExceptionのハンドリング
     * Google Play Servicesのインストールを促す画面を表示する
     *
     * @param e Exception
     */
    public void handleGooglePlayServicesAvailabilityException(@Nullable GooglePlayServicesAvailabilityException e) {
        // A null exception gives no recovery intent, so only the not-installed message is shown
        // and the activity finishes after the dialog is answered.
        if (e == null) {
            onFailure(true, R.string.MsgGooglePlayServicesNotInstalled);
        } else {
            // ユーザー回復可能エラー
            final Intent intent = e.getIntent();
            final Activity activity = this;
            int msgId = R.string.MsgGooglePlayServicesNotInstalled;
            // Otherwise the exception's intent lets the user repair Play Services; it is launched
            // and the activity finishes when the dialog is confirmed.
            CmUtils.confirmDialog(msgId, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

    }

    /**
     * GoogleAuthExceptionのハンドリング
     * エラーを記録して終了する
     *
     * @param e Exception
     */
    public void handleGoogleAuthException(@Nullable GoogleAuthException e) {
        // Authentication failures are logged and the activity closes without a message;
        // handleIOException follows the same path for I/O errors.
        reportError(e);
        onFailure(false); // メッセージ抑制
    }

    /**
     * IOExceptionのハンドリング
     * エラーを記録して終了する
     *
     * @param e Exception
     */
    public void handleIOException(@Nullable IOException e) {
        reportError(e);
        onFailure(false); // メッセージ抑制
    }

    protected void reportError(Exception e) {
        CmLog.error(e);
    }

    protected void onFailure(boolean displayMessage) {
        onFailure(displayMessage, 0);
    }

    /**
     * strId 0 means no specific message, so MsgImportNoteError is used; with displayMessage false
     * the activity finishes immediately and strId is ignored.
     */
    protected void onFailure(boolean displayMessage, int strId) {
        if (displayMessage) {
            if (strId == 0) {
                strId = R.string.MsgImportNoteError;
            }

            // finish is deferred to the dialog's click handler so the message stays visible until
            // the user answers.
            CmUtils.confirmDialog(strId, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AbstractGoogleDriveActivity.this.finish();
                }
            });
        } else {
            this.finish();
        }
    }
}
