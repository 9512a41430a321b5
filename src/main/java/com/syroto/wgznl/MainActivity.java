/*
 * Hosts the application's web UI in a WebView and exposes four Java objects to its scripts under
 * the names SysSetting, CA, DataAccess and MediaPlayer. Remote-control keys become numeric codes
 * delivered by calling the page's grabEvent function, which also receives 5404 when media
 * completes and 13 for tel links. Link navigation is limited to the application server, and for
 * plain http links a HEAD request swaps a 404 page for the start URL. DataAccess holds the volume
 * and mute state that the player's audioMute and audioUnmute read and write, so the two inner
 * objects share it.
 */
package com.syroto.wgznl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syroto.utils.CustomProgressDialog;
import com.syroto.utils.SyrotoUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Stays false until the first page finishes; until then every key goes to default dispatch
     * instead of the page.
     */
    private boolean isPageLoaded = false;

    private Context context;

    private String appURL = "";
    private String appBackURL = "";
    /**
     * Recomputed from each event's action in dispatchKeyEvent, so its value carried between events
     * does not decide anything.
     */
    boolean isFirstEvent = true;
    int volValue = 0;

    // Player related.
    private SyrotoMediaPlayer syroto_mediaPlayer = null;

    private DataAccess syroto_dataAccess = null;

    private CA syroto_ca = null;

    private CustomProgressDialog mProgressDialog;

    private SysSetting syroto_sysSetting = null;

    private SyrotoUtils syrotoUtils;

    private int appId = 1;

    public MainActivity() {
        super();
        syrotoUtils = SyrotoUtils.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1: app url, 5: app back url
        appURL = syrotoUtils.GetURL(syrotoUtils.APP, MainActivity.this);
        appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, MainActivity.this);
        webView = (WebView) findViewById(R.id.webView);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        context = this;
        WebSettings webSettings = webView.getSettings();
        // Set web view property.
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        // With caching off, every load, including the reload in onRestart, fetches pages from the
        // server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Set zoom density.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        // FAR is the fallback, so any density other than low, medium or high (e.g. 320 dpi) keeps
        // FAR.
        ZoomDensity density = ZoomDensity.FAR;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = ZoomDensity.FAR;
                break;
        }
        webSettings.setDefaultZoom(density);

        webView.requestFocus();
        syroto_ca = new CA();
        syroto_sysSetting = new SysSetting();
        syroto_dataAccess = new DataAccess();
        syroto_mediaPlayer = new SyrotoMediaPlayer();

        // The second argument is the global name the page's scripts use, e.g.
        // DataAccess.getInfo(...) in JavaScript.
        webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
        webView.addJavascriptInterface(syroto_ca, "CA");
        webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
        webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Loading a resource whose URL contains either marker closes the loading dialog
                // before onPageFinished; a match at index 0 is not counted because the test is >
                // 0.
                if (url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The configured back URL ends the process, and exitApp does not return, so the
                // checks below never run for it.
                if (url.equals(appBackURL)) {
                    exitApp();
                }
                // 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
                if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
                    return true;
                }

                int htmIndex = url.lastIndexOf(".htm");
                int htmlIndex = url.lastIndexOf(".html");
                if ((htmIndex > 0 && htmIndex + 4 < url.length()) || (htmlIndex > 0 && htmlIndex + 5 < url.length())) {
                    view.loadUrl(url);
                } else if (url.startsWith("http://")) {
                    loadUnlessNotFound(url);
                } else if (url.startsWith("tel")) {
                    // A tel link is not dialled; the page is sent code 13 instead, the same code
                    // as the center key.
                    webView.loadUrl("javascript:grabEvent(13)");
                } else {
                    view.loadUrl(url);
                }
                // Returning true on every path keeps the WebView from handling any link itself,
                // including the ones blocked above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // An existing dialog is reused, so repeated page starts show a single dialog.
                if (mProgressDialog == null) {
                    mProgressDialog = CustomProgressDialog.createDialog(context);
                    mProgressDialog.setMessage("正在加载中...");
                }
                mProgressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isPageLoaded = true;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                super.onPageFinished(view, url);
            }
        };

        webView.setWebViewClient(wvc);
        webView.loadUrl(appURL);

    }

    @Override
    protected void onStop() {
        // Pausing here silences playback while hidden; onRestart then reloads the start URL rather
        // than resuming the old page.
        syroto_mediaPlayer.pause(1);
        webView.stopLoading();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        webView.loadUrl(appURL);
    }

    private void exitApp() {
        System.exit(0);
    }

    // 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
    private void loadUnlessNotFound(final String url) {
        new Thread() {
            @Override
            public void run() {
                // getRespStatus gives -1 on network failure, which is not 404, so the URL is still
                // loaded; the WebView call is posted back to the UI thread because WebView must be
                // used from it.
                final String page = getRespStatus(url) == 404 ? appURL : url;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(page);
                    }
                });
            }
        }.start();
    }

    /**
     * Builds a new DefaultHttpClient for each call, sends a HEAD request and reads only the status
     * code; an IOException leaves -1, and other runtime exceptions propagate to the caller.
     */
    private int getRespStatus(String url) {
        int status = -1;
        HttpHead httpHead;
        try {
            httpHead = new HttpHead(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpHead);
            status = httpResponse.getStatusLine().getStatusCode();
        } catch (IOException e) {
        }

        return status;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean keyResult = true;

        // Only key-down events are mapped; the matching key-up returns false without reaching the
        // page.
        if (isPageLoaded) {
            // 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
            isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
            if (isFirstEvent) {

                int keyCode = event.getKeyCode();
                int code = 0;

                switch (keyCode) {

                    // Arrow keys subtract 18 from the Android codes: UP 19 gives 1, DOWN 20 gives
                    // 2, LEFT 21 gives 3, RIGHT 22 gives 4.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        code = keyCode - 18;
                        break;

                    case KeyEvent.KEYCODE_DPAD_UP:
                        code = keyCode - 18;
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        code = keyCode - 18;
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        code = keyCode - 18;
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // CENTER 23 becomes 13; ENTER is rewritten to CENTER below, so both keys
                        // send 13.
                        code = keyCode - 10;
                        break;

                    case KeyEvent.KEYCODE_MENU:
                        // The menu key keeps code 0 here, so it goes to default dispatch.
                        if (!"xiaomi".equals("xiaomi")) {
                            exitApp();
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        // Back and Escape both send 340 and are consumed by the page, so Back does
                        // not close the activity by default dispatch.
                        code = 340;
                        break;

                    case KeyEvent.KEYCODE_ESCAPE:
                        code = 340;
                        break;

                    case KeyEvent.KEYCODE_ENTER:


                        keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                        code = keyCode - 10;

                        break;

                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // Digit keys 0 to 9 are Android codes 7 to 16; adding 41 gives 48 to 57,
                        // the ASCII codes of '0' to '9'.
                        code = keyCode + 41;
                        break;

                    case KeyEvent.KEYCODE_VOLUME_UP:
                        code = 595;
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        code = 596;

                        break;

                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        code = 597;
                        break;

                }

                if (isFirstEvent) {
                    isFirstEvent = false;
                } else {
                    isFirstEvent = true;
                }

                // Unmapped keys take default dispatch; mapped keys stay consumed with keyResult
                // true and reach the page as javascript:grabEvent(code).
                if (code == 0) {
                    keyResult = super.dispatchKeyEvent(event);
                } else {
                    webView.loadUrl("javascript:grabEvent(" + code + ")");
                }
            } else {
                if (isFirstEvent) {
                    keyResult = false;
                } else {
                    isFirstEvent = true;
                }

                keyResult = false;
            }
        } else {
            keyResult = super.dispatchKeyEvent(event);
        }

        return keyResult;
    }

    // ====================Debug tool.
    public void DisplayToast(String str) {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toast.show();
    }

    public class AlertTest {

        public void show(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    // ====================Inner class.
    private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
        /**
         * Created by createPlayerInstance and set back to null by releasePlayerInstance; every
         * control method checks it for null before use.
         */
        public MediaPlayer localMediaPlayer = null;

        public String source;

        public SyrotoMediaPlayer() {

        }

        public void printAgent(String str) {
            System.out.println("========" + str);
        }

        /**
         * Reuses an existing player or creates one, then registers this object for onPrepared and
         * a completion listener that sends 5404 to the page on the UI thread; always returns 1.
         */
        public int createPlayerInstance(String type, int whichLayer) {
            if (localMediaPlayer == null) {
                localMediaPlayer = new MediaPlayer();
            }
            localMediaPlayer.setOnPreparedListener(this);
            localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:grabEvent(5404)");
                        }
                    });
                }

            });
            return 1;
        }

        /**
         * Only stores the URL; it takes effect when refreshSource resets and prepares the player,
         * and onPrepared then starts playback.
         */
        public void dataSource(String URLString) {
            this.source = URLString;
            return;
        }

        public int bindPlayerInstance(int code) {
            return 1;
        }

        public int unBindPlayerInstance() {
            return 1;
        }

        public int releasePlayerInstance() {
            if (localMediaPlayer != null) {
                localMediaPlayer.release();
            }
            localMediaPlayer = null;
            return 1;
        }

        public int getMute() {
            if (syroto_dataAccess.isMuteState) {
                return 1;
            } else {
                return 0;
            }
        }

        public int play() {
            try {
                if (localMediaPlayer != null) {
                    localMediaPlayer.start();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return 1;
        }

        public int pause(int mode) {
            if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
                localMediaPlayer.pause();
            }
            return 1;
        }

        /**
         * reset returns the player to idle so that setDataSource is allowed, and prepareAsync
         * leads to onPrepared. The result is 0 only when no player exists; caught errors are
         * printed and still return 1.
         */
        public int refreshSource() {
            try {
                if (localMediaPlayer == null) {
                    return 0;
                }
                localMediaPlayer.reset();
                localMediaPlayer.setDataSource(source);
                localMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 1;
        }

        public String currentPoint() {
            String time = "";
            if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
                int playedPoint = localMediaPlayer.getCurrentPosition();

                // The position is in milliseconds and integer division truncates, e.g. 12345 ms
                // gives "12".
                time = "" + (int) Math.floor(playedPoint / 1000);

            } else {
                time = "1";// 未在播放时至少返回1秒
            }
            return time;
        }

        public String getMediaDuration() {
            // The duration in milliseconds as MediaPlayer reports it, or "0" when there is no
            // player.
            return "" + (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
        }

        public void audioUnmute() {
            AudioManager audioManager = (AudioManager) MainActivity.this
                    .getSystemService(Context.AUDIO_SERVICE);
            // Restores the stream to DataAccess's cached device level, which getInfo refreshes
            // from the device only on its first volume read.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    syroto_dataAccess.getCurrentVol(), 0);
            syroto_dataAccess.isMuteState = false;
        }

        public void audioMute() {
            syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
            AudioManager audioManager = (AudioManager) MainActivity.this
                    .getSystemService(Context.AUDIO_SERVICE);

            // Sets the volume to 0 with no UI flags; isMuteState then makes setInfo ignore volume
            // writes until audioUnmute.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            syroto_dataAccess.isMuteState = true;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            player.start();

        }

    }


    private final class SysSetting {
        /**
         * String variables for the page, seeded with a fixed id plus the proxy and pt addresses
         * from configuration; setEnv overwrites, deleteEnv removes, and getEnv returns null for
         * unknown names.
         */
        private HashMap<String, String> varMap;

        public SysSetting () {
             varMap = new HashMap<String, String>();
             varMap.put("__id_plus__", "1_1_122");
             // 6: proxy address, 7: pt address
             String proxyIP = syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this);
             varMap.put("syroto_proxyIp", proxyIP);
             String ptIP = syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this);
             varMap.put("syroto_ptIp", ptIP);
        }

        public void setEnv(String name, String value) {
            varMap.put(name, value);
        }

        public String getEnv(String name) {
            return varMap.get(name);
        }

        public void deleteEnv(String name) {
            varMap.remove(name);
        }

        public void standby() {

        }

        public void exit() {
            exitApp();
        }

        public void menu() {
            exitApp();
        }
    }


    private final class CA {

        public String icNo() {
            // Returns the device MAC in MAC_TYPE_INTEGER form as the value the page reads through
            // CA.icNo().
            return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
        }

    }


    private final class DataAccess {

        /**
         * Keys are infoType and key joined directly, e.g. "A" and "b" give "Ab". Volume writes are
         * stored here too, but volume reads come from currVolumnShow.
         */
        private HashMap<String, String> setMap = new HashMap<String, String>();
        /**
         * currVolumnShow is the page's scale of 0 to 30 and currVolumnValue the device stream
         * level; setInfo and getInfo convert between them by a factor of two.
         */
        private int currVolumnValue = 0;
        private int currVolumnShow = 0;
        private boolean isFirstGet = true;
        public boolean isMuteState = false;

        public void setInfo(String infoType, String key, String value) {
            if (infoType.equals("MediaSetting") && key.equals("OutputVolumn")) {
                if (isMuteState){
                    return;
                }
                AudioManager audioManager = (AudioManager) MainActivity.this
                        .getSystemService(Context.AUDIO_SERVICE);

                // Example: "14" sets stream volume 7 and "1" sets 1, while other odd values or
                // values above 30 are stored but leave the device volume unchanged. Non-numeric
                // text throws NumberFormatException to the caller.
                currVolumnShow = Integer.parseInt(value);
                if (currVolumnShow % 2 == 0 && currVolumnShow <= 30){
                    currVolumnValue = currVolumnShow/2;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
                }
                else if (currVolumnShow == 1){
                    currVolumnValue = 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
                }
            }
            setMap.put(infoType + key, value);
        }

        public String getInfo(String infoType, String key) {
            String retValue = "";
            if (infoType.equals("MediaSetting") && key.equals("OutputVolumn")) {
                AudioManager audioManager = (AudioManager) MainActivity.this
                        .getSystemService(Context.AUDIO_SERVICE);
                int audioTemp = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);

                // Only the first read syncs from the device, e.g. stream level 6 gives "12"; later
                // reads return the cached value even if the volume was changed elsewhere.
                if (isFirstGet) {
                    isFirstGet = false;

                    currVolumnValue = audioTemp;
                    currVolumnShow = audioTemp * 2;
                }
                retValue = currVolumnShow + "";
            } else {
                retValue = setMap.get(infoType + key);
            }
            return retValue;
        }

        public int getCurrentVol() {
            return currVolumnValue;
        }
    }
}
