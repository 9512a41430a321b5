/*
 * Hosts the web application in a WebView and bridges it to the device. The start page comes from
 * the configured APP URL. Four inner objects are exposed to page scripts as SysSetting, CA,
 * DataAccess and MediaPlayer, giving environment values, a device identifier, volume settings and
 * a single MediaPlayer. Remote-control keys and media completion become javascript:grabEvent(code)
 * calls, so the page drives the interface. The WebViewClient keeps browsing on the app server,
 * shows a loading dialog for each page and exits the process when the configured back URL is
 * requested.
 */
package com.syroto.xiaomaoqiu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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
	 * Stays false until the first page finishes; before that, dispatchKeyEvent passes keys through
	 * unchanged.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	private Context context;
	private CustomProgressDialog mProgressDialog;
	boolean isFirstEvent = true;
	int volValue = 0;
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private int appId = 1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100); // 缩小
		webView.setVerticalScrollBarEnabled(false);// 不显示scrollbar
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		context = this;
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true); // webview平铺
		webSettings.setLoadWithOverviewMode(true); // 缩小屏幕
		// Low and medium densities get a closer zoom; high and any other density, such as xhigh,
		// keep FAR.
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		// webview缩放比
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
		webView.requestFocus();// 获得焦点
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		// Page scripts reach these objects by the given names. Their public methods run on the
		// WebView's JavaScript bridge thread, not the UI thread.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Requesting the configured back URL quits the process instead of navigating.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if ((htmIndex > 0 && (htmIndex + 4 < url.length())) || (htmlIndex > 0 && (htmlIndex + 5 < url.length()))){
					view.loadUrl(url);
				}else if(url.startsWith("http://")){
					loadUnlessNotFound(url);
				}else if (url.startsWith("tel")) {
					// A tel link acts as the confirm key: 13 is the code DPAD_CENTER and ENTER map
					// to in dispatchKeyEvent.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				// One dialog is reused while it is shown; it is nulled on dismissal, so the next
				// page start creates a fresh one.
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Closes the loading dialog early once the page fetches a resource whose URL
				// contains ismp-api or brolifeproxy after its first character.
				if ((url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0) && mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				super.onLoadResource(view, url);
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
		webView.setWebViewClient(client);
		webView.loadUrl(appURL);
	}

	@Override
	protected void onStop() {
		// Media is paused and loading stopped while the activity is hidden. Because onRestart
		// reloads the start page, returning always begins again from appURL.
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
				// The HEAD request runs off the UI thread, and the result is posted back because
				// WebView must be used on the UI thread. A failed request gives -1, so the URL
				// itself is loaded.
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
	 * Returns the HTTP status of a HEAD request to url, or -1 when an IOException occurs.
	 */
	private int getRespStatus(String url) {
		int status = -1;
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(httpHead);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return status;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int code = 0;
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// DPAD_CENTER is 23 and ENTER is 66, so both map to 13.
					code = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					code = keyCode - 53;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					code = 597;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					code = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					code = 596;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					code = 340;
					break;
				case KeyEvent.KEYCODE_BACK:
					code = 340;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Arrow keycodes 19 to 22 map to 1 to 4: up is 1, down 2, left 3 and right 4.
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
				case KeyEvent.KEYCODE_0:
					// Digit keycodes 7 to 16 shift by 41 to 48 to 57, the ASCII codes of '0' to
					// '9'.
					code = keyCode + 41;
					break;
				}
				isFirstEvent = !isFirstEvent;
				// Keys without a mapping stay 0 and go to normal dispatch; mapped keys are
				// consumed and sent to the page.
				if (code != 0) {
					webView.loadUrl("javascript:grabEvent(" + code + ")");
					flag = true;
				} else {
					flag = super.dispatchKeyEvent(event);
				}
			} else {
				// Non-down actions are not passed to normal dispatch, and the method returns false
				// for them.
				flag = isFirstEvent ? false : true;
				isFirstEvent = flag;
				flag = false;
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	public void DisplayToast(String str) {
		Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Media
	 * */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		/**
		 * URL stored by dataSource and applied by refreshSource.
		 */
		public String source;
		public MediaPlayer localMediaPlayer = null;

		public void printAgent(String string) {
			System.out.println("========" + string);
		}

		public SyrotoMediaPlayer() {
			super();
		}

		/**
		 * Reuses an existing player and ignores both parameters. On completion the page receives
		 * grabEvent(5404), posted to the UI thread where the WebView must be used.
		 */
		public  int createPlayerInstance(String type, int whichLayer) {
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


		public void dataSource(String url) {
			source = url;
		}

		public int bindPlayerInstance(int playerId) {
			return 1;
		}
		
		public int unBindPlayerInstance() {
			return 1;
		}

		/**
		 * Releases and drops the player, so a later createPlayerInstance builds a new one.
		 */
		public int releasePlayerInstance() {
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			localMediaPlayer = null;
			return 1;
		}
		
		public int getMute() {
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}

		/**
		 * Exceptions from start are only printed, and 1 is returned in every case.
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

		/**
		 * Returns 0 only when no player exists. After reset and setting the stored source,
		 * prepareAsync leads to onPrepared, which starts playback, so no separate play call is
		 * needed.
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
			String playedPointStr = null;
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int playedPoint = localMediaPlayer.getCurrentPosition();
				// Gives whole seconds played; for example, 12500 ms becomes 12 through integer
				// division. When nothing is playing the answer is always "1".
				playedPointStr = (int) Math.floor(playedPoint / 1000) + "";
			} else {
				playedPointStr = 1 + "";
			}
			return playedPointStr;
		}

		public String getMediaDuration() {
			// Duration in milliseconds as text, or "0" when there is no player.
			int duration = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
			return duration + "";
		}

		public void audioUnmute() {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the volume last recorded in DataAccess.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public  void audioMute() {
	        syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
	        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	        // This flag makes DataAccess.setInfo ignore volume writes until audioUnmute clears it.
	        syroto_dataAccess.isMuteState = true;
		}
		
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// Called when the prepareAsync started by refreshSource completes.
			mediaPlayer.start();
		}
	}

	private final class CA {
		public String icNo() {
			// Exposed as CA.icNo(); returns whatever syrotoUtils.getMacAddress yields for
			// MAC_TYPE_INTEGER.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}
	private final class DataAccess {
		/**
		 * Values are keyed by className and key concatenated, e.g. "MediaSetting" +
		 * "OutputVolumn".
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * Holds the stream volume actually set, while currVolumnShow holds the page-facing value,
		 * normally twice as large.
		 */
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String className, String key, String value) {
			if(className.equals("MediaSetting") && key.equals("OutputVolumn")){
				// While muted, volume writes are dropped entirely and not stored in the map.
				if(isMuteState) return ;
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				currVolumnShow = Integer.parseInt(value);
				// Even page values up to 30 are halved onto the music stream, so "20" sets 10, and
				// "1" sets 1. Other odd or larger values change no volume but are still stored. A
				// non-numeric value throws NumberFormatException.
				if(currVolumnShow%2 == 0 && currVolumnShow <= 30){
					currVolumnValue = currVolumnShow / 2;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);	
				}else if(currVolumnShow == 1){
					currVolumnValue = 1;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
			}
			setMap.put(className + key, value);
		}

		public String getInfo(String className, String key) {
			String value = "";
			if(className.equals("MediaSetting") && key.equals("OutputVolumn")){
				int audioTemp = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read takes the live stream volume, e.g. 7 becomes display value
				// 14; later reads return the value last set through setInfo.
				if(isFirstGet){
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
				}
				value = currVolumnShow+"";
			}else{
				// Unknown keys yield null.
				value = setMap.get(className + key);
			}
			return value;
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
	}
	private final class SysSetting {
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			// Seeded with a fixed id and two addresses from GetURL; page scripts can overwrite or
			// delete any of them.
			varMap.put("__id_plus__", "1_1_129");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}

		public void setEnv(String key, String value) {
			varMap.put(key, value);
		}

		public String getEnv(String key) {
			// Returns null for unset keys.
			return varMap.get(key);
		}

		public void deleteEnv(String key) {
			varMap.remove(key);
		}

		public void exit() {
			exitApp();
		}

		public void standby() {

		}

		/**
		 * menu ends the process just like exit.
		 */
		public void menu() {
			exitApp();
		}
	}

	public class AlertTest{         
		public void show(String str){
			Toast.makeText(MainActivity.this, str,Toast.LENGTH_LONG).show();
		}
	}
}
