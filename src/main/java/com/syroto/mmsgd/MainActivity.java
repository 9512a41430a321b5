/*
 * Hosts the app's web front end in a WebView and connects it to the device. Four inner objects are
 * exposed to page JavaScript as SysSetting, CA, DataAccess and MediaPlayer, giving the page a
 * key/value store, a device identifier, volume settings and an audio player. Hardware keys are
 * turned into numeric codes and delivered through the page's grabEvent function, but only after
 * the first page has finished loading. The WebViewClient keeps navigation on the app server, exits
 * on the configured back URL, shows a loading dialog for each page, and checks some links for a
 * 404 on a worker thread before loading them.
 */
package com.syroto.mmsgd;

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
	private CustomProgressDialog mProgressDialog;
	private Context context;
	/**
	 * Stays false until the first onPageFinished; before that, keys get normal Android handling
	 * instead of going to grabEvent.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	/**
	 * Navigating to exactly this URL ends the process instead of loading a page.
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

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		context = this;

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 自适应屏幕大小
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Densities not listed, such as xhdpi and above, keep the FAR default set just before the
		// switch.
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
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

		// 将javascript调用接口注入
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {

			// 重载资源加载
			@Override
			public void onLoadResource(WebView view, String url) {
				// A match counts only after index 0; once one of these resources loads, the
				// loading dialog is dropped even if the page has not finished.
				if (url.indexOf("ismp-api") > 0
						|| url.indexOf("brolifeproxy") > 0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// exitApp kills the process, so nothing below runs for this URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true without loading swallows the navigation, so off-server links
					// do nothing.
					return true;
				}

				// 判断url中.htm或者.html之后是否还带有其他内容
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if (htmIndex > 0 && htmIndex + 4 < url.length() || htmlIndex > 0 && htmlIndex + 5 < url.length()) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					// 服务器返回404时，让设备重新加载主页
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")) { // 电话链接转为按键事件13
					// 13 is the same code that dispatchKeyEvent sends for the centre and enter
					// keys.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				// Created lazily because onLoadResource and onPageFinished set the field to null
				// after dismissing it.
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog
							.createDialog(context);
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

		// Pauses audio only if it is playing; pause ignores its argument.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the background always reloads the start page rather than the last page
		// shown.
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
				// A failed HEAD gives -1, which is not 404, so the original URL still loads. The
				// load is posted back because a WebView may only be touched on the UI thread.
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

	// 返回HTTP响应状态码
	private int getRespStatus(String url) {
		int status = -1;
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(httpHead);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException ex) {

		}
		return status;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;

		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (this.isFirstEvent) {
				int key = event.getKeyCode();

				int code = 0;

				switch (key) {
				case KeyEvent.KEYCODE_DPAD_UP:
					// D-pad keys shift to 1-4: UP 19-18=1, DOWN 2, LEFT 3, RIGHT 4; centre (23-10)
					// and enter (66-53) both give 13.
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
					code = KeyEvent.KEYCODE_DPAD_CENTER - 10;
					break;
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
					// Digits map to character codes: KEYCODE_0 is 7, so 7+41=48 ('0'), up to
					// KEYCODE_9, 16+41=57 ('9').
					code = key + 41;// (key-7+48)
					break;
				case KeyEvent.KEYCODE_ENTER:
					code = KeyEvent.KEYCODE_ENTER - 53;
					break;
				// Volume keys go to the page and skip default handling, so these presses do not
				// change the system volume by themselves.
				case KeyEvent.KEYCODE_VOLUME_UP:
					code = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					code = 596;
					break;

				case KeyEvent.KEYCODE_VOLUME_MUTE:
					code = 597;
					break;

				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					code = 340;
					break;
				default:
					break;
				}
				this.isFirstEvent = !this.isFirstEvent;
				// Keys left at code 0, including MENU, get default handling.
				if (code == 0) {
					flag = super.dispatchKeyEvent(event);
				} else
					webView.loadUrl("javascript:grabEvent(" + code + ")");
			} else {
				if (this.isFirstEvent)
					flag = false;
				this.isFirstEvent = !this.isFirstEvent;
				flag = false;
			}

		} else {
			flag = super.dispatchKeyEvent(event);
		}

		return flag;
	}

	public void DisplayToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	public class AlertTest {
		public void show(String title) {// 弹出Toast
			Toast.makeText(MainActivity.this, title, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 系统相关设置
	 * 
	 */
	private final class SysSetting {
		/**
		 * Backs getEnv and setEnv for page scripts, and getEnv returns null for names never set.
		 * It is seeded with three entries that the page may overwrite or delete.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_1_115");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT,
					MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,
					MainActivity.this));
		}

		public void setEnv(String envname, String envvalue) {
			varMap.put(envname, envvalue);
		}

		public String getEnv(String envname) {
			return varMap.get(envname);
		}

		public void deleteEnv(String envname) {
			varMap.remove(envname);
		}

		/**
		 * Both exit and menu end the whole process.
		 */
		public void exit() {

			exitApp();
		}

		public void menu() {
			exitApp();
		}

		public void standby() {

		}
	}

	/**
	 * 音频播放器
	 * 
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		/**
		 * Set by dataSource and applied only on the next refreshSource.
		 */
		public String source;
		public MediaPlayer localMediaPlayer = null;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String content) {
			System.out.println("========" + content);
		}

		public int bindPlayerInstance(int whichLayer) {
			return 1;
		}

		public int unBindPlayerInstance() {
			return 1;

		}

		/**
		 * 创建音频播放实例
		 */
		public int createPlayerInstance(String content, int playerInstance) {

			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// Completion is reported to the page as event 5404, run on the UI
							// thread because it touches the WebView.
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

		public int releasePlayerInstance() {
			if (localMediaPlayer != null)
				localMediaPlayer.release();
			// With the field null, later play, pause and refreshSource calls do nothing until
			// createPlayerInstance runs again.
			localMediaPlayer = null;
			return 1;
		}

		public void dataSource(final String content) {
			source = content;
		}

		/**
		 * 获取静音状态
		 * 
		 * @return 0 非静音，1-静音
		 */
		public int getMute() {
			return syroto_dataAccess.isMuteState ? 1 : 0;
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

		public int pause(int content) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		public int refreshSource() {
			try {
				if (localMediaPlayer == null) {
					return 0;
				}
				localMediaPlayer.reset();
				localMediaPlayer.setDataSource(source);
				// prepareAsync returns at once, and onPrepared starts playback when preparation
				// completes. Errors such as a bad source are only logged, and 1 is still returned.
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
			String point = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int position = localMediaPlayer.getCurrentPosition();
				// Whole seconds, truncated: 83500 ms gives '83'. '1' is returned whenever nothing
				// is playing, including while paused.
				point = position / 1000 + "";
			}

			return point;
		}

		public String getMediaDuration() {

			// Milliseconds, unlike currentPoint's seconds; '0' when there is no player.
			return ((localMediaPlayer != null ? localMediaPlayer.getDuration() : 0)) + "";
		}

		/**
		 * 静音控制
		 */

		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores currVolumnValue, the level last set through setInfo or captured by the
			// first getInfo.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;

		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复

			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// The music stream goes to zero while isMuteState makes setInfo ignore volume writes
			// until audioUnmute.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}

	/**
	 * 保存获取系统基础信息
	 */

	private final class DataAccess {
		/**
		 * Entries are keyed by classify and key joined with no separator.
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();

		/**
		 * currVolumnValue holds the system music volume; currVolumnShow is the page-facing value,
		 * twice that level except that 1 maps to 1.
		 */
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String classify, String key, String value) {
			if (classify.equals("MediaSetting") && key.equals("OutputVolumn")) {
				// While muted, volume writes are dropped entirely and not even stored.
				if (isMuteState)
					return;
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				currVolumnShow = Integer.parseInt(value);
				// An even page value up to 30 sets half of it as the system volume, e.g. '20' sets
				// 10, and '1' sets 1. Any other number only updates currVolumnShow and the map. A
				// non-numeric value throws NumberFormatException.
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
			setMap.put(classify + key, value);
		}

		/** 读取设置信息，音量值按系统音量的两倍返回 */
		public String getInfo(String classify, String key) {
			String res = null;
			if (classify.equals("MediaSetting") && key.equals("OutputVolumn")) {
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read syncs from the system volume, e.g. a system level of 7 gives
				// '14'. Later reads return currVolumnShow as last set, ignoring volume changes
				// made elsewhere.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = 2 * audioTemp;
				}
				res = currVolumnShow + "";
			} else {
				// Returns null for pairs never set.
				res = setMap.get(classify + key);
			}
			return res;
		}

		public int getCurrentVol() {
			return this.currVolumnValue;

		}

	}

	/**
	 * CA扩展
	 * 
	 */
	private final class CA {
		public CA() {
		}

		public String icNo() {
			// Returns the device MAC from SyrotoUtils in its MAC_TYPE_INTEGER form.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}
}
