/*
 * Hosts the app's web front end in a WebView and exposes four Java objects to its JavaScript:
 * settings, a device identifier, stored data with volume control, and a media player. The
 * WebViewClient limits navigation to the app server, shows a loading dialog while pages load, and
 * checks bare http URLs for a 404 before loading them. Once a page has finished loading,
 * dispatchKeyEvent turns remote-control keys into numeric codes and delivers them by calling
 * grabEvent(code) in the page. The player uses the same grabEvent channel to report that playback
 * has finished.
 */
package com.syroto.buwobu;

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

	// 声明控件对象
	private CustomProgressDialog mProgressDialog;
	private Context context;
	private WebView webView;

	// 页面加载完成标识位
	private boolean isPageLoaded = false;
	// url
	private String appURL = "";
	/**
	 * A navigation to this URL exits the process instead of loading.
	 */
	private String appBackURL = "";
	// 扩展事件标记位
	boolean isFirstEvent = true;
	// 存放音量减时系统的音量值
	int volValue = 0;
	// 初始化该类对象
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	// AppId
	private int appId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, MainActivity.this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, MainActivity.this);
		webView = (WebView) findViewById(R.id.webView);

		webView.setInitialScale(100);// 初始缩放为100%
		webView.setVerticalScrollBarEnabled(false); // 取消右侧垂直导航
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		context = this;

		WebSettings webSettings = webView.getSettings();
		// ------------允许文件访问---------------
		webSettings.setAllowFileAccess(true);
		// ------------启用 JavaScript，去缓存，直接从网络读取 -------------
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// ------------自适应手机屏幕---------------
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// ------------自适应屏幕分辨率---------------
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenDensity = metrics.densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		// Densities other than low, medium and high keep the FAR default set above.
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
		// 将动态库类映射到js
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				// Only a match after index 0 counts, so a URL that starts with the marker does not
				// close the dialog.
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
				// exitApp ends the process, so nothing after this line runs on that path.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if ((htmIndex > 0 && htmIndex + 4 < url.length())
						|| (htmlIndex > 0 && htmlIndex + 5 < url.length())) {
					view.loadUrl(url);
				} else {
					if (url.startsWith("http://")) {
						// The HEAD request cannot run on the UI thread, so loadUnlessNotFound
						// moves it to a background thread.
						loadUnlessNotFound(url);
					} else {
						if (url.startsWith("tel")) {//此处处理来电逻辑
							webView.loadUrl("javascript:grabEvent(13)");
						} else {
							view.loadUrl(url);
						}
					}
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is created once and reused across page starts. onPageFinished and
				// onLoadResource dismiss it and set it to null, so the next start builds a new
				// one.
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
		// Pauses playback and stops loading while the app is hidden. The pause argument has no
		// effect on what pause does.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the app always reloads the start page rather than the last page viewed.
		webView.loadUrl(appURL);
	}

	// ----------------退出应用-------------------
	private void exitApp() {
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		new Thread() {
			@Override
			public void run() {
				// Any status other than 404, including -1 from a failed request, still loads the
				// requested URL.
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

	// ----------获取URL的HTTP响应状态码，失败时返回-1----------
	private int getRespStatus(String url) {
		// -1 stays the result when execute throws an IOException, which callers treat as "not
		// 404".
		int status = -1;
		try {
			HttpHead headRequest = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse headResponse = httpClient.execute(headRequest);
			status = headResponse.getStatusLine().getStatusCode();
		} catch (IOException e) {

		}
		return status;
	}

	// ---------------键值监听指令处理 -------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDefaultProcess = true;
		// Before the first page has finished, every key takes the normal Android path.
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				int eventResult = 0;
				switch (keyCode) {
				// The condition is false for these literals, so the menu key leaves eventResult at
				// 0 and falls to default dispatch.
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp(); // 菜单键退出并释放
					}

					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					// -------默认系统音量操作------------
					isDefaultProcess = false;
					eventResult = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					// -------默认系统音量操作------------
					isDefaultProcess = false;
					eventResult = 596;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					// -------系统级别按键已被屏蔽---------
					isDefaultProcess = false;
					eventResult = 597;
					break;
				case KeyEvent.KEYCODE_BACK:
					// -------退出按钮---------
					isDefaultProcess = false;
					eventResult = 340;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					// -------退出按钮---------
					isDefaultProcess = false;
					eventResult = 340;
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
					// -----数字键-------
					isDefaultProcess = false;
					// KEYCODE_0 to KEYCODE_9 are 7 to 16, so the page receives 48 to 57.
					eventResult = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// ----向上---------
					isDefaultProcess = false;
					// The D-pad codes 19 to 22 become 1 to 4 in the page: up 1, down 2, left 3,
					// right 4.
					eventResult = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// ----向下---------
					isDefaultProcess = false;
					eventResult = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// ----向左---------
					isDefaultProcess = false;
					eventResult = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// ----向右---------
					isDefaultProcess = false;
					eventResult = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// ----确定---------
					isDefaultProcess = false;
					// Center (23) gives 13, and Enter (66) gives 13 too, so both confirm keys look
					// the same to the page.
					eventResult = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					// ----回车(确定)---------
					isDefaultProcess = false;
					eventResult = keyCode - 53;
					break;
				}
				isFirstEvent = !isFirstEvent;
				// Unmapped keys, with eventResult still 0, go to normal dispatch. Mapped keys are
				// consumed and sent to the page's grabEvent.
				if (isDefaultProcess || eventResult == 0) {
					isDefaultProcess = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + eventResult + ")");
					// 按键已交给页面处理
					isDefaultProcess = true;
				}
			} else {
				// Key-up events when a page is loaded neither reach super nor the page, so views
				// never see the release of any key.
				if (!isFirstEvent) {
					isDefaultProcess = false;
				}
				isFirstEvent = !isFirstEvent;
				isDefaultProcess = false;
			}
		} else {
			isDefaultProcess = super.dispatchKeyEvent(event);
		}
		return isDefaultProcess;
	}

	public void DisplayToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	// -----实例化MediaPlayer操作------
	private final class SyrotoMediaPlayer implements OnPreparedListener {
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String s) {
			System.out.println("========" + s);
		}

		/**
		 * Builds the MediaPlayer once and reuses it on later calls. It wires up the prepared and
		 * completion listeners and always returns 1.
		 */
		public int createPlayerInstance(String mimeType, int playerId) {
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The completion callback hops to the UI thread because the
									// WebView may only be touched there. 5404 tells the page that
									// playback has ended.
									webView.loadUrl("javascript:grabEvent(5404)");
								}
							});
						}
					});
			return 1;
		}

		public void dataSource(String uri) {
			this.source = uri;
		}

		public int bindPlayerInstance(int playerId) {
			return 1; // 接口成功绑定实例，并返回1
		}

		public int unBindPlayerInstance() {
			return 1; // 接口成功解绑实例，并返回1
		}

		// -----------释放实例-----------------
		public int releasePlayerInstance() {
			if (localMediaPlayer != null)
				localMediaPlayer.release();
			localMediaPlayer = null;
			return 1;
		}

		// -----------获取静音状态-----------------
		public int getMute() {
			// Mute state lives in DataAccess, so the page's mute functions and the volume settings
			// share one flag.
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}

		// -----------播放-----------------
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

		// -----------暂停-----------------
		public int pause(int cancel) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		// ----重新设置数据源并异步准备播放----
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

		// ----获取当前播放时间点----
		public String currentPoint() {
			int playedPoint = 1;
			if (localMediaPlayer != null) {

				if (localMediaPlayer.isPlaying()) {
					playedPoint = localMediaPlayer.getCurrentPosition();
					// Reports whole seconds: 12345 ms gives "12". When the player is absent or
					// stopped, "1" is returned instead.
					return "" + (int) Math.floor(playedPoint / 1000);
				}
			}
			return "1";
		}

		// ----获取当前媒体时长----
		public String getMediaDuration() {
			// The duration is in milliseconds, or "0" when no player exists.
			return "" + (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
		}

		// ----取消静音---
		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		// ----静音---
		public void audioMute() {
			// On the first call this records the current system volume into currVolumnValue, so
			// audioUnmute has a level to restore.
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// ------设置系统音量---
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}

	// ----实例化DataAccess操作 ----
	private final class DataAccess {
		/**
		 * Keys are type and name joined with no separator, for example "MediaSetting" plus
		 * "OutputVolumn".
		 */
		private HashMap<String, String> setMap = null;
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public DataAccess() {
			setMap = new HashMap<String, String>();
		}

		// -----------------设置信息-----------------
		public void setInfo(String type, String infoName, String infoValue) {

			// The page's volume scale is twice the system step. 20 sets step 10, 1 sets step 1,
			// and odd values above 1 or values over 30 leave the system volume unchanged. While
			// muted, the call returns before anything is stored.
			if (type.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				if (isMuteState)
					return;
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				currVolumnShow = Integer.parseInt(infoValue);
				if ((currVolumnShow % 2 == 0) && currVolumnShow <= 30) {
					currVolumnValue = currVolumnShow / 2;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				} else if (currVolumnShow == 1) {
					currVolumnValue = 1;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
			}

			// The raw value is stored even when it did not change the system volume. getInfo never
			// reads the volume entry back from this map.
			this.setMap.put(type + infoName, infoValue);
		}

		// -----------------获取信息-----------------
		public String getInfo(String type, String infoName) {
			String value;
			if (type.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read takes the live system volume. For example, a system volume
				// of 7 gives "14". Later reads return the cached display value kept by setInfo.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = currVolumnValue * 2;
				}
				value = "" + currVolumnShow;
			} else {
				// An unknown type and name pair returns null.
				value = this.setMap.get(type + infoName);
			}
			return value;
		}

		public int getCurrentVol() {
			return this.currVolumnValue;
		}
	}

	private final class CA {

		public CA() {

		}

		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	private final class SysSetting {
		private HashMap<String, String> varMap = null;

		/**
		 * Pre-seeds three variables the page can read through getEnv. The two addresses come from
		 * SyrotoUtils URL settings.
		 */
		public SysSetting() {
			varMap = new HashMap<String, String>();
			varMap.put("__id_plus__", "1_1_103");
			varMap.put("syroto_proxyIp",
					syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp",
					syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));

		}

		public void setEnv(String env, String value) {
			varMap.put(env, value);
		}

		public String getEnv(String env) {
			return varMap.get(env);
		}

		public void deleteEnv(String env) {
			varMap.remove(env);
		}

		/**
		 * A page request to enter standby has no effect.
		 */
		public void standby() {
		}

		/**
		 * Both exit and menu from the page end the process at once.
		 */
		public void exit() {
			exitApp();
		}

		public void menu() {
			exitApp();
		}
	}

	public class AlertTest {

		public void show(String show) {
			Toast.makeText(MainActivity.this, show, Toast.LENGTH_LONG).show();
		}
	}

}
