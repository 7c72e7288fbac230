/*
 * Checks that the extras a caller sends with an import come back on the result intent, which then
 * uses the com.zenvitec.note.CUSTOM_EDIT action instead of ACTION_VIEW while keeping the PDF type.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvitec.host.Device;
import com.zenvitec.host.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KigyoPassBackTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void enterpriseExtrasComeBackWithTheCustomEditAction() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            // Values are Object because the extras mix Strings with a Boolean; LinkedHashMap keeps
            // the order in which they are put.
            Map<String, Object> extras = new LinkedHashMap<>();
            extras.put("srcname", "report.docx");
            extras.put("sendbackapp", "com.example.dms");
            extras.put("sendbackclass", "com.example.dms.Receiver");
            extras.put("sendbackformat", "pdf");
            // A false discard value, to show that an unset flag is not handed back.
            extras.put("discard", false);
            Intent received = new Device("user@example.com", true, drive)
                    .importFile(Office.docx(dir.getRoot(), "Report"), extras).received;

            assertNotNull(received);
            assertEquals("com.zenvitec.note.CUSTOM_EDIT", received.getAction());
            assertEquals("application/pdf", received.getType());
            // Each String extra must come back with the same key and value.
            assertEquals("report.docx", received.getStringExtra("srcname"));
            assertEquals("com.example.dms", received.getStringExtra("sendbackapp"));
            assertEquals("com.example.dms.Receiver", received.getStringExtra("sendbackclass"));
            assertEquals("pdf", received.getStringExtra("sendbackformat"));
            // discard is handed on only when set
            assertFalse(received.hasExtra("discard"));
        }
    }
}
