/*
 * Checks that the application Robolectric builds from the manifest has already set up string
 * lookup, the task manager and the preferences store, and that its low-memory manager calls a
 * listener once for each registration.
 */
package com.zenvitec.extensionkit.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.extensionkit.R;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveImportApplicationTest {

    @Test
    public void startSetsUpTheCommonPartsAndLowMemoryReachesEveryListener() {
        // RuntimeEnvironment.getApplication returns the manifest's application, so the cast fails
        // if the manifest names another class.
        GoogleDriveImportApplication app = (GoogleDriveImportApplication) RuntimeEnvironment.getApplication();
        assertEquals("ExtensionKit", CmUtils.loadString(R.string.app_name));
        assertNotNull(CmTaskManager.getInstance());
        // Writes through NtUserDefaults and reads back straight from the "NtUserDefaults"
        // preferences file, so the store's file name is checked as well as its value.
        NtUserDefaults.getInstance().setValue("GoogleDriveAccountName", "user@example.com");
        assertEquals("user@example.com", app.getSharedPreferences("NtUserDefaults", Context.MODE_PRIVATE)
                .getString("GoogleDriveAccountName", null));

        final int[] calls = {0};
        ICmAppLowMemory.ILowMemoryListener listener = new ICmAppLowMemory.ILowMemoryListener() {
            @Override
            public void didReceiveMemoryWarning() {
                calls[0]++;
            }
        };
        app.getLowMemoryManager().addLowMemoryEventListener(listener);
        // The same listener is added twice on purpose.
        app.getLowMemoryManager().addLowMemoryEventListener(listener);
        app.onLowMemory();
        // Two calls, so a duplicate registration is kept rather than merged into one.
        assertEquals(2, calls[0]);
    }
}
