/*
 * Hosts a full-screen WebView that loads the configured app URL and lets page scripts call four
 * native objects: system settings, a card-number lookup, a settings store with media volume, and a
 * media player. onCreate registers these objects before the first loadUrl, so the start page can
 * call them as soon as it runs. Remote-control keys are turned into numeric codes and sent to the
 * page as grabEvent(code) calls, but only after the first page has finished loading. DataAccess
 * and SyrotoMediaPlayer share the volume and mute state: the player's mute methods read and write
 * fields held by DataAccess.
 */
package com.syroto.mamashengbing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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
    private CustomProgressDialog mProgressDialog;
    boolean isFirstEvent;
    private Context context;
    /**
     * Set once the first page finishes and never cleared; until then dispatchKeyEvent passes every
     * key to the default handling.
     */
    private boolean isPageLoaded = false;
    private String appURL = "";
    /**
     * A link to exactly this URL ends the process instead of navigating.
     */
    private String appBackURL = "";
    int volValue = 0;
    private SyrotoMediaPlayer syroto_mediaPlayer = null;
    private DataAccess syroto_dataAccess = null;
    private CA syroto_ca = null;
    private SysSetting syroto_sysSetting = null;
    private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
    private int appId = 1;
    @Override
    // WebView是一个专门用来显示WEB页面的Android的视图控件（android.webkit.WebView）
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    appURL = syrotoUtils.GetURL(syrotoUtils.APP,this);
	    appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL ,this);
	    isFirstEvent = true;
	    webView = (WebView) this.findViewById(R.id.webView);
	    webView.setInitialScale(100);
	    webView.setVerticalScrollBarEnabled(false);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    context = this;
		
		// webSettings的配置
	    WebSettings webSettings = webView.getSettings();
	    // 是否允许WebView使用File协议
	    webSettings.setAllowFileAccess(true);
	    // WebView是否支持JavaScript脚本
	    webSettings.setJavaScriptEnabled(true);
	    // WebView缓存模式：不使用缓存
	    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setLoadWithOverviewMode(true);
	    
	    // 触摸焦点起作用.如果不设置，
	    // 则在点击网页文本输入框时，不能弹出软键盘及不响应其他的一些事件。
	    webView.requestFocus();
	    
	    // 按屏幕密度选择默认缩放
	      int densityDpi = getResources().getDisplayMetrics().densityDpi;
	      // FAR is the fallback for any density not matched below, for example extra-high-density
	      // screens.
	      ZoomDensity zoomDensity = ZoomDensity.FAR;
	      switch(densityDpi){
	      case DisplayMetrics.DENSITY_LOW:
	    	  zoomDensity = ZoomDensity.CLOSE;
	    	  break;
	      case DisplayMetrics.DENSITY_MEDIUM:
	    	  zoomDensity = ZoomDensity.MEDIUM;
	    	  break;
	      case DisplayMetrics.DENSITY_HIGH:
	    	  zoomDensity = ZoomDensity.FAR;
	    	  break;
	      }
	      webSettings.setDefaultZoom(zoomDensity);
	    
	    syroto_ca = new CA();
	    syroto_sysSetting = new SysSetting();
	    syroto_dataAccess = new DataAccess();
	    syroto_mediaPlayer = new SyrotoMediaPlayer();
	    
	    // 向页面脚本暴露本地对象
	    webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
	    // Page scripts reach each object under the given name, for example CA.icNo().
	    webView.addJavascriptInterface(syroto_ca, "CA");
	    webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
	    webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
	    
	    // 设置自定义的WebViewClient
	    final WebViewClient wvc = new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				// indexOf must be greater than 0, so the marker cannot be at the very start of the
				// URL; a matching resource closes the loading dialog before the page itself has
				// finished.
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
				// exitApp ends the process, so the checks below never run for this URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true without loading swallows the link, so links to other hosts do
					// nothing; tel links get past this check.
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if ((htmIndex > 0 && (htmIndex + 4) < url.length())
						|| (htmlIndex > 0 && (htmlIndex + 5) < url.length())) {
					view.loadUrl(url);
				} else {
					
					// Only plain http URLs get the 404 check; other schemes such as https are
					// loaded as they are.
					if (url.startsWith("http://")) {
						// 页面不存在，回到首页
						loadUnlessNotFound(url);
					} else if (url.startsWith("tel")) {
						// A tel link is not dialed; the page gets code 13, the same code the
						// centre and enter keys produce.
						webView.loadUrl("javascript:grabEvent(13)");
					} else {
						view.loadUrl(url);
					}
				}
				return true;
		}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is created lazily and set to null on every dismiss, so each page
				// start builds a new one.
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();// 显示进度对话框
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
    	// Pauses playback and stops loading while the activity is not visible; mode 1 is ignored
    	// by pause.
    	syroto_mediaPlayer.pause(1);
        webView.stopLoading();
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
	    // Returning to the activity always reloads the start URL, not the last page shown.
	    webView.loadUrl(appURL);
    }
    private void exitApp() {
		System.exit(0);
	}
	
	  public class AlertTest {
			  public void show(String message){
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
	  
	/*
	 * access native methods for js
	 * */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * Stream volume that was actually set, and the value restored by audioUnmute.
		 */
		private int currVolumnValue = 0;//实际媒体音量的值
		/**
		 * Page-side volume on a 0 to 30 scale, normally twice currVolumnValue.
		 */
		private int currVolumnShow = 0;//页面进度条所显示的值
		/**
		 * Makes getInfo read the system volume only on its first volume request; later requests
		 * return the cached page value.
		 */
		private boolean isFirstGet = true;
		public boolean isMuteState = false;


		public void setInfo(String className, String infoName, String infoValue) {

			if (className.equals("MediaSetting")) {

				if (infoName.equals("OutputVolumn")) {
					// While muted, volume writes from the page are ignored entirely, including the
					// setMap update below.
					if (isMuteState == true)
						return;

					AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					currVolumnShow = Integer.parseInt(infoValue);

					// Even page values up to 30 are halved: 20 sets stream volume 10. A value of 1
					// maps to 1. Other odd values, or values above 30, change nothing on the
					// device but are still stored below.
					if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
						currVolumnValue = currVolumnShow / 2;
						audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
								currVolumnValue, 0);

					} else if (currVolumnShow == 1) {
						currVolumnValue = 1;
						audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
								currVolumnValue, 0);
					}
				}
			}

			// The key is the two names joined with no separator, so "Ab" + "c" and "A" + "bc"
			// share one entry.
			setMap.put(className + infoName, infoValue);
		}

		/**
		 * Volume is computed from device state; any other pair is read from setMap and comes back
		 * null if it was never set.
		 */
		public String getInfo(String className, String infoName) {
			String returnValue = "";
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
					
				AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				int audioTemp = 0;

				audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (isFirstGet == true) {
					isFirstGet = false;

					currVolumnValue = audioTemp;
					// Example: a stream volume of 7 is reported to the page as 14.
					currVolumnShow = audioTemp * 2;

				}
				returnValue = "" + currVolumnShow;

			} else {
				returnValue = setMap.get(className + infoName);
			}

			return returnValue;
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
	}

	/*FOR the native fuction of mediaplayer*/
	private final class SyrotoMediaPlayer implements OnPreparedListener {

		public MediaPlayer localMediaPlayer = null;
		public String source;
		public void printAgent(String msg) {
			System.out.println("========" + msg);
		}

		// 创建播放器实例并设置准备完成和播放结束的监听，返回1
		public int createPlayerInstance(String type, int playlayer) {

			// An existing player is reused, so calling this again only re-registers the listeners;
			// the type and layer arguments are ignored and 1 is always returned.
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}

			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The page call is posted to the UI thread because the WebView must be driven
					// from there; 5404 is the code the page receives when playback ends.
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

		public void dataSource(String src) {
			source = src;

		}

		public int bindPlayerInstance(int whichLayer) {
			return 1;
		}

		public int unBindPlayerInstance() {
			return 1;
		}

		/**
		 * Sets the field to null even when it was already null, so a later createPlayerInstance
		 * builds a fresh player.
		 */
		public int releasePlayerInstance() {
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			localMediaPlayer = null;

			return 1;
		}

		public int getMute() {
			if (syroto_dataAccess.isMuteState == true) {
				return 1;
			} else {
				return 0;
			}

		}

		/**
		 * start before preparation raises IllegalStateException, which is only printed; the method
		 * still returns 1.
		 */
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

		// 使用刷新的入口的Source重新刷新
		public int refreshSource() {
		
			// Returns 0 only when there is no player; after reset it needs a source from
			// dataSource, and any failure is printed while 1 is still returned.
			try {
				if (localMediaPlayer == null)
					return 0;
				// 让MediaPlayer对象回到Idle状态
				localMediaPlayer.reset();
				
				localMediaPlayer.setDataSource(source);
				
				// 异步准备，完成后在onPrepared中开始播放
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

		
		@Override
		public void onPrepared(MediaPlayer player) {
			// Playback starts automatically once the asynchronous preparation begun in
			// refreshSource completes.
			player.start();
		}

		// 得当前媒体播放点:返回时间单位转化为秒
		public String currentPoint() {
			int playedPoint;
			String result;

			// 播放中，得当前媒体播放点:返回时间单位转化为秒
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				playedPoint = localMediaPlayer.getCurrentPosition();
				// Both branches give whole seconds by integer division: 12345 ms becomes "12",
				// 12000 ms becomes "12".
				result = playedPoint % 1000 != 0 ? ""
						+ (int) (Math.floor(playedPoint / 1000)) : "" + playedPoint / 1000;
			} else {
				// When paused, stopped or without a player, the page gets "1", not 0.
				result  = "1";
			}

			
			return result;
		}

		// 得媒体的播放长度,单位毫秒
		public String getMediaDuration() {
				// With no player the duration is reported as 0.
				int dur = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
				return "" + dur;
		}

		public void audioUnmute() {

			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the stream volume saved in DataAccess, which reflects the last accepted
			// setInfo or the first getInfo read.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);

			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复

			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			// Setting the flag after the volume change makes setInfo ignore page volume changes
			// until audioUnmute.
			syroto_dataAccess.isMuteState = true;
		}

	}

	/*FOR the native fuction of CA*/
	private final class CA {

		// 以MAC地址作为卡号返回
		public String icNo() {
			// The MAC address is formatted by the utility class in its integer form.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}

	}

	/*FOR the native fuction of SysSetting*/
	private final class SysSetting {

		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			// Preloaded entries; getEnv returns null for any name never set or already deleted.
			varMap.put("__id_plus__", "1_1_114");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT,MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));
		}

		public void setEnv(String variableName, String value) {
			varMap.put(variableName, value);
		}

		public String getEnv(String variableName) {
			return varMap.get(variableName);
		}

		public void deleteEnv(String variableName) {
			varMap.remove(variableName);
		}

		/**
		 * exit and menu both end the whole process through System.exit.
		 */
		public void exit() {
			exitApp();
		}

		public void standby() {

		}

		public void menu() {
			exitApp();
		}

	}
	public void DisplayToast(String str)	
	{	
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);    
		toast.show();   
	}
	
	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs on a new thread because Android does not allow network calls on
		// the main thread; the result is posted back to the UI thread for loadUrl.
		new Thread() {
			@Override
			public void run() {
				// Only an exact 404 falls back to the start URL; a failed request (-1) or any
				// other status loads the requested page.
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

	// 发送HEAD请求取得响应状态码，请求失败时返回-1
	private int getRespStatus(String url){
		HttpHead httpHead;
		// Stays -1 when execute throws an IOException.
		int status = -1;
		try {
			httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpHead);
			status = response.getStatusLine().getStatusCode();
		}catch (IOException e) {
				
		}
		
		return status;
	}
	
	/**
	 * Once the page has loaded, only key-down events are handled; each down press, including
	 * auto-repeat, sends one code.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { 
		boolean result = true;	
		if (isPageLoaded) { // 如果 web view 页面装载完成后
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			// 只处理成对按键事件中的第一个
		if (isFirstEvent == true) {
			// Worked mappings with the platform key codes: DPAD_UP 19 becomes 1 and DPAD_RIGHT 22
			// becomes 4; DPAD_CENTER 23 becomes 13.
			int keyValue = event.getKeyCode();
			
			int code = 0;
			switch(keyValue){
			
			case KeyEvent.KEYCODE_DPAD_UP: //kpup
				code = keyValue -18;
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN: //kpdown
				code = keyValue -18;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT: //kpleft
				code = keyValue -18;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT: ///kpright
				code = keyValue -18;
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER: ///kpenter
				code = keyValue -10;
				break;
				
			case KeyEvent.KEYCODE_MENU: 
				// 机顶盒品牌固定为小米，不执行退出
				if("xiaomi".equals("xiaomi") != true){
					exitApp();
				}
				break;
				
			// Back and Escape both send 340, so the page decides what going back means.
			case KeyEvent.KEYCODE_BACK:
				code = 340;
				break;

			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_3: 
			case KeyEvent.KEYCODE_2: 
			case KeyEvent.KEYCODE_4: 
			case KeyEvent.KEYCODE_5: 
			case KeyEvent.KEYCODE_6: 
			case KeyEvent.KEYCODE_7: 
			case KeyEvent.KEYCODE_8: 
			case KeyEvent.KEYCODE_9:
				// KEYCODE_0 (7) becomes 48 and KEYCODE_9 (16) becomes 57.
				code = keyValue + 41;
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				code = 340;
				break;

			// The volume keys are sent to the page instead of changing the system volume directly.
			case KeyEvent.KEYCODE_VOLUME_DOWN: 
				code = 596;			
				break;

			case KeyEvent.KEYCODE_VOLUME_UP: 
				code = 595;
				break;

			case KeyEvent.KEYCODE_VOLUME_MUTE: 
				code = 597;
				break;
			case KeyEvent.KEYCODE_ENTER:
				// KEYCODE_ENTER (66) minus 53 gives 13, the same code as the centre key.
				code = keyValue - 53;
				break;

			default:
				break;
		}
			
		isFirstEvent = isFirstEvent ? false : true;

		// 未映射的键，则按照原生态的执行
		if (0 == code) {
			// Keys with no mapping, including Menu, code 0, go to normal platform handling.
			result = super.dispatchKeyEvent(event);
		}
		// 执行页面上相应的监听事件
		else {
			webView.loadUrl("javascript:grabEvent(" + code + ")");
		}
		}else{
			// Key-up events are not passed on to the default handling once the page has loaded.
			result = false;
			isFirstEvent = isFirstEvent?false:true;
		}
		} else {
			// Before the first page finishes, all keys behave as in a normal activity.
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
}
