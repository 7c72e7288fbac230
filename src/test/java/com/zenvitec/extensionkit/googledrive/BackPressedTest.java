/*
 * Checks that pressing Back on a running import sends no PDF back and leaves no file on the test
 * Drive server, although one upload took place.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackPressedTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void backPressedDuringTheImportSendsNoPdf() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            Device device = new Device("user@example.com", true, drive);
            // setup() takes the activity through create, start and resume before Back is pressed,
            // so Back comes after the import has begun.
            ActivityController<GoogleDriveImportActivity> controller = Robolectric.buildActivity(GoogleDriveImportActivity.class,
                    Device.importIntent(Office.docx(dir.getRoot(), "Memo"), Collections.<String, Object>emptyMap())).setup();
            controller.get().onBackPressed();
            // The rest of the flow is left to device.run only after Back, so the test sees what an
            // interrupted import hands back.
            Device.Step step = device.run(controller);

            assertNull(step.received);
            assertEquals(1, drive.uploadCount());
            // One upload and no file left means the uploaded copy did not remain on the server.
            assertEquals(0, drive.fileCount());
        }
    }
}
