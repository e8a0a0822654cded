package com.garbevia.bestring.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbevia.standin.S3Server;
import com.garbevia.standin.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The content bucket lands in the files dir; a second sync fetches only what changed. */
    @Test
    public void syncFetchesChangedFilesOnly() throws Exception {
        File bucket = tmp.newFolder("bestring-content");
        StandIns.write(new File(bucket, "menus/menulist_C1.xml"), "<ClientList><Client>Main Bar</Client></ClientList>");
        StandIns.write(new File(bucket, "main_bar.xml"), "<ClientProductList/>");
        S3Server s3 = StandIns.s3(tmp.getRoot());
        try {
            Context context = RuntimeEnvironment.getApplication();
            SyncManager syncManager = new SyncManager(context);
            assertNull(syncManager.getLastSyncDate());
            syncManager.sync().toList().toBlocking().single();
            File menuList = new File(context.getFilesDir(), "menulist_C1.xml");
            File menu = new File(context.getFilesDir(), "main_bar.xml");
            assertEquals("<ClientProductList/>", new String(Files.readAllBytes(menu.toPath())));
            assertTrue(new File(context.getFilesDir(), "menus").isDirectory());
            assertNotNull(syncManager.getLastSyncDate());

            menuList.setLastModified(1000);
            StandIns.write(new File(bucket, "main_bar.xml"), "<ClientProductList><Client>Main Bar</Client></ClientProductList>");
            syncManager.sync().toList().toBlocking().single();
            assertEquals(1000, menuList.lastModified());
            assertTrue(new String(Files.readAllBytes(menu.toPath())).contains("Main Bar"));
        } finally {
            s3.stop();
        }
    }
}
