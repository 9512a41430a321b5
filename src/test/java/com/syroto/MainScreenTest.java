/*
 * Starts each app's MainActivity directly and drives its WebView through Robolectric. It covers
 * the page opened, the loading dialog, the link rules of the WebViewClient, remote keys turned
 * into javascript:grabEvent loads, and the four JavaScript bridges. Bridge methods are found and
 * invoked by reflection through call, with System.exit trapped by Apps.exitStatusOf. Many steps
 * first reset the WebView to about:blank, so lastLoaded or awaitLoaded can tell whether an action
 * loaded anything. Work done on other threads is awaited by idling the main looper in a polling
 * loop.
 */
package com.syroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syroto.baduanjin.R;
import com.syroto.stubs.StandInServer;
import com.syroto.utils.CustomProgressDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The main screen of each app, reached behind the licence check by starting it directly. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ShadowStoppedWebView.class)
public class MainScreenTest {
    static final String SERVER = "http://127.0.0.1";
    static final String APP_URL = SERVER + "/app/xm/syroto/brolife/baduanjin/index.htm";
    static final String BACK_URL = SERVER + "/app/xm/syroto/brolife/index.htm";
    static final String ABOUT_US_URL = SERVER + "/brand/aboutSyroto_xm/index.htm";
    static final String MEDIA_URL = SERVER + "/media/song.mp3";
    /** Each app's own __id_plus__ value. */
    static final Map<String, String> ID_PLUS = new HashMap<>();

    static {
        // These ids are listed in the order of Apps.NAMES, 23 of each, and the loop pairs them by
        // index. For example, baduanjin gets "1_1_96" and yldqw gets "1_1_137".
        String[] ids = {"96", "103", "105", "107", "108", "111", "112", "113", "114", "115", "117", "120", "122",
                "126", "127", "128", "129", "130", "131", "133", "134", "135", "137"};
        for (int i = 0; i < ids.length; i++) {
            ID_PLUS.put(Apps.NAMES[i], "1_1_" + ids[i]);
        }
    }

    /** Records stopLoading, which Robolectric's own WebView shadow does not, and the thread of the last load. */
    @Implements(WebView.class)
    public static class ShadowStoppedWebView extends ShadowWebView {
        /**
         * These are instance fields of the shadow, read back through Shadow.extract on the test's
         * WebView.
         */
        boolean stopLoadingCalled;
        Thread lastLoadThread;

