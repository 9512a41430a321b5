package com.syroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.syroto.baduanjin.R;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The main screen of each app, reached behind the licence check by starting it directly. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainScreenTest {
    static final String APP_URL = "http://127.0.0.1/app/xm/syroto/brolife/baduanjin/index.htm";

    private final String app;

    public MainScreenTest(String app) {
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
    public void opensTheAppPageFromTheServerSettingWithItsFourBridges() throws Exception {
        Activity main = Robolectric.buildActivity(Apps.activity(app, "MainActivity")).setup().get();
        ShadowWebView webView = shadowOf((WebView) main.findViewById(R.id.webView));

        assertEquals(APP_URL, webView.getLastLoadedUrl());
        for (String bridge : new String[] {"SysSetting", "CA", "DataAccess", "MediaPlayer"}) {
            assertNotNull(bridge, webView.getJavascriptInterface(bridge));
        }
    }
}
