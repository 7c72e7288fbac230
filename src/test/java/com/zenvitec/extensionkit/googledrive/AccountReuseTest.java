/*
 * Checks that once one import has picked an account, a later import of the same .docx skips the
 * account chooser yet still returns a PDF, with each import uploading once to the test Drive
 * server.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountReuseTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void laterImportReusesTheChosenAccountWithoutTheChooser() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            Device device = new Device("user@example.com", true, drive);
            File docx = Office.docx(dir.getRoot(), "Agenda");

            // The first import must show the chooser, since no account has been chosen yet.
            assertTrue(device.importFile(docx, Collections.<String, Object>emptyMap()).chooserShown);
            Device.Step second = device.importFile(docx, Collections.<String, Object>emptyMap());

            assertFalse(second.chooserShown);
            assertNotNull(second.pdf);
            // Two uploads in all, so the second import still uploaded; only the chooser step was
            // skipped.
            assertEquals(2, drive.uploadCount());
        }
    }
}
