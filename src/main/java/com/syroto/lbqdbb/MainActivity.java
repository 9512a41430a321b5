/*
 * Hosts the app's web front end in a WebView and bridges it to native code. Four objects are
 * exposed to page script as SysSetting, CA, DataAccess and MediaPlayer. Key presses are turned
 * into numbers and passed to the page's grabEvent function. The WebViewClient keeps navigation to
 * app-server addresses and tel links, and shows a loading dialog from page start until the main
 * frame finishes or an API resource loads. DataAccess holds volume state on a display scale of
 * twice the music stream index, which the media player's mute and unmute share.
 */
package com.syroto.lbqdbb;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
	/**
	 * Set by the first onPageFinished and never cleared, so key translation stays on from then.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	boolean isFirstEvent = true;
	// 定义WebView控件对象
	private WebView webView;
	int volValue = 0;
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Context context;
	private CustomProgressDialog mProgressDialog;
	private int appId = 1;

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Read once; appURL is also reloaded on restart and used as the fallback for a page that
		// returns 404.
		appURL = syrotoUtils.GetURL(syrotoUtils.APP,this); 
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL,this);
		webView = (WebView) findViewById(R.id.webView);

		// 初始缩放比例设为100%
		webView.setInitialScale(100);
		// 隐藏垂直滚动条
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		this.context = MainActivity.this;
		// WebView的设置
		WebSettings webSettings = webView.getSettings();
		// 支持js脚本
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 将图片调整到适合WebView的大小
		webSettings.setUseWideViewPort(true);
		// 缩放至屏幕的大小
		webSettings.setLoadWithOverviewMode(true);
		// 屏幕密度
		int mDensity = this.getResources().getDisplayMetrics().densityDpi;

		// 设置缩放级别和密度
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		// Densities other than low, medium and high keep the FAR default.
		switch (mDensity) {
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
		// 设置默认的缩放级别
		webSettings.setDefaultZoom(zoomDensity);

		webView.requestFocus();

		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		// 添加JS接口供前台调用
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {
			// 加载到接口资源时去掉等待界面
			@Override
			public void onLoadResource(WebView view, String url) {
				// A result of indexOf above 0 means the marker occurs past the first character;
				// the dialog is closed as soon as such an API request starts, even before the page
				// finishes.
				if ( url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 接受虚拟的返回主页的返回值
				if (url.equals(MainActivity.this.appBackURL))
					exitApp();
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// 对于页面内跳转做判断；如果是同一个页面内跳转，如果判断该页面存在与否，如果存在则跳到
				// 否则不允许跳出
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if ((htmIndex > 0 && htmIndex + 4 < url.length())
						|| (htmlIndex > 0 && htmlIndex + 5 < url.length())) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					loadUnlessNotFound(url);
				} else {
					if (url.startsWith("tel")) {
						webView.loadUrl("javascript:grabEvent(13)");
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// The dialog is created lazily and nulled whenever it is dismissed, so each page
				// start after a dismissal builds a new one.
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog
							.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;
				// 页面主框架加载完成后即去掉等待界面
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPageFinished(view, url);
			};
		};

		webView.setWebViewClient(wvc);
		webView.loadUrl(appURL);
	}

	@Override
	protected void onStop() {
		// pause ignores its argument.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to the activity restarts the front end from its start page rather than
		// restoring the previous one.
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
				// Any status other than 404, including -1 after an I/O failure, loads the
				// requested URL; the load is posted back because WebView must be driven from the
				// UI thread.
				final String page = getRespStatus(url) == HttpStatus.SC_NOT_FOUND ? appURL : url;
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
	 * A blocking HEAD request with a new client on each call; it runs only on the thread started
	 * by loadUnlessNotFound and returns -1 on IOException.
	 */
	private int getRespStatus(String url) {
		int status = -1;
		try {
			HttpHead headRequest = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(headRequest);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return status;
	}

	/**
	 * Before the page has loaded, every key takes the normal path. Afterwards only ACTION_DOWN
	 * events are translated, and a repeat during a long press counts as another press. Digits add
	 * 41, so KEYCODE_5 (12) gives 53. The D-pad arrows subtract 18, so UP (19) gives 1 and RIGHT
	 * (22) gives 4. Centre (23) and enter (66) both give 13. Back and escape give 340.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int code = 0;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					if(!"xiaomi".equals("xiaomi")) {
						MainActivity.this.exitApp();
					}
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
				case KeyEvent.KEYCODE_ESCAPE:
					code = 340;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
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
				case KeyEvent.KEYCODE_ENTER:
					code = keyCode - 53;
					break;
				}
				isFirstEvent = isFirstEvent ? false : true;

				// Code 0 marks an unmapped key, which goes on to the normal path; mapped keys,
				// including the volume keys, go only to the page and do not change the system
				// volume themselves.
				if (code == 0) {
					result = super.dispatchKeyEvent(event); // 继续传递该事件
				} else {
					webView.loadUrl("javascript:grabEvent(" + code + ")");
				}

			} else {
				// Up events and other actions return false without being passed to the views.
				result = false;
				if (isFirstEvent) {
					result = false;
				}
				isFirstEvent = isFirstEvent ? false : true;

			}
		} else { //主页面没有加载完成时
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	/**
	 * 定义一个内部类，用于显示长时间的Toast提示。
	 */
	public class AlertTest {

		public void show(final String warning) {

			Toast.makeText(MainActivity.this, warning, Toast.LENGTH_LONG)
					.show();
		}

	}

	public void DisplayToast(String str) {

		Toast toast = Toast
				.makeText(MainActivity.this, str, Toast.LENGTH_SHORT);
		toast.show();

	}

	/**
	 * Page script drives the player as createPlayerInstance, then dataSource, then refreshSource;
	 * preparation is asynchronous and onPrepared starts playback. End of media sends
	 * grabEvent(5404) on the UI thread. Most commands return 1 whatever happens.
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String msg) { // 调试输出函数
			System.out.println("========" + msg);
		}

		/**
		 * Reuses any existing player and registers both listeners again on each call; its
		 * arguments are not used.
		 */
		public int createPlayerInstance(String source, int bindLayer) { // 创建多媒体对象
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);// 设置准备完成监听器
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // 设置source文件结尾监听器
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

		public void dataSource(String source) { // 写入源路径
			this.source = source;
		}

		public int bindPlayerInstance(int camerId) { // 渲染命令
			return 1;
		}

		public int unBindPlayerInstance() { // 释放视频命令
			return 1;
		}

		public int releasePlayerInstance() { // 释放资源命令
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			localMediaPlayer = null;
			return 1;
		}

		public int getMute() { // 获取静音标志
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}

		public int play() { // 播放命令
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

		public int pause(int pauseStatus) { // 暂停命令
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		/**
		 * Returns 0 only when no player exists; reset is needed so that setDataSource is accepted
		 * from whatever state the player is in, and errors are logged while 1 is still returned.
		 */
		public int refreshSource() { // 播放停止后唤起播放
			try {
				if (localMediaPlayer == null) {
					return 0;
				}
				localMediaPlayer.reset(); // 重置播放对象消除target
				localMediaPlayer.setDataSource(source); // 填装数据源
				localMediaPlayer.prepareAsync(); // 加载数据源,进行缓冲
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
		 * Gives whole seconds as text, for example 12345 ms gives "12"; when not playing, paused
		 * included, it gives "1".
		 */
		public String currentPoint() { // 播放点 将当前播放时间返回给前台
			String str = "";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int currpoint = localMediaPlayer.getCurrentPosition();
				int seconds = (int) Math.floor(currpoint / 1000);
				str = str + seconds;
			} else {
				str = "1";
			}
			return str;
		}

		/**
		 * The duration comes back in milliseconds, or "0" with no player.
		 */
		public String getMediaDuration() { // 将视频总长度返回给前台
			String str = "" + (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
			return str;
		}

		/**
		 * Restores the stream index last stored in DataAccess.currVolumnValue.
		 */
		public void audioUnmute() { // 取消静音
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() { // 开始静音
			// getInfo records the stream volume only on its first volume read; later calls leave
			// currVolumnValue unchanged.
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) { // 当数据源有缓冲后执行的操作
			mp.start();
		}
	}

	/**
	 * A string map that page script can read and write; getEnv returns null for a key that was
	 * never set, and three keys are seeded at construction.
	 */
	private final class SysSetting {
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_1_111");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT,MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));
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
			MainActivity.this.exitApp();
		}

		/**
		 * Ends the process just like exit.
		 */
		public void menu() {
			this.exit();
		}

		public void standby() {
			// 待机
		}
	}

	private final class CA {
		public String icNo() {
			// 以MAC地址作为卡号
			return syrotoUtils
					.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * The page sees volume as twice the music stream index. setInfo maps even values up to 30 to
	 * half, so "14" sets index 7. "1" sets index 1, while other odd values or values above 30
	 * change only the stored display value. Calls are ignored while muted, and a non-numeric value
	 * throws NumberFormatException to the caller.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String root, String store, String info) {
			if (root.equals("MediaSetting") && store.equals("OutputVolumn")) {
				if (isMuteState) {
					return;
				}

				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

				currVolumnShow = Integer.parseInt(info);
				if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {

					currVolumnValue = currVolumnShow / 2;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);

				} else if (currVolumnShow == 1) {
					currVolumnValue = 1;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
			}

			// Keys join root and store with no separator.
			setMap.put(root + store, info);
		}

		/**
		 * The first volume read seeds both values from the stream, so index 6 gives "12"; later
		 * reads return the cached display value without using the fresh stream reading. Other keys
		 * return the stored string or null.
		 */
		public String getInfo(String root, String store) {
			String info = "";
			if (root.equals("MediaSetting") && store.equals("OutputVolumn")) {
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				int audioTemp = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = currVolumnValue * 2;
				}
				info = currVolumnShow + "";

			} else {
				info = setMap.get(root + store);
			}

			return info;
		}

		/**
		 * Used by audioUnmute as the stream index to restore.
		 */
		public int getCurrentVol() {
			return currVolumnValue;
		}

	}

}
