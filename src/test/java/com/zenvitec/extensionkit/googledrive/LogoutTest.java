/*
 * Checks that the logout activity clears the stored account and finishes twice, and that the next
 * import therefore shows the account chooser again.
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

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The logout activity, counting finish() calls past the access guard's. */
    public static class CountingLogoutActivity extends GoogleDriveLogoutActivity {
        /**
         * Read by the test in this package to count finish calls, which include the access
         * guard's.
         */
        int finishCalls;

        @Override
        public void finish() {
            finishCalls++;
            super.finish();
        }
    }

    @Test
    public void logoutForgetsTheAccountAndTheNextImportAsksAgain() throws Exception {
        try (DriveServer drive = new DriveServer()) {
            Device device = new Device("user@example.com", true, drive);
            File docx = Office.docx(dir.getRoot(), "Notes");
            // The first import shows the chooser and stores the account that logout must then
            // clear.
            assertTrue(device.importFile(docx, Collections.<String, Object>emptyMap()).chooserShown);

            // Built without an intent, so logout depends on no extras.
            Device.Step logout = device.run(Robolectric.buildActivity(CountingLogoutActivity.class).setup());

            assertNull(NtUserDefaults.getInstance().getStringValue("GoogleDriveAccountName"));
            // Two finish calls: the access guard's, then the logout activity's own.
            assertEquals(2, ((CountingLogoutActivity) logout.activity).finishCalls);
            // Unlike AccountReuseTest, the chooser appears again because no stored account
            // remains.
            assertTrue(device.importFile(docx, Collections.<String, Object>emptyMap()).chooserShown);
        }
    }
}
