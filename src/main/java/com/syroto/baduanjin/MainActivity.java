/*
 * Hosts a full-screen WebView that runs a web app loaded from a configured start URL, and connects
 * that app to the device. Four inner objects are exposed to page JavaScript as SysSetting, CA,
 * DataAccess and MediaPlayer. They give the page a key-value store, a device identifier, volume
 * settings and an audio player. The player and the volume code share DataAccess's mute flag and
 * remembered volume. The WebViewClient filters navigation, and once the first page has finished,
 * key presses become numeric codes passed to the page as grabEvent(code) calls, which the player's
 * completion callback also uses.
 */
package com.syroto.baduanjin;

import android.annotation.SuppressLint;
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
	private WebView webView;
	/**
	 * Set true by the first onPageFinished and never cleared; until then dispatchKeyEvent passes
	 * every key to the default handling.
	 */
	private boolean isPageLoaded = false;
	private Context context;
	private CustomProgressDialog mProgressDialog;
	private String appURL = "";
	private String appBackURL = "";
	/**
	 * Records whether the last key event was a key-down; dispatchKeyEvent overwrites it on every
	 * event, so its value only matters between events.
	 */
	boolean isFirstEvent = true;
	int volValue = 0;
	// 播放媒体
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	// 用于读取配置信息
	private DataAccess syroto_dataAccess = null;
	// 用于获取Mac
	private CA syroto_ca = null;
	// 用于获取储存变量
	private SysSetting syroto_sysSetting = null;
	// 获取URL地址
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	// 应用ID
	private int appId = 1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Navigating to appBackURL later ends the process in shouldOverrideUrlLoading.
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		context = this;
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		// 启用JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 设置 此属性可任意比例缩放
		webSettings.setUseWideViewPort(true);
		// 缩放至屏幕的大小
		webSettings.setLoadWithOverviewMode(true);
		// 确定分辨率，从而放大或缩小webview
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		// FAR is the fallback for any density other than low, medium or high, for example xhdpi.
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
		// Each object becomes a global in page JavaScript under the given name, such as
		// SysSetting.getEnv(key); their public methods are called on a WebView background thread,
		// not the UI thread.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// A request whose URL contains one of these markers after position 0 dismisses the
				// loading dialog before the page itself finishes.
				if ((url.indexOf("ismp-api") > 0 || url
						.indexOf("brolifeproxy") > 0)
						&& mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// exitApp ends the process, so nothing after this runs for the back URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// 对HTM文件作特殊处理
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");

				// For example "/app/index.htm?id=3" has text after ".htm" and loads directly,
				// while "/app/index.htm" falls through to the http check.
				if (htmIndex > 0 && htmIndex + 4 < url.length())
					// 对.htm结尾,且.htm后面还是有字符串的URL,重新加载URL
					view.loadUrl(url);
				else if (htmlIndex > 0 && htmlIndex + 5 < url.length())
					// 对.html结尾,且.html后面还是有字符串的URL,重新加载URL
					view.loadUrl(url);
				else
					if (url.startsWith("http://"))
						// 对跳转到网页的URL,判断是否为404错误跳转到配置的URL
						loadUnlessNotFound(url);
					else if (url.startsWith("tel"))
						// 拨打电话，交由页面处理
						webView.loadUrl("javascript:grabEvent(13)");
					else
						// 不做拦截响应
						view.loadUrl(url);
				// Always true, so the WebView never loads on its own; every allowed load is
				// started by the code above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 页面开始加载
				if (mProgressDialog == null) {
					// The dialog is created lazily and reused until onPageFinished or
					// onLoadResource dismisses it and clears the field, so the next page start
					// builds a new one.
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;
				// 页面加载成功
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
		// Pauses any playing audio and stops loading while hidden.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the activity always restarts the web app at appURL and discards the page
		// that was open.
		webView.loadUrl(appURL);
	}
	
	// 强行退出应用程序
	private void exitApp() {
		// Kills the process outright rather than finishing the activity; it is reached from the
		// back URL and from the page's exit and menu calls.
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs on a new thread because Android forbids network I/O on the main
		// thread; the chosen URL comes back through runOnUiThread because the WebView may only be
		// used on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// A failed request yields -1, so the original URL is loaded; only an exact 404
				// swaps in appURL.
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
	 * Returns the HTTP status of a HEAD request, or -1 when it throws an IOException, for example
	 * when there is no network.
	 */
	private int getRespStatus(String url) {
		int statusCode = -1;
		try {
			HttpClient httpClient;
			HttpHead httpHead = new HttpHead(url);
			httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpHead);
			statusCode = httpResp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return statusCode;
	}

	/**
	 * Settings that pages read and write by segment and item; the MediaSetting/OutputVolumn pair
	 * maps onto the music stream volume, where the page's scale is twice the stream's.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();// 保存设置信息
		private int currVolumnValue = 0;// 记录系统音量大小
		private int currVolumnShow = 0;// 记录所设置音量所对应的大小
		private boolean isFirstGet = true;// 记录是第一次获取音量
		/**
		 * Set by audioMute and cleared by audioUnmute; while it is true, setInfo ignores volume
		 * writes.
		 */
		public boolean isMuteState = false;

		public void setInfo(String segment, String item, String value) {
			if (segment.equals("MediaSetting")
					&& item.equals("OutputVolumn")) {
				// 静音时对其值的改变
				if (isMuteState)
					return;
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Throws NumberFormatException for a non-numeric value.
				currVolumnShow = Integer.parseInt(value);
				// Even values up to 30 set half as the stream volume, so "20" gives 10, and "1"
				// gives 1; any other value changes nothing but is still stored below.
				if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
					currVolumnValue = currVolumnShow / 2;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				} else if (currVolumnShow == 1) {
					currVolumnValue = 1;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
			}
			// Stored under the joined key, so "MediaSetting" and "OutputVolumn" become
			// "MediaSettingOutputVolumn"; a volume write made while muted returns before reaching
			// this line.
			setMap.put(segment + item, value);
		}

		public String getInfo(String segment, String item) {
			String retValue = null;
			if (segment.equals("MediaSetting")
					&& item.equals("OutputVolumn")) {
				// 获取声音的大小
				int audioTemp = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read syncs with the system, so stream volume 7 gives "14"; later
				// reads return the cached page value even if the system volume has changed.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
				}
				retValue = currVolumnShow + "";
			} else
				retValue = setMap.get(segment + item);
			return retValue;
		}

		/**
		 * Stream-scale volume last set or first read here; audioUnmute restores it.
		 */
		public int getCurrentVol() {
			return currVolumnValue;
		}
	}
	
	/**
	 * Gives pages the device MAC address, in the utility's integer format, through CA.icNo().
	 */
	private final class CA {
		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * 功能函数类
	 */
	private final class SysSetting {
		private HashMap<String, String> varMap = new HashMap<String, String>();

		/**
		 * Seeds variables that pages can read from startup; setEnv may overwrite them.
		 */
		public SysSetting() {
			// 添加__id_plus__键
			varMap.put("__id_plus__", "1_1_96");
			varMap.put("syroto_proxyIp", syrotoUtils
					.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils
					.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
			varMap.put("__syroto_about_us__", "http://"
					+ syrotoUtils.URL_APP_IP
					+ "/brand/aboutSyroto_xm/index.htm");
		}

		public void setEnv(String key, String value) {
			varMap.put(key, value);
		}
		public String getEnv(String key) {
			return varMap.get(key);
		}
		public void deleteEnv(String key) {
			varMap.remove(key);
		}
		public void exit() {
			exitApp();
		}		
		public void standby() {
			// 空实现
		}
		public void menu() {
			exitApp();
		}
	}

	/**
	 * Player driven by page JavaScript; calls go createPlayerInstance, then dataSource, then
	 * refreshSource, which prepares asynchronously and starts playback in onPrepared.
	 */
	private final class SyrotoMediaPlayer implements OnPreparedListener{
		public MediaPlayer localMediaPlayer = null;
		public String source;
		public SyrotoMediaPlayer() {
		}
		public void printAgent(String str) {
			System.out.println("========" + str);
		}
		public int createPlayerInstance(String url, int whichLayer){
			// An existing player is reused, so repeated calls only register the listeners again.
			if(localMediaPlayer==null){
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion is posted to the UI thread because the WebView must be called
					// there; the page receives event 5404.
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
		public void dataSource(String url){
			source = url;
		}
		public int bindPlayerInstance(int objId){
			return 1;
		}
		public int unBindPlayerInstance(){
			return 1;
		}
		/**
		 * After release the field is null, so play and pause do nothing and refreshSource returns
		 * 0 until createPlayerInstance runs again.
		 */
		public int releasePlayerInstance(){
			if(localMediaPlayer!=null){
				localMediaPlayer.release();
			}
			localMediaPlayer = null;
			return 1;
		}
		public int getMute(){
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}
		public int play(){
			try{
				if (localMediaPlayer != null) {
					localMediaPlayer.start();
				}
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}catch (IllegalStateException e){
				e.printStackTrace();
			}			
			return 1;
		}
		public int pause(int mode){
			if(localMediaPlayer !=null && localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
			}
			return 1;
		}
		/**
		 * reset clears any earlier source so setDataSource can be called again; returns 0 only
		 * when no player exists and 1 otherwise, even if preparing failed.
		 */
		public int refreshSource(){
			try{
				if(localMediaPlayer==null){
					return 0;
				}else{
					localMediaPlayer.reset();
				}
				localMediaPlayer.setDataSource(source);
				localMediaPlayer.prepareAsync();
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}catch (IllegalStateException e){
				e.printStackTrace();
			}catch (IOException e){
				e.printStackTrace();
			}
			return 1;
		}
		public String currentPoint (){
			// Stays "1" when there is no player or it is not playing; otherwise whole seconds, so
			// 65432 ms gives "65".
			String seconds = "1";
			if(localMediaPlayer!=null){
				if(localMediaPlayer.isPlaying()){
					int playedPoint = localMediaPlayer.getCurrentPosition();
					seconds = "" + (int)Math.floor(playedPoint / 1000);					
				}
			}
			return seconds;			
		}
		public String getMediaDuration(){
			// Milliseconds as a string, or "0" when there is no player.
			String duration = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
			return duration;
			
		}
		public void audioMute(){
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
			syroto_dataAccess.isMuteState = true;
		}
		/**
		 * Restores the remembered stream volume; if no volume was ever read or set, this is 0.
		 */
		public void audioUnmute(){
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (isPageLoaded) {
			int code = 0;
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// On the about page, Back navigates the WebView back; code stays 0, so the
					// key-down also goes to the default dispatch.
					if(webView.getUrl().equals("http://"+syrotoUtils.URL_APP_IP+"/brand/aboutSyroto_xm/index.htm")) {
						webView.goBack();
						break;
					}
					code = 340;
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
					// Digit keys 0 to 9, key codes 7 to 16, map to 48 to 57.
					code = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					code = 596;
					break;
				case KeyEvent.KEYCODE_MENU:
					if("xiaomi".equals("xiaomi")!=true)
						exitApp();
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					code = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					code = 597;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// D-pad up, down, left and right (19 to 22) become 1 to 4; center (23) and
					// Enter (66) both become 13, the same code sent for tel links.
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					code = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					code = 340;
					break;
				case KeyEvent.KEYCODE_ENTER:
					code = keyCode - 53;
					break;
				default:
					break;
				}
				// Leaves the field false after a key-down, ready for the key-up that follows.
				isFirstEvent = !isFirstEvent;
				// Unmapped keys, Menu included, go to the default dispatch; mapped keys go to the
				// page instead and are reported as handled.
				if (code == 0) {
					result = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + code + ")");
				}
			} else {
				// 每个按键的第二个事件被吞掉
				result = !isFirstEvent;
				// The key-up is neither dispatched nor sent to the page, and the false result
				// marks it unhandled; isFirstEvent ends up true.
				isFirstEvent = result;
				result = false;
			}
		} else
			result = super.dispatchKeyEvent(event);
		return result;
	}
	/**
	 * 弹出长时提示
	 */
	public class AlertTest {
        /**
         * Shows the message as a long toast over this activity.
         */
        public void show(String message){
        	Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * Short-toast counterpart of AlertTest.show.
	 */
	public void DisplayToast(String str)
    {
       Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
