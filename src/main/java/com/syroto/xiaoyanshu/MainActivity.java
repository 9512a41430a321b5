/*
 * Hosts a WebView that loads the application URL from SyrotoUtils and exposes four Java objects to
 * its JavaScript as SysSetting, CA, DataAccess and MediaPlayer. Navigation is limited to the app
 * server; a special back URL exits the process, and a HEAD request sends 404 pages back to the
 * start URL. Once a page has finished loading, remote-control key presses become numeric codes
 * delivered by calling the page's grabEvent function. Media completion uses the same grabEvent
 * channel, and DataAccess ties the page's volume scale to the system music stream.
 */
package com.syroto.xiaoyanshu;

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
	 * Set by onPageFinished and never reset. Until then dispatchKeyEvent passes every key to the
	 * normal dispatcher.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	private CustomProgressDialog mProgressDialog;
	private Context context;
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
		//初始化contentView
		setContentView(R.layout.activity_main);
		//读取接口地址
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);
		//寻找控件的资源Id
		webView = (WebView) findViewById(R.id.webView);
		//使webView内容自适应屏幕，(部分页面由于css设定了width值，故需要选择或者除去)
		webView.setInitialScale(100);
		//除去竖直装动条
		webView.setVerticalScrollBarEnabled(false);
		//滚动条覆盖在内容之上
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		//获得当前的上下文Context
		context = this;

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		//不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		//页面自适应屏幕宽度
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		// Densities other than high, medium and low keep FAR.
		ZoomDensity zoomDensity = ZoomDensity.FAR;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = ZoomDensity.CLOSE;
			break;
		default:
			break;
		}
		webSettings.setDefaultZoom(zoomDensity);

		webView.requestFocus();
		//初始化提供给JS的各个类
		this.syroto_ca = new CA();
		this.syroto_sysSetting = new SysSetting();
		this.syroto_dataAccess = new DataAccess();
		this.syroto_mediaPlayer = new SyrotoMediaPlayer();
		
		// 把 webView 和提供给JS的各个类关联起来
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		
		//设置WebView资源加载的Handler
		WebViewClient wvc = new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//解析APP返回URL，并到到html各个页面中根据appBackURL执行返回上一栏页面或退出APP操作
				if (url.equals(appBackURL)){
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}

				//带参数的htm/html页面直接在当前WebView中加载
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");

				if ((htmIndex > 0 && (htmIndex + 4 < url.length()))
						|| (htmlIndex > 0 && (htmlIndex + 5 < url.length()))) {
					view.loadUrl(url);
				}
				//解析其他资源，如果页面不存在，则通过接口载入初始页面
				else if (url.startsWith("http://")) {
					loadUnlessNotFound(url);
				} 
				else if (url.startsWith("tel")) {
					// Tel links are not dialed. The page instead receives code 13, the same code
					// the confirm keys produce.
					webView.loadUrl("javascript:grabEvent(13)");
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A request to an ismp-api or brolifeproxy URL closes the loading dialog early.
				// Because the test is indexOf > 0, a match at position 0 is not counted.
				if ((url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0)) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} 
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is created lazily and set to null when dismissed, so each page start
				// shows a fresh dialog.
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
		//打开页面
		webView.loadUrl(appURL);
	}
	
	/**
	 * Pauses media and stops loading while hidden. onRestart then reloads appURL, so the user
	 * returns to the start page rather than the page they left.
	 */
	protected void onStop(){
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}
	
	protected void onRestart(){
		super.onRestart();
		webView.loadUrl(appURL);
	}

	private void exitApp() {
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs on a worker thread because it blocks, and the result is loaded
		// back on the UI thread, where WebView must be used. Only a 404 substitutes appURL; a
		// status of -1 still loads the requested URL.
		new Thread() {
			@Override
			public void run() {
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
	 * Returns the HTTP status of a HEAD request, or -1 when the request throws an IOException.
	 */
	private int getRespStatus(String url){
		int result = -1;
		try { 
			HttpHead request = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			result = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			result = -1;
		}
    	return result;
	 }
	

	/**
	 * While a page is loaded, each key press is mapped to a code for grabEvent. Digits 0-9
	 * (Android codes 7-16) become 48-57, DPAD_CENTER 23 and ENTER 66 both become 13, and DPAD
	 * up/down/left/right 19-22 become 1-4. Back and escape become 340, and volume up, down and
	 * mute become 595-597. Keys left at code 0 go to the normal dispatcher.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int code = 0;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				// 如果是遥控器（数字键）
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
					code = keyCode + 41;
					break;
				// 回车--13
				case KeyEvent.KEYCODE_DPAD_CENTER:
					code = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					code = keyCode - 53;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi"))
						exitApp();
					break;
				// 退出--back
				case KeyEvent.KEYCODE_ESCAPE:
				case KeyEvent.KEYCODE_BACK:
					code = 340;
					break;

				case KeyEvent.KEYCODE_DPAD_UP:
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
				case KeyEvent.KEYCODE_VOLUME_UP:
					code = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					code = 596;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					code = 597;
					break;
				default:
					break;
				}

				isFirstEvent = isFirstEvent ? false : true;
				if (code == 0) {
					result = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + code + ")");
				}
			} else {
				// Any non-press event, such as a key release, is consumed here and returns false
				// without reaching the default dispatcher.
				if (isFirstEvent)
					result = false;
				isFirstEvent = result;
				result = false;
			}
		} else
			result = super.dispatchKeyEvent(event);

		return result;
	}
	
	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	public class AlertTest {
		public void show(String message) {
			Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Serves the page's getInfo and setInfo calls. MediaSetting/OutputVolumn is bridged to the
	 * system music stream on a scale twice the system scale. Every other pair is kept in a map
	 * keyed by className followed by infoName.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String className, String infoName, String infoValue) {
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				// While muted, volume changes from the page are dropped entirely and are not even
				// stored in the map.
				if(isMuteState) return;
				AudioManager audioMa = (AudioManager)
				MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
				// 页面音量值为系统音量值的两倍
				currVolumnShow = Integer.parseInt(infoValue);
				// Even values up to 30 are halved, so 20 sets volume 10, and 1 maps to 1. Other
				// odd values and values above 30 leave the system volume unchanged but are still
				// stored in the map.
				if(currVolumnShow%2==0 && currVolumnShow <= 30)
				{
					currVolumnValue = currVolumnShow/2;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
				else if(currVolumnShow == 1)
				{
					currVolumnValue = 1;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
			}
			setMap.put(className + infoName, infoValue);
		}

		public String getInfo(String className, String infoName) {
			String value = "";
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				AudioManager audioMa = (AudioManager)
						MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The system volume is read only on the first call, so a system volume of 7 first
				// reports 14. Later calls return the last value set by the page.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp*2;
				}
				value = currVolumnShow+"";
			} else {
				// A pair that was never set returns null from the map.
				value = setMap.get(className + infoName);
			}
			return value;
		}
		
		public int getCurrentVol()
		{
			return currVolumnValue;
		}
	}

	/**
	 * icNo returns the device MAC address as formatted by SyrotoUtils with MAC_TYPE_INTEGER.
	 */
	private final class CA {
		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * A string environment for the page, preloaded with __id_plus__ and two addresses read through
	 * SyrotoUtils.GetURL. Both exit and menu end the process.
	 */
	private final class SysSetting {
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_1_131");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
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

		public void standby() {
		}

		public void exit() {
			exitApp();
		}

		public void menu() {
			exitApp();
		}
	}

	/**
	 * Wraps one reusable MediaPlayer for the page. The expected order is createPlayerInstance,
	 * then dataSource, then refreshSource. Playback starts by itself in onPrepared once
	 * asynchronous preparation finishes.
	 */
	private final class SyrotoMediaPlayer implements
			MediaPlayer.OnPreparedListener {

		public MediaPlayer localMediaPlayer = null;
		public String source;

		public void printAgent(String str) {
			System.out.println("========" + str);
		}

		public int createPlayerInstance(String type, int whichLayer) {
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			// Completion is reported to the page as grabEvent(5404), posted to the UI thread
			// because WebView must be called from there.
			localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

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

		public void dataSource(String source) {
			this.source = source;
		}

		public int bindPlayerInstance(int whichLayer) {
			return 1;
		}

		public int unBindPlayerInstance() {
			return 1;
		}

		/**
		 * Sets the field to null so the next createPlayerInstance builds a new player.
		 */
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
			}
			return 0;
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
		 * Returns 0 when there is no player. Otherwise it resets the player and starts
		 * asynchronous preparation of the stored source, returning 1 even if setDataSource throws.
		 */
		public int refreshSource() {
			try {
				if (localMediaPlayer == null)
					return 0;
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

		/**
		 * Reports seconds played by integer division of milliseconds, so 65432 ms gives 65. It
		 * reports 1 when no player is playing.
		 */
		public String currentPoint() {
			String point = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int playedPoint = localMediaPlayer.getCurrentPosition();
				point = (int) Math.floor(playedPoint / 1000) + "";
			}
			return point;
		}

		/**
		 * Returns the duration in milliseconds as a string, or 0 when there is no player.
		 */
		public String getMediaDuration() {
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}

		/**
		 * Restores the volume DataAccess last recorded, which audioMute captures before silencing.
		 */
		public void audioUnmute() {
			AudioManager audioMa = (AudioManager)MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

	}
}
