/*
 * Checks that importing a PDF, which the test Drive server offers no PDF export for, sends nothing
 * back yet leaves no file on the server after its single upload.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NoPdfExportTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aFileDriveGivesNoPdfExportForSendsNoPdf() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            Device device = new Device("user@example.com", true, drive);
            File scan = dir.newFile("scan.pdf");
            // Just a PDF header line and an end-of-file marker.
            Files.write(scan.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
            // The type is set to application/pdf after importIntent has built the intent, so the
            // import treats the file as a PDF.
            Intent intent = Device.importIntent(scan, Collections.<String, Object>emptyMap()).setType("application/pdf");
            Device.Step step = device.run(Robolectric.buildActivity(GoogleDriveImportActivity.class, intent).setup());

            assertNull(step.received);
            assertEquals(1, drive.uploadCount());
            assertEquals(0, drive.fileCount());
        }
    }
}
