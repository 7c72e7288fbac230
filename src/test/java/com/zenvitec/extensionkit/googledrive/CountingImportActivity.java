/*
 * Import activity that counts finish calls for the tests and still passes each one on.
 */
package com.zenvitec.extensionkit.googledrive;

/** The import activity, counting finish() calls: the access guard's call hides the others from isFinishing(). */
public class CountingImportActivity extends GoogleDriveImportActivity {

    int finishCalls;

    @Override
    public void finish() {
        finishCalls++;
        super.finish();
    }
}
