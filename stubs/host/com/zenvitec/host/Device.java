/*
 * The host's part of the start (Robolectric is the host): it plays the device and the note app,
 * and no more. The device holds a com.google account and, unless told otherwise, the Play services
 * package; the note app's EntryActivity is registered. It starts the app's own activities with the
 * note app's intents, answers the account chooser as the user would, idles the main looper until
 * the app's background work is over, and reads the PDF back through the Uri the note app received.
 * See README, "Stand-ins".
 */
package com.zenvitec.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

import com.zenvitec.ex.google.ExGoogleDriveManagerInner.ExGoogleDriveCommand;
import com.zenvitec.ex.google.drive.DriveObject;
import com.zenvitec.extensionkit.KigyoInfo;
import com.zenvitec.extensionkit.R;
import com.zenvitec.extensionkit.googledrive.GoogleDriveImportActivity;
import com.zenvitec.extensionkit.googledrive.GoogleDriveLogoutActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Device {

    public static final String NOTE_APP = "com.zenvitec.noteanytime";
    public static final String NOTE_APP_ACTIVITY = "com.zenvitec.noteanytime.EntryActivity";
    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    private static final Map<String, String> OFFICE_TYPES = new HashMap<>();
    static {
        OFFICE_TYPES.put("doc", "application/msword");
        OFFICE_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        OFFICE_TYPES.put("xls", "application/vnd.ms-excel");
        OFFICE_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        OFFICE_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        OFFICE_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    /** What one step showed. */
    public static final class Step {
        public Activity activity;
        public boolean chooserShown;
        public int progress;
        /** the intent the note app received, or null */
        public Intent received;
        /** the PDF read back through the received Uri, or null */
        public byte[] pdf;
    }

    private final Application m_app = RuntimeEnvironment.getApplication();

    /** the account the user picks in the chooser; null: the user cancels it */
    private final String m_account;

    public Device(String account, boolean playServices, DriveServer drive) {
        System.setProperty(DriveObject.ROOT_URL_PROPERTY, drive.rootUrl());
        m_account = account;
        if (account != null) {
            shadowOf(AccountManager.get(m_app)).addAccount(new Account(account, "com.google"));
        }
        if (playServices) {
            // Only the package name is set, so unlike a real Play services install it has no
            // version, signatures or components.
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(m_app.getPackageManager()).installPackage(gms);
        }
        ComponentName noteApp = new ComponentName(NOTE_APP, NOTE_APP_ACTIVITY);
        // Registered only so the app's intents resolve; Robolectric records a started activity
        // instead of running it, which is why run collects the intent from the started-activity
        // queue.
        shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(noteApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(KigyoInfo.kigyoAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(noteApp, filter);
    }

    /** The note app's intent: the file's MIME type, its file:// Uri, the note app's package, extras. */
    public static Intent importIntent(File file, Map<String, ?> extras) {
        String name = file.getName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(OFFICE_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()));
        intent.putExtra("fromPKG", NOTE_APP);
        for (Map.Entry<String, ?> extra : extras.entrySet()) {
            if (extra.getValue() instanceof Boolean) {
                intent.putExtra(extra.getKey(), (Boolean) extra.getValue());
            } else {
                intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
            }
        }
        return intent;
    }

    public Step importFile(File file, Map<String, ?> extras) throws IOException {
        return run(Robolectric.buildActivity(GoogleDriveImportActivity.class, importIntent(file, extras)).setup());
    }

    public Step logout() throws IOException {
        return run(Robolectric.buildActivity(GoogleDriveLogoutActivity.class).setup());
    }

    /** Waits for the started activity's work, collects what it showed, then closes it. */
    public Step run(ActivityController<? extends Activity> controller) throws IOException {
        Step step = new Step();
        step.activity = controller.get();
        step.chooserShown = waitUntilDone(step.activity);
        ProgressBar bar = step.activity.findViewById(R.id.progress_bar);
        step.progress = (bar != null) ? bar.getProgress() : -1;
        for (Intent started; (started = shadowOf(step.activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && NOTE_APP.equals(started.getComponent().getPackageName())) {
                step.received = started;
            }
        }
        if (step.received != null && step.received.getData() != null) {
            step.pdf = read(step.received.getData());
        }
        controller.pause().stop().destroy();
        return step;
    }

    /**
     * Idles the main looper until the app's background work has ended, answering the account
     * chooser as the user would. Returns whether the chooser was shown.
     */
    public boolean waitUntilDone(Activity activity) {
        boolean chooserShown = false;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null && request.requestCode == ExGoogleDriveCommand.GOOGLEDRIVE_NEED_ACCOUNTNAME.intValue()) {
                chooserShown = true;
                if (m_account != null) {
                    // A real device shows the chooser and waits for the user; here the result is
                    // delivered at once with the name and type com.google.
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, m_account)
                            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
                } else {
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app's background work did not end");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (backgroundWorkRunning());
        shadowOf(Looper.getMainLooper()).idle();
        return chooserShown;
    }

    /** CmTaskManager names its threads CmTaskManager-N. */
    private static boolean backgroundWorkRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("CmTaskManager-")) {
                return true;
            }
        }
        return false;
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = m_app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
