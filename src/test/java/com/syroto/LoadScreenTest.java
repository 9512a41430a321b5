package com.syroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.syroto.baduanjin.R;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The load screen of each app: its network, update and licence checks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LoadScreenTest {
    private final String app;

    public LoadScreenTest(String app) {
        this.app = app;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Apps.parameters();
    }

    @Before
    public void useLocalServer() {
        Apps.useLocalServer();
    }

    @Test
    public void withoutNetworkShowsTheNoNetworkMessageAndStopsTheAnimation() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity load = Robolectric.buildActivity(Apps.activity(app, "LoadActivity")).setup().get();

        assertEquals("message: " + load.getString(R.string.load_internet_fail), Apps.awaitLoadOutcome(load));
        assertTrue(Apps.animationStopped(load));
    }
}
