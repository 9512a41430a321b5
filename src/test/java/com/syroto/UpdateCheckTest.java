package com.syroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syroto.baduanjin.R;
import com.syroto.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
 * Each app checks a downloaded update before installing it: its package (xiaoyanshu) or its
 * package and signature (the others). A rejected archive is deleted and not installed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** The apps that stop silently after a rejection; the others go on to the licence check. */
    private static final List<String> STOP_AFTER_REJECTION =
            Arrays.asList("lbqdbb", "mamashengbing", "wuweixiong", "xiaoyanshu", "yldqw");

    private final String app;
    private final boolean checksSignature;
    private StandInServer server;
    private Activity load;

    public UpdateCheckTest(String app) {
        this.app = app;
        this.checksSignature = !"xiaoyanshu".equals(app);
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Apps.parameters();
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
        return new File(load.getFilesDir(), Apps.apkFileName(app));
    }

    private void assertRejected(File saved) throws Exception {
        assertFalse(saved.exists());
        if (!STOP_AFTER_REJECTION.contains(app)) {
            assertEquals("message: " + load.getString(R.string.load_auth_fail), Apps.awaitLoadOutcome(load));
            assertEquals(1, server.licenceRequests());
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
