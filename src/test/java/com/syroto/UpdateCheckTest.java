package com.syroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.syroto.baduanjin.R;
import com.syroto.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;

/**
 * The apps that check a downloaded update before installing it: its package (xiaoyanshu) or its
 * package and signature (the others). A rejected archive is deleted and not installed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final String app;
    private final boolean checksSignature;
    private StandInServer server;
    private Activity load;

    public UpdateCheckTest(String app, boolean checksSignature) {
        this.app = app;
        this.checksSignature = checksSignature;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Arrays.asList(new Object[][] {{"lbqdbb", true}, {"mamashengbing", true}, {"wuweixiong", true},
                {"xiaociwei", true}, {"xiaoyanshu", false}, {"yldqw", true}});
    }

    @Before
    public void offerNewerVersion() throws Exception {
        Apps.useLocalServer();
        server = StandInServer.start(served.getRoot().toPath());
        UpdateFiles.offerVersion(served.getRoot().toPath(), "[{\"verCode\":\"2\",\"verName\":\"2.0\"}]");
        UpdateFiles.installedAppSignedWith(UpdateFiles.RELEASE_KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the load screen and waits until it is done with the download; returns the saved file. */
    private File download() throws Exception {
        load = Robolectric.buildActivity(Apps.activity(app, "LoadActivity")).setup().get();
        Apps.awaitDialogShownAndDismissed();
        File folder = "xiaoyanshu".equals(app) ? load.getFilesDir() : Environment.getExternalStorageDirectory();
        return new File(folder, Apps.apkFileName(app));
    }

    /** After a rejection xiaociwei goes on to the licence check, the others stop silently. */
    private void assertRejected(File saved) throws Exception {
        assertFalse(saved.exists());
        if ("xiaociwei".equals(app)) {
            assertEquals(1, server.licenceRequests());
            assertEquals("message: " + load.getString(R.string.load_auth_fail), Apps.awaitLoadOutcome(load));
        } else {
            assertEquals(0, server.licenceRequests());
        }
        assertNull(shadowOf(load).getNextStartedActivity());
    }

    @Test
    public void archiveThatIsNoPackageIsDeletedAndNotInstalled() throws Exception {
        UpdateFiles.offerApkBytes(served.getRoot().toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));

        assertRejected(download());
    }

    @Test
    public void archiveSignedWithAnotherKeyIsRejectedWhereTheSignatureIsChecked() throws Exception {
        UpdateFiles.offerSignedApk(served.getRoot().toPath(), UpdateFiles.OTHER_KEY);

        File saved = download();

        if (checksSignature) {
            assertRejected(saved);
        } else {
            assertEquals(saved.getPath(), shadowOf(load).getNextStartedActivity().getData().getPath());
        }
    }
}
