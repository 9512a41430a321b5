/*
 * Hosts a WebView that loads the app's configured home page and exposes four inner objects to page
 * script as SysSetting, CA, DataAccess and MediaPlayer. The WebViewClient keeps navigation on the
 * app server and shows a progress dialog while pages load. Plain http pages go through a
 * background HEAD check that falls back to the home page on a 404. Once a page has finished
 * loading, key presses are turned into numeric codes and passed to the page's grabEvent function.
 * DataAccess and SyrotoMediaPlayer share the mute flag and the remembered volume, so muting
 * records the stream volume that unmuting restores.
 */
package com.syroto.wtymm;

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
	private Context context;
	/**
	 * Set by onPageFinished and not cleared in the shown code; until it is true, dispatchKeyEvent
	 * passes every key to the default handling.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	boolean isFirstEvent = true;
	int volValue = 0;
	/**
	 * All four are created in onCreate before being registered with the WebView; the media player
	 * reads the mute flag and volume held by the data-access object.
	 */
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private int appId = 1;

	private CustomProgressDialog mProgressDialog;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		// 获取该应用的url
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		// Navigating to this URL ends the process instead of loading a page.
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		// 常用类型的浏览器设定
		webView = (WebView) findViewById(R.id.webView);
		// 设置初始缩放
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.context = this;

		// 获取webview 里的setting
		WebSettings webSettings = webView.getSettings();
		// 允许访问文件
		webSettings.setAllowFileAccess(true);
		// 使用Javascript
		webSettings.setJavaScriptEnabled(true);
		// 设定Cache
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 自适应屏幕大小
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		int dpi = this.getResources().getDisplayMetrics().densityDpi;
		// FAR stays in effect for any density other than low, medium and high, for example xhdpi.
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		switch (dpi) {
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

		// Each object's public methods become callable from page script under the given name, for
		// example SysSetting.getEnv(key).
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// indexOf > 0 requires the marker to appear after the first character; a hit on
				// either marker closes the loading dialog before onPageFinished runs.
				if (((url.indexOf("ismp-api") > 0) || (url.indexOf("brolifeproxy") > 0))
						&& (mProgressDialog != null)) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// exitApp does not return, so the checks below never see the back URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// 获取网页后缀
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				// A URL loads directly only when text follows the suffix: "a.html" and "a.htm?x=1"
				// pass because characters follow ".htm", while a URL ending exactly in ".htm"
				// falls through to the status check.
				if ((htmIndex > 0 && htmIndex + 4 < url.length())
						|| (htmlIndex > 0 && htmlIndex + 5 < url.length())) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					// 根据资源请求状态码判断网页为404时，直接跳入主页面
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")) {
					// A tel link is not loaded; the page receives event 13, the same code that
					// Enter and D-pad center produce.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				// 显示的进度
				if (mProgressDialog == null) {
					// The dialog is reused if it is still open from an earlier start, and it is
					// set to null whenever it is dismissed, so at most one exists at a time.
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

		// 载入应用主页
		webView.loadUrl(appURL);
	}

	@Override
	protected void onStop() {
		// Pauses playback only if it is playing, and stops any page load in progress.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Every return from the stopped state reloads the home page and discards the page the user
		// was on.
		webView.loadUrl(appURL);
	}

	public class AlertTest {
		public void show(String str) {
			Toast.makeText(MainActivity.this, str, 1).show();
		}
	}

	private void exitApp() {
		// 退出应用,清除进程
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		new Thread() {
			@Override
			public void run() {
				// getRespStatus yields -1 on network failure, so only a real 404 swaps in the home
				// URL; any other status, or an error, loads the requested page.
				final String page = getRespStatus(url) == 404 ? appURL : url;
				// WebView must be driven from the UI thread, so the result is posted back there
				// from the worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(page);
					}
				});
			}
		}.start();
	}

	private int getRespStatus(String url) {
		// Stays -1 when an IOException occurs; a HEAD request fetches only the status line and
		// headers, not the body.
		int status = -1;
		try {
			HttpHead request = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;

			httpResponse = httpClient.execute(request);
			status = httpResponse.getStatusLine().getStatusCode();
		} catch (IOException e) {

		}
		return status;
	}

	// 键盘相关按键的操作定义
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bHandle = true;

		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (this.isFirstEvent) {

				int keyCode = event.getKeyCode();

				int code = 0;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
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
					// Digits map linearly: KEYCODE_0 (7) gives 48 and KEYCODE_9 (16) gives 57.
					code = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// D-pad directions 19 to 22 become 1 to 4, so up is 1 and right is 4.
					code = KeyEvent.KEYCODE_DPAD_UP - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					code = KeyEvent.KEYCODE_DPAD_DOWN - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					code = KeyEvent.KEYCODE_DPAD_LEFT - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					code = KeyEvent.KEYCODE_DPAD_RIGHT - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// Center (23 minus 10) and Enter (66 minus 53) both yield 13.
					code = KeyEvent.KEYCODE_DPAD_CENTER - 10;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					code = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					code = 596;
					break;
				case KeyEvent.KEYCODE_ENTER:
					code = KeyEvent.KEYCODE_ENTER - 53;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					code = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					code = 597;
					break;
				default:
					break;
				}

				this.isFirstEvent = !this.isFirstEvent;
				// Keys left at 0 get the platform's default handling; mapped keys are consumed and
				// sent to the page as grabEvent(code).
				if (code == 0) {
					bHandle = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + code + ")");
				}
			} else {
				if (this.isFirstEvent) {
					bHandle = false;
				}
				this.isFirstEvent = !this.isFirstEvent;
				// Events other than key down, including key up, never reach super here, so a
				// default action that fires on release, such as Back closing the activity, does
				// not happen once the page has loaded.
				bHandle = false;
			}
		} else {
			bHandle = super.dispatchKeyEvent(event);
		}
		return bHandle;
	}
	
	/**
	 * Toast
	 * @param str
	 */
	public void DisplayToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/*
	 * 设置类
	 */
	private final class SysSetting {

		/**
		 * Seeded with three entries that page script may overwrite or delete; getEnv returns null
		 * for a key that is absent.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_1_126");
			// These values are read once, at construction, and are not refreshed afterwards.
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}

		public void standby() {
		}

		/**
		 * 设置环境变量
		 * 
		 * @param key
		 * @param value
		 */
		public void setEnv(String key, String value) {
			varMap.put(key, value);
		}

		/**
		 * 获取环境变量
		 * 
		 * @param key
		 */
		public String getEnv(String key) {

			return varMap.get(key);

		}

		public void deleteEnv(String key) {
			varMap.remove(key);
		}

		/**
		 * 退出应用
		 */
		public void exit() {
			// Both exit and menu end the process through System.exit.
			exitApp();
		}

		/**
		 * 退出应用
		 */
		public void menu() {
			exitApp();
		}
	}
	
	/*
	 * CA相关信息的类
	 */
	private final class CA {
		public String icNo() {
			// Returns the device MAC address in the MAC_TYPE_INTEGER form, read again on each
			// call.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}
	
	/*
	 * 应用相关信息操作的类
	 */
	private final class DataAccess {
		/**
		 * Holds every setInfo value under className concatenated with infoName, so ("A","BC") and
		 * ("AB","C") share one key.
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();
		private int currVolumnValue = 0;
		/**
		 * The page-facing volume, kept at twice the stream index; currVolumnValue is the index
		 * applied to STREAM_MUSIC and restored on unmute.
		 */
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String className, String infoName, String infoValue) {
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				// While muted, volume writes are ignored entirely, including the store into
				// setMap.
				if (isMuteState) {
					return;
				}
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// parseInt throws NumberFormatException for non-numeric text, and the exception
				// propagates out of setInfo.
				currVolumnShow = Integer.parseInt(infoValue);
				// Even values up to 30 are halved to a stream index, so 20 sets volume 10, and 1
				// sets volume 1; other odd values and values above 30 change no volume, yet
				// currVolumnShow and setMap still take them.
				if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
					currVolumnValue = currVolumnShow / 2;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, this.currVolumnValue, 0);
				}else if(currVolumnShow==1){
					currVolumnValue = 1;
                	am.setStreamVolume(AudioManager.STREAM_MUSIC, this.currVolumnValue, 0);
				}
			}
			setMap.put(className + infoName, infoValue);
		}

		public String getInfo(String className, String infoName) {
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read samples the system stream, so a volume of 7 is reported as
				// "14"; later reads return the cached value even if the volume changed outside
				// setInfo.
				if (this.isFirstGet) {
					this.isFirstGet = false;
					this.currVolumnValue = audioTemp;
					this.currVolumnShow = this.currVolumnValue*2;
				}
				return currVolumnShow + "";
			} else {
				return setMap.get(className + infoName);
			}
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
		
	}
	
	/*
	 * 音频播放
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {

		/**
		 * Created lazily by createPlayerInstance and cleared by releasePlayerInstance, after which
		 * the next create call builds a fresh player.
		 */
		public MediaPlayer localMediaPlayer = null;

		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String str) {
			System.out.println("========" + str);
		}

		public int createPlayerInstance(String inputDevice, int mediaKey) {

			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			// Registering this object as the prepared listener makes the asynchronous prepare in
			// refreshSource start playback on its own through onPrepared.
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The end of playback is reported to the page as event 5404, and the
							// WebView call is posted to the UI thread.
							webView.loadUrl("javascript:grabEvent(5404)");
						}
					});
				}
			});
			return 1;

		}

		public void dataSource(String source) {
			// The source is only stored here; it takes effect on the next refreshSource call.
			this.source = source;
		}

		public int bindPlayerInstance(int displayType) {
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
			return syroto_dataAccess.isMuteState?1:0;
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

		public int pause(int whichProcess) {
			
			if ( localMediaPlayer != null && localMediaPlayer.isPlaying() ) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		public int refreshSource() {
			try {
				if ( localMediaPlayer != null ) {
					// reset returns the player to idle so that a new data source can be set, and
					// prepareAsync returns at once. The method returns 0 only when no player
					// exists; errors are printed and the call still reports 1.
					localMediaPlayer.reset();
					localMediaPlayer.setDataSource(source);
					localMediaPlayer.prepareAsync();
				}else{
					return 0;
				}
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
			String resultStr;
			if ( localMediaPlayer != null && localMediaPlayer.isPlaying() ) {
				int point = localMediaPlayer.getCurrentPosition();
				// getCurrentPosition is in milliseconds and integer division already truncates, so
				// 12345 gives "12" and floor leaves the result unchanged.
				resultStr = ((int) Math
						.floor(point / 1000)) + "";
			}else {
				// When the player is paused, stopped or absent, the position reads "1".
				resultStr = "1";
			}
			return resultStr;
		}

		public String getMediaDuration() {
			// The duration is in milliseconds, and it reads "0" when no player exists.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}

		public void audioUnmute() {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the stream index remembered by DataAccess; the flag is cleared afterwards,
			// so setInfo accepts volume writes again.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			// Because getInfo samples the stream only on its first call, a later mute keeps the
			// value from that first read or from the last setInfo.
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback starts as soon as preparation completes, so script need not call play after
			// refreshSource.
			mp.start();
		}
	}
}
