package com.syroto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.syroto.baduanjin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts one app the way the launcher does and prints what its
 * screen then shows; with -Dscreen=main it opens MainActivity directly, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "baduanjin");
        Apps.useLocalServer();
        if ("main".equals(System.getProperty("screen"))) {
            Activity main = Robolectric.buildActivity(Apps.activity(app, "MainActivity")).setup().get();
            WebView webView = (WebView) main.findViewById(R.id.webView);
            System.out.println(app + " MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        } else {
            Activity load = Robolectric.buildActivity(Apps.activity(app, "LoadActivity")).setup().get();
            System.out.println(app + " LoadActivity " + Apps.awaitLoadOutcome(load));
        }
    }
}
