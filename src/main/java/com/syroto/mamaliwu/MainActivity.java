/*
 * Hosts the app's web front end in a WebView and exposes four Java objects to its JavaScript:
 * SysSetting, CA, DataAccess and MediaPlayer. The page starts at the configured app URL. Link
 * loads are limited to app-server pages and "tel" links, and the configured back URL ends the
 * process. After the first page finishes loading, key-down events are turned into numeric codes
 * and sent to the page as grabEvent calls. The page in turn drives stream volume, mute and a
 * single MediaPlayer through the bridge objects. DataAccess holds the volume and mute state shared
 * with the player object.
 */
package com.syroto.mamaliwu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebSettings;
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

    private CustomProgressDialog mProgressDialog;

    private Context context;

    private WebView webView;

    /**
     * Set on the first onPageFinished and never cleared; until then dispatchKeyEvent hands every
     * key to normal dispatch.
     */
    private boolean isPageLoaded = false;

    private String appURL = "";
    
    /**
     * Loading exactly this URL ends the process instead of navigating.
     */
    private String appBackURL = "";

    boolean isFirstEvent = true;
    
    int volValue = 0;
    
    private SyrotoMediaPlayer syroto_mediaPlayer = null;
    private DataAccess syroto_dataAccess = null;
    private CA syroto_ca = null;
    private SysSetting syroto_sysSetting = null;
    
    private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
    
    private int appId = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.activity_main);
        
        this.appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
        
        this.appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

        webView = ((WebView) findViewById(R.id.webView));
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        context = this;
        // 获取WebView设置
        WebSettings webSettings = webView.getSettings();

        webSettings.setAllowFileAccess(true);
// 设置是否启用JavaScript解析，默认为false
        webSettings.setJavaScriptEnabled(true);
