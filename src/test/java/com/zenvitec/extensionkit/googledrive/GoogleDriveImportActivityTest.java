/*
 * Runs GoogleDriveImportActivity, through its counting subclass, under Robolectric for the cases
 * that end before or outside an import: an intent with no extras, no usable file or one inside the
 * app's own files folder, missing Play services, and the failure message. Each test starts the
 * activity with start(), which also runs queued main-thread work, and then reads finishCalls. A
 * count of 2 means the access guard's finish plus the activity's own; 1 means the import never
 * began.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ErrorDialogFragment;
import com.zenvitec.extensionkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveImportActivityTest {

    /**
     * setup() takes the activity through create, start and resume; idling the main looper then
     * runs anything posted meanwhile, so the assertions see the settled state.
     */
    private static CountingImportActivity start(Intent intent) {
        CountingImportActivity activity = Robolectric.buildActivity(CountingImportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Registers a package under the Play services name with Robolectric's package manager; tests
     * that skip this run as if Play services were missing.
     */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @Test
    public void opensItsScreenAndFinishesWhenTheIntentHasNoExtras() {
        // A bare ACTION_SEND carries no stream and no fromPKG extra.
        CountingImportActivity activity = start(new Intent(Intent.ACTION_SEND));

        TextView text = activity.findViewById(R.id.progress_text);
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        assertEquals(activity.getString(R.string.MsgConvertingByGoogleDrive), text.getText().toString());
        // A maximum of 100 matches the progress of 100 that ImportTest expects at the end of an
        // import.
        assertEquals(100, bar.getMax());
        assertEquals(2, activity.finishCalls);
        // Play services is missing here: its check was not reached
        assertNull(activity.getFragmentManager().findFragmentByTag("errordialog"));
    }

    @Test
    public void finishesWithoutAFileToImportOrWithOneInTheAppsOwnFolder() {
        installPlayServices();
        // The file never has to exist; only its path inside getFilesDir matters.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private.doc");
        // The first intent has fromPKG but no stream; the second has a stream pointing into the
        // app's own files folder. Both must end with no import.
        for (Intent intent : new Intent[] {
                new Intent(Intent.ACTION_SEND).putExtra("fromPKG", "com.zenvitec.noteanytime"),
                new Intent(Intent.ACTION_SEND).setType("application/msword")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)).putExtra("fromPKG", "com.zenvitec.noteanytime")}) {
            CountingImportActivity activity = start(intent);

            assertEquals(2, activity.finishCalls);
            // No activity was started, either plainly or for a result, so neither the account
            // chooser nor any other screen opened.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void missingPlayServicesShowsGooglesErrorDialogAndImportsNothing() {
        // The file need not exist, because the Play services check stops the flow before the file
        // is read.
        CountingImportActivity activity = start(new Intent(Intent.ACTION_SEND)
                .setType("application/msword")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/tmp/absent.doc")))
                .putExtra("fromPKG", "com.zenvitec.noteanytime"));

        // "errordialog" is the tag under which Play services' ErrorDialogFragment is looked up in
        // the fragment manager.
        assertTrue(activity.getFragmentManager().findFragmentByTag("errordialog") instanceof ErrorDialogFragment);
        // only the access guard's finish: the import did not start
        assertEquals(1, activity.finishCalls);
    }

    @Test
    public void failureMessageFinishesTheActivityOnOk() {
        CountingImportActivity activity = start(new Intent(Intent.ACTION_SEND));
        // Recorded after start because startup has already produced its own finish calls; only the
        // change matters here.
        int before = activity.finishCalls;

        activity.onFailure(true);
        // Idling lets anything the failure path posted run, so the dialog exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.MsgImportNoteError), shadowOf(dialog).getMessage().toString());
        // Pressing OK should cause exactly one more finish call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before + 1, activity.finishCalls);
    }
}
