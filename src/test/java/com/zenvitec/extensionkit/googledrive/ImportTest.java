/*
 * End-to-end success path: importing a .docx whose text is known must show the chooser, store the
 * chosen account and reach progress 100. It must then send back an ACTION_VIEW intent of type
 * application/pdf whose content URI goes through the app's FileProvider with read permission
 * granted. The PDF's text, read back with pdftotext, must hold the original words, and Drive must
 * end with one upload and no file left.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void officeFileComesBackAsPdfThroughTheFileProvider() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            Device device = new Device("user@example.com", true, drive);
            Device.Step step = device.importFile(Office.docx(dir.getRoot(), "Minutes of the spring meeting"),
                    Collections.<String, Object>emptyMap());

            assertTrue(step.chooserShown);
            assertEquals("user@example.com", NtUserDefaults.getInstance().getStringValue("GoogleDriveAccountName"));
            assertEquals(100, step.progress);
            Intent received = step.received;
            assertNotNull(received);
            assertEquals(Intent.ACTION_VIEW, received.getAction());
            assertEquals("application/pdf", received.getType());
            // Both the provider authority and the "out/note.pdf" path are fixed, so any change to
            // either must be made here too.
            assertEquals("content://com.zenvitec.extensionkit.googledrive.fileprovider/out/note.pdf",
                    received.getData().toString());
            // Checked as a bit mask because the intent may carry other flags besides this one.
            assertTrue((received.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Finding the document's own sentence in the PDF shows that the result was converted
            // from this upload.
            assertTrue(Office.pdfText(dir.getRoot(), step.pdf).contains("Minutes of the spring meeting"));
            assertEquals(1, drive.uploadCount());
            // No file left on the server means the uploaded copy did not remain there after the
            // export.
            assertEquals(0, drive.fileCount());
        }
    }
}