        @Implementation
        protected void stopLoading() {
            stopLoadingCalled = true;
        }

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // Set before delegating to Robolectric's own loadUrl, so it names the thread that
            // asked for the load.
            lastLoadThread = Thread.currentThread();
            super.loadUrl(url);
        }
    }

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final String app;
    private ActivityController<? extends Activity> controller;
    private Activity main;
    private WebView webView;
    private WebViewClient client;

    public MainScreenTest(String app) {
        this.app = app;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Apps.parameters();
    }

    @Before
    public void openMainScreen() throws Exception {
        Apps.useLocalServer();
        // setup drives the activity through create, start and resume, so the app page has already
        // been requested when each test begins.
        controller = Robolectric.buildActivity(Apps.activity(app, "MainActivity")).setup();
        main = controller.get();
        webView = (WebView) main.findViewById(R.id.webView);
        // The client is taken from the shadow so that tests can call its callbacks directly,
        // without a real page load.
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the WebView loads something other than about:blank, from whichever thread. */
    private String awaitLoaded() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Stops as soon as the last load differs from about:blank, or after 10 s. The URL is
        // returned either way, and the caller's assertion reports a timeout.
        while ("about:blank".equals(lastLoaded()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return lastLoaded();
    }

    private Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        // Picks the first declared method with a matching name and argument count. Argument types
        // are not checked, so ints and strings are passed boxed as given.
        for (Method candidate : target.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    private Integer exitStatusOfCall(String bridge, String method) {
        return Apps.exitStatusOf(() -> {
            try {
                call(bridge, method);
            } catch (Exception e) {
                // Method.invoke wraps anything thrown in InvocationTargetException. Unwrapping it
                // lets the exit-trapping exception reach Apps.exitStatusOf as itself, which is the
                // only form it catches.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
        });
    }

    private int musicVolume() {
        return ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private MediaPlayer player() throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MediaPlayer");
        // Reads the bridge's private localMediaPlayer field, which tests expect to be null after
        // releasePlayerInstance.
        Field field = bridge.getClass().getDeclaredField("localMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(bridge);
    }

    @Test
    public void opensTheAppPageFromTheServerSettingWithItsFourBridges() {
        assertEquals(APP_URL, lastLoaded());
        for (String bridge : new String[] {"SysSetting", "CA", "DataAccess", "MediaPlayer"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
    }

    @Test
    public void loadingDialogShowsFromPageStartUntilPageFinishedOrAPlatformResource() {
        // There are three ways to close the dialog: onPageFinished, loading the ismp-api list URL,
        // or loading the brolifeproxy data URL. An ordinary image resource must leave the dialog
        // showing.
        for (String finish : new String[] {"page", SERVER + "/ismp-api/list", SERVER + "/brolifeproxy/data"}) {
            client.onPageStarted(webView, APP_URL, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof CustomProgressDialog);
            assertTrue(dialog.isShowing());
            assertEquals("正在加载中...", ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
            assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loadingImageView).getBackground()).isRunning());

            client.onLoadResource(webView, SERVER + "/images/logo.png");
            assertTrue(dialog.isShowing());
            if (finish.equals("page")) {
                client.onPageFinished(webView, APP_URL);
            } else {
                client.onLoadResource(webView, finish);
            }
            // The main looper is idled first, so a dismissal posted to it has run before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(finish, dialog.isShowing());
        }
    }

    @Test
    public void linkRulesReloadHtmlWithATailAnswer404WithTheAppPageTelWithEnterAndLoadNoOtherSite() throws Exception {
        Files.write(served.newFile("page.jsp").toPath(), "<html></html>".getBytes());
        StandInServer server = StandInServer.start(served.getRoot().toPath());
        try {
            // Each pair is a link and the URL it should lead to. The .htm and .html links load as
            // given with their query or fragment, and an existing .jsp loads as given. A .jsp that
            // the server answers with 404 leads to the app page, and a tel: link becomes
            // grabEvent(13), the same code the Enter key gets.
            String[][] cases = {
                {SERVER + "/list/index.htm?page=2", SERVER + "/list/index.htm?page=2"},
                {SERVER + "/list/detail.html#top", SERVER + "/list/detail.html#top"},
                {SERVER + "/page.jsp", SERVER + "/page.jsp"},
                {SERVER + "/missing.jsp", APP_URL},
                {"tel:10086", "javascript:grabEvent(13)"},
            };
            for (String[] link : cases) {
                // Resetting to about:blank before each link lets awaitLoaded wait for the load
                // that link triggers, even when it comes from another thread.
                webView.loadUrl("about:blank");
                assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
                assertEquals(link[0], link[1], awaitLoaded());
            }
        } finally {
            server.stop();
        }
        webView.loadUrl("about:blank");
        // A link to another host is claimed by the client, yet nothing is loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/list/index.htm?page=2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", lastLoaded());
        // The back URL ends the app with status 0, which is trapped instead of ending the test
        // JVM.
        assertEquals(Integer.valueOf(0),
                Apps.exitStatusOf(() -> client.shouldOverrideUrlLoading(webView, BACK_URL)));
    }

    @Test
    public void theNotFoundCheckOfALinkDoesNotHoldUpTheScreen() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The server answers one second late, and shouldOverrideUrlLoading must return
                // within half a second. The not-found check therefore cannot run on the calling
                // thread, yet the page must still load within awaitLoaded's 10 s.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        String page = SERVER + ":" + slow.getAddress().getPort() + "/page.jsp";
        try {
            webView.loadUrl("about:blank");
            long start = System.nanoTime();
            client.shouldOverrideUrlLoading(webView, page);
            assertTrue(System.nanoTime() - start < 500_000_000L);
            assertEquals(page, awaitLoaded());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void remoteKeysBecomeGrabEventsOnceThePageHasLoadedAndTheSecondOfEachPairIsSwallowed() {
        KeyEvent early = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Before onPageFinished, the Enter key produces no grabEvent, so the last load is still
        // the app page.
        main.dispatchKeyEvent(early);
        assertEquals(APP_URL, lastLoaded());

        client.onPageFinished(webView, APP_URL);
        // Each pair maps a key code to its grabEvent number. Digits give their character codes, 48
        // to 57. Enter and D-pad centre share 13, and Back and Escape share 340.
        int[][] keys = {
            {KeyEvent.KEYCODE_0, 48}, {KeyEvent.KEYCODE_5, 53}, {KeyEvent.KEYCODE_9, 57},
            {KeyEvent.KEYCODE_DPAD_UP, 1}, {KeyEvent.KEYCODE_DPAD_DOWN, 2}, {KeyEvent.KEYCODE_DPAD_LEFT, 3},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 4}, {KeyEvent.KEYCODE_DPAD_CENTER, 13}, {KeyEvent.KEYCODE_ENTER, 13},
            {KeyEvent.KEYCODE_BACK, 340}, {KeyEvent.KEYCODE_ESCAPE, 340}, {KeyEvent.KEYCODE_VOLUME_UP, 595},
            {KeyEvent.KEYCODE_VOLUME_DOWN, 596}, {KeyEvent.KEYCODE_VOLUME_MUTE, 597},
        };
        for (int[] key : keys) {
            String name = KeyEvent.keyCodeToString(key[0]);
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
            assertEquals(name, "javascript:grabEvent(" + key[1] + ")", lastLoaded());
            webView.loadUrl("about:blank");
            // The matching up event loads nothing, and dispatchKeyEvent reports false for it.
            assertFalse(name, main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0])));
            assertEquals(name, "about:blank", lastLoaded());
        }

        // a held key repeats its down event; its up event is still swallowed and the next key still counts
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The last argument is the repeat count, so this is the held key's repeated down event.
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1));
        webView.loadUrl("about:blank");
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("about:blank", lastLoaded());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:grabEvent(1)", lastLoaded());
    }

    @Test
    public void backOnTheAboutUsPageGoesBackInBaduanjin() {
        client.onPageFinished(webView, APP_URL);
        // These history entries make the about-us page current, with the app page behind it.
        shadowOf(webView).pushEntryToHistory(APP_URL);
        shadowOf(webView).pushEntryToHistory(ABOUT_US_URL);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Only baduanjin goes back in history to the app page. The other apps, which have no
        // about-us preset, pass Back to the page as grabEvent(340).
        if ("baduanjin".equals(app)) {
            assertEquals(APP_URL, webView.getUrl());
            assertEquals(APP_URL, lastLoaded());
        } else {
            assertEquals("javascript:grabEvent(340)", lastLoaded());
        }
    }

    @Test
    public void sysSettingHoldsItsPresetsAndStoresReadsAndDeletesValues() throws Exception {
        // The presets are the app's __id_plus__ from ID_PLUS, the proxy and platform addresses on
        // ports 9080 and 20080 of the server, and an about-us URL that only baduanjin has.
        assertEquals(ID_PLUS.get(app), call("SysSetting", "getEnv", "__id_plus__"));
        assertEquals(SERVER + ":9080", call("SysSetting", "getEnv", "syroto_proxyIp"));
        assertEquals(SERVER + ":20080", call("SysSetting", "getEnv", "syroto_ptIp"));
        assertEquals("baduanjin".equals(app) ? ABOUT_US_URL : null, call("SysSetting", "getEnv", "__syroto_about_us__"));

        // Values stored with setEnv read back as strings. After deleteEnv, getEnv returns null.
        call("SysSetting", "setEnv", "lastColumn", "3");
        assertEquals("3", call("SysSetting", "getEnv", "lastColumn"));
        call("SysSetting", "deleteEnv", "lastColumn");
        assertNull(call("SysSetting", "getEnv", "lastColumn"));

        // standby returns without exiting, so its exit status is null. exit and menu both end the
        // app with status 0.
        assertNull(exitStatusOfCall("SysSetting", "standby"));
        assertEquals(Integer.valueOf(0), exitStatusOfCall("SysSetting", "exit"));
        assertEquals(Integer.valueOf(0), exitStatusOfCall("SysSetting", "menu"));
    }

    @Test
    public void caCardNumberIsTheMacAsDecimals() throws Exception {
        // icNo takes no arguments, and its String result is compared exactly.
        assertEquals("1672177", call("CA", "icNo"));
    }

    @Test
    public void dataAccessMapsTheVolumeToTheMusicStreamAndStoresOtherItems() throws Exception {
        ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Starting from music volume 6, mute sets the stream to 0 and unmute restores 6.
        call("MediaPlayer", "audioMute");
        assertEquals(0, musicVolume());
        call("MediaPlayer", "audioUnmute");
        assertEquals(6, musicVolume());

        // Each pair is a stored OutputVolumn value and the expected music-stream volume: 20 gives
        // 10, 30 gives 15 and 8 gives 4, while 1 and 21 both give 1. The stored string also reads
        // back unchanged.
        String[][] volumes = {{"20", "10"}, {"1", "1"}, {"21", "1"}, {"30", "15"}, {"8", "4"}};
        for (String[] volume : volumes) {
            call("DataAccess", "setInfo", "MediaSetting", "OutputVolumn", volume[0]);
            assertEquals(volume[0], Integer.parseInt(volume[1]), musicVolume());
            assertEquals(volume[0], call("DataAccess", "getInfo", "MediaSetting", "OutputVolumn"));
        }

        call("MediaPlayer", "audioMute");
        assertEquals(0, musicVolume());
        assertEquals(1, call("MediaPlayer", "getMute"));
        // A volume set while muted keeps the stream at 0. Unmute then restores 4, the level from
        // before muting, not the level that 20 would give. getMute answers 1 while muted and 0
        // afterwards.
        call("DataAccess", "setInfo", "MediaSetting", "OutputVolumn", "20");
        assertEquals(0, musicVolume());
        call("MediaPlayer", "audioUnmute");
        assertEquals(4, musicVolume());
        assertEquals(0, call("MediaPlayer", "getMute"));

        // Items other than the volume are stored and read back as given.
        call("DataAccess", "setInfo", "UserSetting", "Language", "zh");
        assertEquals("zh", call("DataAccess", "getInfo", "UserSetting", "Language"));
    }

    @Test
    public void mediaPlayerPlaysAUrlReportsItsPositionAndDurationAndSignalsTheEnd() throws Exception {
        // Before any player instance exists, play still answers 1 and the duration reads "0".
        assertEquals(1, call("MediaPlayer", "play"));
        assertEquals("0", call("MediaPlayer", "getMediaDuration"));

        // Registers a 60 s clip for this URL with Robolectric's MediaPlayer shadow, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(1, call("MediaPlayer", "createPlayerInstance", MEDIA_URL, 0));
        call("MediaPlayer", "dataSource", MEDIA_URL);
        assertEquals(1, call("MediaPlayer", "refreshSource"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertEquals("60000", call("MediaPlayer", "getMediaDuration"));

        // After 12.5 s of looper time, currentPoint reports "12". After pause(1) it reports "1",
        // and play resumes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12500));
        assertEquals("12", call("MediaPlayer", "currentPoint"));
        call("MediaPlayer", "pause", 1);
        assertFalse(player().isPlaying());
        assertEquals("1", call("MediaPlayer", "currentPoint"));
        call("MediaPlayer", "play");
        assertTrue(player().isPlaying());

        webView.loadUrl("about:blank");
        // Running past the end of the 60 s clip fires the completion, which loads grabEvent(5404)
        // into the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("javascript:grabEvent(5404)", lastLoaded());

        MediaPlayer released = player();
        // Release answers 1, clears the field and leaves the old player in the END state.
        assertEquals(1, call("MediaPlayer", "releasePlayerInstance"));
        assertNull(player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).getState());
    }

    @Test
    public void aPlayerMadeOnTheBridgeThreadSignalsItsEndOnTheUiThread() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A HandlerThread named JavaBridge makes the bridge calls away from the main thread, so
        // the player is created and started there.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        try {
            new Handler(bridge.getLooper()).post(() -> {
                try {
                    call("MediaPlayer", "createPlayerInstance", MEDIA_URL, 0);
                    call("MediaPlayer", "dataSource", MEDIA_URL);
                    call("MediaPlayer", "refreshSource");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            shadowOf(bridge.getLooper()).idle();
            webView.loadUrl("about:blank");
            // Two seconds on the bridge looper pass the end of the 1 s clip. Idling the main
            // looper then runs whatever the completion posted there.
            shadowOf(bridge.getLooper()).idleFor(Duration.ofSeconds(2));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("javascript:grabEvent(5404)", lastLoaded());
            // The grabEvent load must have run on the main thread, not on the bridge thread that
            // made the player.
            assertEquals(Looper.getMainLooper().getThread(),
                    ((ShadowStoppedWebView) Shadow.extract(webView)).lastLoadThread);
        } finally {
            bridge.quit();
        }
    }

    @Test
    public void stopPausesThePlayerAndStopsLoadingAndRestartLoadsTheAppPageAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        call("MediaPlayer", "createPlayerInstance", MEDIA_URL, 0);
        // Sets the shadow to emulate a real player's reaction to calls made in an unsupported
        // state.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        webView.loadUrl("about:blank");
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the activity while the player is unprepared leaves the player IDLE and loads
        // nothing into the page.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
        assertEquals("about:blank", lastLoaded());
        controller.restart().resume();

        call("MediaPlayer", "dataSource", MEDIA_URL);
        call("MediaPlayer", "refreshSource");
        shadowOf(Looper.getMainLooper()).idle();

        // Once the player is playing, stopping the activity must pause it and call stopLoading on
        // the WebView.
        controller.pause().stop();
        assertFalse(player().isPlaying());
        assertTrue(((ShadowStoppedWebView) Shadow.extract(webView)).stopLoadingCalled);

        webView.loadUrl("about:blank");
        // restart alone, without resume, loads the app page again.
        controller.restart();
        assertEquals(APP_URL, lastLoaded());
    }
}
