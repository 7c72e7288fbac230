/*
 * Checks that a cancelled account chooser ends the import cleanly: the chooser was shown, nothing
 * is uploaded or returned, no account name is stored, and the activity finishes twice.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChooserCancelTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void cancelledChooserUploadsAndSendsNothing() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            // A null account name stands for the user cancelling the chooser in this scenario.
            Device device = new Device(null, true, drive);
            // The counting subclass is used because isFinishing cannot tell one finish call from
            // two.
            Device.Step step = device.run(Robolectric.buildActivity(CountingImportActivity.class,
                    Device.importIntent(Office.docx(dir.getRoot(), "Draft"), Collections.<String, Object>emptyMap())).setup());

            assertTrue(step.chooserShown);
            assertNull(step.received);
            assertEquals(0, drive.uploadCount());
            // "GoogleDriveAccountName" is the key under which a chosen account is kept, as
            // ImportTest shows, so null here means nothing was stored.
            assertNull(NtUserDefaults.getInstance().getStringValue("GoogleDriveAccountName"));
            // the access guard's finish, then the import's own
            assertEquals(2, ((CountingImportActivity) step.activity).finishCalls);
        }
    }
}
