/*
 * Tests the sync that LoginActivity runs as it starts, against an S3Server serving a temporary
 * folder whose subfolder bestring-content acts as the bucket. The bucket holds a menu list for
 * client code 4821, one menu and a clerk ID list. The test checks that the files land in the app's
 * files directory, that the last-sync label is filled, and that the synced clerk list decides who
 * may sign in. A second login after one object changes checks that the unchanged menu list is not
 * fetched again. Every opening of the screen goes through login(), because it waits for the sync
 * to end before any check.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.standin.S3Server;
import com.garbevia.standin.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Sync at login against the S3 stand-in (run with the pom's S3 host names). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class LoginSyncS3Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cast so that getString and getFileStreamPath can be used on the running application.
     */
    private final BestRingApp app = (BestRingApp) RuntimeEnvironment.getApplication();

    @Test
    public void syncAtLoginFillsTheFilesDirTheLastSyncLabelAndTheClerkList() throws Exception {
        // The server is given the bucket's parent, so the folder name bestring-content becomes the
        // bucket name.
        File bucket = tmp.newFolder("s3", "bestring-content");
        StandIns.write(new File(bucket, "menus/menulist_4821.xml"), "<ClientList><Client>Main Bar</Client></ClientList>");
        StandIns.write(new File(bucket, "main_bar.xml"), "<ClientProductList/>");
        // IDLength 3 with IDs 307 and 512; 307 signs in below, and 999 is refused.
        StandIns.write(new File(bucket, "clerkids.xml"),
                "<ClerkIDs><IDLength>3</IDLength><ClerkID>307</ClerkID><ClerkID>512</ClerkID></ClerkIDs>");
        S3Server s3 = StandIns.s3(bucket.getParentFile());
        try {
            LoginActivity login = login();
            TextView lastSync = login.findViewById(R.id.lastSyncTextView);
            assertTrue(lastSync.getText().toString().startsWith(app.getString(R.string.label_last_sync)));
            // The menu list is expected at the top of the files directory and a "menus" directory
            // must also exist after the sync.
            File menuList = app.getFileStreamPath("menulist_4821.xml");
            assertTrue(menuList.isFile() && app.getFileStreamPath("menus").isDirectory());

            // the clerk list the sync brought counts on this same screen
            signIn(login, "999");
            // 999 is not in the synced list, so an alert with the invalid-clerk message appears
            // and no activity is started.
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.msg_invalid_clerk_id), shadowOf(refused).getMessage().toString());
            assertNull(shadowOf(login).getNextStartedActivity());
            // 307 is in the list, so the same screen now opens ClientMenuActivity.
            signIn(login, "307");
            assertEquals(ClientMenuActivity.class.getName(),
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());

            // the next sync fetches only what changed
            menuList.setLastModified(1000);
            // Only main_bar.xml changes in the bucket, and its new content must reach the local
            // copy.
            StandIns.write(new File(bucket, "main_bar.xml"), "<ClientProductList><Client>Main Bar</Client></ClientProductList>");
            login();
            assertEquals(1000, menuList.lastModified());
            assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("main_bar.xml").toPath())).contains("Main Bar"));
        } finally {
            s3.stop();
        }
    }

    /** Opens the login screen, which syncs as it starts (festDemo), until the sync ends. */
    private LoginActivity login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView syncLabel = login.findViewById(R.id.sync_label);
        // Waits until the sync label reads "sync completed", using ServerJobsTest's polling
        // helper.
        ServerJobsTest.await(() -> syncLabel.getText().toString().equals(app.getString(R.string.label_sync_completed)));
        return login;
    }

    /**
     * Client code 4821 matches the menu list written to the bucket; the clerk ID varies per call.
     */
    private static void signIn(LoginActivity login, String clerkID) {
        ((TextView) login.findViewById(R.id.loginClientCode)).setText("4821");
        ((TextView) login.findViewById(R.id.loginClerkID)).setText(clerkID);
        login.findViewById(R.id.loginButton).performClick();
    }
}