// 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        int screenDensity = getResources().getDisplayMetrics().densityDpi;

        // FAR is kept for any density not listed, such as extra-high screens. Low maps to CLOSE
        // and medium to MEDIUM.
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }
        webSettings.setDefaultZoom(zoomDensity);
        webView.requestFocus();
        
        syroto_ca = new CA();
        syroto_sysSetting = new SysSetting();
        syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		// The names given here are the global object names the page's JavaScript uses, so changing
		// them breaks the page's calls.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

        WebViewClient wvc = new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                // A match counts only after the first character, because indexOf must be > 0.
                // Loading such a resource is treated as the page being usable, so the spinner goes
                // before onPageFinished.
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
                // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边

                if (url.equals(appBackURL)) {
                    // System.exit ends the process, so nothing below runs for the back URL.
                    exitApp();
                }
                // 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
                if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
                    // Returning true without loading drops the link, so the current page stays.
                    return true;
                }

                int htmIndex = url.lastIndexOf(".htm");
                int htmlIndex = url.lastIndexOf(".html");
                if ((htmIndex> 0 && htmIndex+4<url.length()) ||(htmlIndex> 0 && htmlIndex+5<url.length())) {
                    // will bind is html
                    view.loadUrl(url);
                } else if (url.startsWith("http://")) {
                    // will bind is url, and the app page if it is not found
                    loadUnlessNotFound(url);
                } else if (url.startsWith("tel")) {
                    // A "tel" link is not dialed; the page receives code 13, the same code as the
                    // center and enter keys.
                    webView.loadUrl("javascript:grabEvent(13)");
                } else {
                    // will bind is html
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // One dialog is created lazily and reused until a load finishes or a matching
                // resource dismisses it.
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

        webView.loadUrl(this.appURL);

    }

    @Override
    protected void onStop() {
    	// The argument is ignored by pause; any playing media stops while the activity is hidden.
    	syroto_mediaPlayer.pause(1);
        webView.stopLoading();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the activity always reloads the home page, discarding the page that was
        // open.
        webView.loadUrl(appURL);
    }

    // 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
    private void loadUnlessNotFound(final String url) {
        // The HEAD request runs off the UI thread, and loadUrl is posted back because WebView
        // calls belong on the UI thread.
        new Thread() {
            @Override
            public void run() {
                // Only a 404 is replaced by the home page. A failed request (-1) or any other
                // status still loads the original URL.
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
     * 检测网址状态
     */
    private int getRespStatus(String url) {
        // Stays -1 when the request throws an IOException.
        int state = -1;
        try {
            HttpHead head = new HttpHead(url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse execute = client.execute(head);
            state = execute.getStatusLine().getStatusCode();
        } catch (IOException e) {

        }
        return state;
    }

    private void exitApp() {
        System.exit(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isExecute = false;
        if (isPageLoaded) {
            // 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
            isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
            // 解决遥控器按两遍遥控器问题

            if (isFirstEvent) {
                isFirstEvent = false;
                int keyCode = event.getKeyCode();

                int bindCode = 0;

                // Codes follow from Android's key constants: up, down, left and right (19–22)
                // minus 18 give 1–4; center (23) minus 10 and enter (66) minus 53 both give 13;
                // digits 0–9 (7–16) plus 41 give 48–57.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back is sent to the page as 340 rather than finishing the activity.
                        bindCode = 340;

                        break;
                    case KeyEvent.KEYCODE_ESCAPE:
                        bindCode = 340;

                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (!"xiaomi".equals("xiaomi")) {
                            exitApp();
                        }

                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        bindCode = keyCode - 18; // up
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        bindCode = keyCode - 18; // down
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        bindCode = keyCode - 18; // left
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        bindCode = keyCode - 18; // right
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        bindCode = keyCode - 10; // center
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
                        bindCode = keyCode + 41; // 0-9
                        break;

                    case KeyEvent.KEYCODE_ENTER:
                        bindCode = keyCode - 53; // enter
                        break;

                    case KeyEvent.KEYCODE_VOLUME_MUTE: // Mute key
                        bindCode = 597;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP: // Volume+ key
                        bindCode = 595;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN: // Volume- key
                        bindCode = 596;
                        break;
                }

                // Keys left at 0, such as menu or letters, go through normal dispatch.
                if (bindCode == 0) {
                    isExecute = super.dispatchKeyEvent(event);
                } else {
                    isExecute = true;
                    webView.loadUrl("javascript:grabEvent(" + bindCode + ")");
                }

            } else {
                isExecute = isFirstEvent ? false : false;
                isFirstEvent = true;

            }

        } else {
            isExecute = super.dispatchKeyEvent(event);
        }
        return isExecute;
    }

    /**
     * 显示Toast消息
     */
    public void DisplayToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private final class SysSetting {
        /**
         * Seeded with three entries. getEnv returns null for any key never set or already deleted.
         */
        private HashMap<String, String> varMap = new HashMap<String, String>();
        public SysSetting() {
            varMap.put("__id_plus__", "1_1_113");
            varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
            varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
        }
        public void setEnv(String key, String value)
        {
            varMap.put(key, value);
        }
        public String getEnv(String key)
        {
            return varMap.get(key);
        }
        public void deleteEnv(String key)
        {
            varMap.remove(key);
        }
        public void standby()
        {
        }
        /**
         * exit and menu both end the whole process.
         */
        public void exit()
        {
        	exitApp();
        }
        public void menu()
        {
        	exitApp();
        }
    }
    
    public class AlertTest {
		public void show(String msg){
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();  
		}
	}
    
    private final class DataAccess {
        /**
         * Entries are keyed by className and infoName joined with no separator, for example
         * "MediaSettingOutputVolumn".
         */
        private HashMap<String, String> setMap = new HashMap<String, String>();
        private int currVolumnValue = 0;
        private int currVolumnShow = 0;
        private boolean isFirstGet = true;
        /**
         * Shared with SyrotoMediaPlayer: audioMute sets it and audioUnmute clears it.
         */
        public boolean isMuteState = false;
        public void setInfo(String className, String infoName, String infoValue)
        {
    		if(className.equals("MediaSetting") && infoName.equals("OutputVolumn")){
    			// While muted, a volume set is dropped entirely and is not stored in setMap
    			// either.
    			if(isMuteState)
    			{
    				return;
				}
    			AudioManager audioMa=(AudioManager)MainActivity.this.getSystemService(AUDIO_SERVICE);
				currVolumnShow = Integer.parseInt(infoValue);

				// The page's scale is twice the stream volume. For example, "20" sets volume 10
				// and "1" sets 1. Other odd values, or even values above 30, are only stored. A
				// non-numeric value throws from parseInt.
				if(currVolumnShow%2==0 && currVolumnShow<=30){
					currVolumnValue = currVolumnShow/2;
					// up
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}else if(currVolumnShow == 1){
					currVolumnValue = 1;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
			}
            setMap.put(className+infoName, infoValue);
        }
        public String getInfo(String className, String infoName)
        {
        	String out = null;

        	if(className.equals("MediaSetting") && infoName.equals("OutputVolumn")){
    			AudioManager audioMa=(AudioManager)MainActivity.this.getSystemService(AUDIO_SERVICE);
            	int audioTemp=audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);
            	// The real stream volume is read only on the very first volume get. For example, a
            	// stream volume of 7 gives "14". Later calls return the cached value from the last
            	// get or set.
            	if(isFirstGet)
            	{
            		isFirstGet = false;
            		this.currVolumnValue = audioTemp;
            		this.currVolumnShow = audioTemp*2;
        		}
            	out = this.currVolumnShow+"";
            }
        	else{
        		out = setMap.get(className+infoName);
        	}
            return out;
        }
        public int getCurrentVol(){
        	// Stream volume audioUnmute restores, in stream units rather than the page's doubled
        	// scale.
        	return currVolumnValue;
        }
    }
    
    private final class SyrotoMediaPlayer  implements MediaPlayer.OnPreparedListener
	{
		public MediaPlayer localMediaPlayer = null;
		public String source;
		public SyrotoMediaPlayer()
		{
			
		}
    	public void printAgent(String msg)
		{
			System.out.println("========"+msg);
		}
    	/**
    	 * The player is created once and reused; the arguments are not used. The page is expected
    	 * to call this, then dataSource, then refreshSource.
    	 */
    	public int createPlayerInstance(String type, int whichLayer)
    	{
        	if(localMediaPlayer == null)
        	{
             	localMediaPlayer = new MediaPlayer();                      
			}
        	localMediaPlayer.setOnPreparedListener(this);
        	localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        	{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					// Completion is reported to the page as code 5404. The call is posted to the
					// UI thread because WebView calls belong there.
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
    	public void dataSource(String mediaSource)
    	{
    		source = mediaSource;
    	}
    	public int bindPlayerInstance(int which)
    	{
    		return 1;
    	}
    	public int unBindPlayerInstance()
    	{
    		return 1;
    	}
    	public int releasePlayerInstance()
    	{
    		// Nulling the field makes the next createPlayerInstance build a fresh player.
    		if(localMediaPlayer != null)
    		{
    			localMediaPlayer.release();
    		}
    		localMediaPlayer = null;
    		return 1;
    	}
    	public int getMute()
    	{
    		// Every method here except refreshSource, getMute and the string getters returns 1
    		// regardless of outcome.
    		return syroto_dataAccess.isMuteState ? 1 : 0;
    	}
    	public int play()
    	{
			try
			{
				if (localMediaPlayer != null)
				{
					localMediaPlayer.start();
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
    		return 1;
    	}
    	public int pause(int mode)
    	{
			if(localMediaPlayer != null && localMediaPlayer.isPlaying())
			{
				localMediaPlayer.pause();
			}
    		return 1;
    	}
    	/**
    	 * Playback starts from onPrepared once the asynchronous prepare completes; this returns 1
    	 * before that happens. It returns 0 only when no player exists.
    	 */
    	public int refreshSource()
    	{
        	if(localMediaPlayer != null)
        	{
        		try
        		{
					//重加载，切换源
        			localMediaPlayer.reset();
					localMediaPlayer.setDataSource(source);
					localMediaPlayer.prepareAsync();
				}
        		catch (IllegalArgumentException e)
        		{
					e.printStackTrace();
				}
        		catch (IllegalStateException e)
        		{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
        	else
        	{
        		return 0;
			}
    		return 1;
    	}
    	public String currentPoint()
    	{
        	if(localMediaPlayer != null && localMediaPlayer.isPlaying())
        	{
				int playedPoint = localMediaPlayer.getCurrentPosition();
				// Whole seconds played, for example 65432 ms gives "65". When nothing is playing,
				// "1" is returned.
				int point = playedPoint/1000;
				int nextPoint = (int)Math.floor(point);
				return nextPoint+"";
        	}
        	else
        	{
				return 1+"";
			}
    	}
    	public String getMediaDuration()
    	{
    		// The duration is in milliseconds, or "0" when no player exists.
    		return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0)+"";
    	}
    	public void audioUnmute()
    	{
    		AudioManager audioMa=(AudioManager)MainActivity.this.getSystemService(AUDIO_SERVICE);
			// Restores the volume recorded in DataAccess, for example 10 after the page set "20".
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
    	}
    	public void audioMute()
    	{
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
    		AudioManager audioMa=(AudioManager)MainActivity.this.getSystemService(AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
    	}
    	@Override
		public void onPrepared(MediaPlayer mp)
    	{
			// Starts as soon as preparation finishes, so a refreshed source plays without a
			// separate play call.
			mp.start();
		}
	}
    
    private final class CA {
        public String icNo()
        {
            // Returns whatever getMacAddress produces for MAC_TYPE_INTEGER.
            return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
        }
    }
}
