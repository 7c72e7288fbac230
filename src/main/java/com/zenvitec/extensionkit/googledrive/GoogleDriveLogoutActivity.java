/*
 * Logs out of Google Drive on a background task, using a new ExGoogleDriveManagerInner bound to
 * this activity. The activity finishes when the task completes, whether or not it threw, and no
 * layout is shown.
 */
package com.zenvitec.extensionkit.googledrive;

import android.os.Bundle;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;

public class GoogleDriveLogoutActivity extends AbstractGoogleDriveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.runOnBackground(new Runnable() {
            @Override
            public void run() {
                ExGoogleDriveManagerInner mng = new ExGoogleDriveManagerInner(GoogleDriveLogoutActivity.this);
                mng.logout();
            }
        }, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable e) {
                GoogleDriveLogoutActivity.this.finish();
            }
        });
    }
}
