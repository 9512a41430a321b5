/*
 * Runs every app's LoadActivity against a local StandInServer that serves a temporary folder, and
 * checks each path start-up can take. The paths are no network, a newer version that downloads, a
 * download that fails, a version that is not newer, and a missing or unreadable version file.
 * Apps.awaitLoadOutcome reduces each run to the message shown or the activity started. The
 * server's licence request count shows whether the licence check was reached, and the last test
 * checks the keys that end the app on a message.
 */
package com.syroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.syroto.baduanjin.R;
import com.syroto.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The load screen of each app: its network, update and licence checks, and its exit keys. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class LoadScreenTest {
    /**
     * Each test gets a fresh folder, so files offered by one test never reach the next.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final String app;
    private StandInServer server;

    public LoadScreenTest(String app) {
        this.app = app;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Apps.parameters();
    }

    @Before
    public void startServer() throws Exception {
        // The server setting is pointed at this machine before the server starts and before any
        // activity reads the setting.
        Apps.useLocalServer();
        server = StandInServer.start(served.getRoot().toPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity startLoadScreen() throws Exception {
        return Robolectric.buildActivity(Apps.activity(app, "LoadActivity")).setup().get();
    }

    @Test
    public void withoutNetworkShowsTheNoNetworkMessageAndStopsTheAnimation() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-network case. The screen must stop there without ever
        // contacting the licence check.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity load = startLoadScreen();

        assertEquals("message: " + load.getString(R.string.load_internet_fail), Apps.awaitLoadOutcome(load));
        assertTrue(Apps.animationStopped(load));
        assertEquals(0, server.licenceRequests());
    }

    @Test
    public void newerVersionDownloadsTheApkUnderItsOwnNameAndStartsTheInstaller() throws Exception {
        UpdateFiles.offerVersion(served.getRoot().toPath(), "[{\"verCode\":\"2\",\"verName\":\"2.0\"}]");
        byte[] apk = UpdateFiles.offerSignedApk(served.getRoot().toPath(), UpdateFiles.RELEASE_KEY);
        // Version 2 counts as newer and version 1 does not. The APK offered is signed with the
        // same key as the installed app.
        UpdateFiles.installedAppSignedWith(UpdateFiles.RELEASE_KEY);

        Activity load = startLoadScreen();
        String outcome = Apps.awaitLoadOutcome(load);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(load.getString(R.string.load_update_bar_tit), shadowOf(progress).getTitle());
        // Each app saves the download under its own name from Apps.apkFileName, in its files
        // directory. The installer intent must carry a file URI to that file with the
        // package-archive MIME type.
        File saved = new File(load.getFilesDir(), Apps.apkFileName(app));
        assertEquals("started: " + Intent.ACTION_VIEW + " file://" + saved.getPath()
                + " application/vnd.android.package-archive", outcome);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // Besides matching the served bytes, the saved file must carry the others-read permission.
        // On this successful path the licence is never requested.
        assertTrue(Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertEquals(0, server.licenceRequests());
    }

    @Test
    public void newerVersionWhoseDownloadFailsClosesTheProgressAndAsksForTheLicence() throws Exception {
        // Only the version file is offered, so the APK download fails. The progress dialog must
        // then be closed, and the screen must go on to exactly one licence request.
        UpdateFiles.offerVersion(served.getRoot().toPath(), "[{\"verCode\":\"2\",\"verName\":\"2.0\"}]");

        Activity load = startLoadScreen();

        assertEquals("message: " + load.getString(R.string.load_auth_fail), Apps.awaitLoadOutcome(load));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.licenceRequests());
    }

    @Test
    public void versionNotNewerAsksForTheLicenceAndShowsItsRefusal() throws Exception {
        UpdateFiles.offerVersion(served.getRoot().toPath(), "[{\"verCode\":\"1\",\"verName\":\"1.0\"}]");

        Activity load = startLoadScreen();

        assertEquals("message: " + load.getString(R.string.load_auth_fail), Apps.awaitLoadOutcome(load));
        assertTrue(Apps.animationStopped(load));
        assertEquals(1, server.licenceRequests());
    }

    @Test
    public void missingOrNonJsonVersionFileAsksForTheLicenceAndShowsItsRefusal() throws Exception {
        // With nothing served the version file is missing, and the second screen then receives
        // HTML instead. Together the two runs must make exactly two licence requests.
        Activity withoutVersion = startLoadScreen();
        assertEquals("message: " + withoutVersion.getString(R.string.load_auth_fail),
                Apps.awaitLoadOutcome(withoutVersion));

        UpdateFiles.offerVersion(served.getRoot().toPath(), "<html>not json</html>");
        Activity badVersion = startLoadScreen();
        assertEquals("message: " + badVersion.getString(R.string.load_auth_fail), Apps.awaitLoadOutcome(badVersion));
        assertTrue(Apps.animationStopped(badVersion));
        assertEquals(2, server.licenceRequests());
    }

    @Test
    public void okBackOrEnterOnAMessageEndsTheApp() throws Exception {
        Activity load = startLoadScreen();
        // Nothing is offered, so the screen ends on the licence refusal message before any key is
        // sent.
        Apps.awaitLoadOutcome(load);

        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER}) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, key);
            // Each key is dispatched under Apps.exitStatusOf, which traps System.exit. The test
            // therefore sees status 0 instead of the JVM ending.
            assertEquals(KeyEvent.keyCodeToString(key), Integer.valueOf(0),
                    Apps.exitStatusOf(() -> load.dispatchKeyEvent(event)));
        }
    }
}
