/*
 * Runs a web app inside a WebView and links it to the device. onCreate sets up the WebView,
 * registers four Java objects that page scripts call by name (an env store, a device identifier, a
 * key/value and volume store, and a media player), then loads the app URL. Native events go back
 * to the page as javascript:grabEvent(n) calls: remote keys from dispatchKeyEvent, tel links, and
 * the end of media playback. The WebViewClient lets through only app-server or tel URLs, and a
 * background HEAD request sends pages that return 404 back to the home URL. DataAccess holds the
 * mute flag and remembered volume that the player's mute methods read and write.
 */
package com.syroto.xiaozhangyu;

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

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
	private Context context;
	/**
	 * Created on each page start and set to null once dismissed, so the next page start builds a
	 * fresh dialog.
	 */
	private CustomProgressDialog mProgressDialog;
	private WebView webView;
	/**
	 * Set true by the first finished page load; until then every key goes to default handling in
	 * dispatchKeyEvent.
	 */
	private boolean isPageLoaded = false;
	/**
	 * appBackURL is the navigation target that ends the process instead of loading.
	 */
	private String appURL = "", appBackURL = "";
	// 避免 dispatchKeyEvent 执行2次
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
		this.webView = (WebView) findViewById(R.id.webView);
		this.webView.setInitialScale(100);
		// 取消垂直滚动条
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		context = this;
		@SuppressWarnings("deprecation")
		WebSettings webSettings = this.webView.getSettings();
		// 让WebView支持访问本地文件
		webSettings.setAllowFileAccess(true);
		// 让WebView支持JavaScript功能
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 缩放界面开始
		int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		// FAR stays the default for densities the switch does not name, such as xhdpi.
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW: // 120 QVGA
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // 160 HVGA
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH: // 240 WVGA
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		webSettings.setDefaultZoom(zoomDensity);
		this.webView.requestFocus();// 取得焦点
										
		/*****************************************************************/
		// 注册JS类
		/*****************************************************************/
		this.syroto_ca = new CA();
		this.syroto_sysSetting = new SysSetting();
		this.syroto_dataAccess = new DataAccess();
		this.syroto_mediaPlayer = new SyrotoMediaPlayer();

		// Page scripts reach these objects as window globals under the given names, for example
		// SysSetting.getEnv(...).
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// 接口资源开始加载时隐藏进度框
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
				// Exits on a match, so nothing after this runs for the back URL.
				if(url.equals(appBackURL)){
					MainActivity.this.exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// For "a.html" at the end of a URL, lastIndexOf(".htm") finds the same dot and +4
				// still points inside the string, so it loads directly. Only a URL ending exactly
				// in ".htm" falls through to the 404 check.
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if (htmIndex > 0 && htmIndex + 4 < url.length() || htmlIndex > 0
						&& htmlIndex + 5 < url.length()) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					// 页面不存在时回到首页
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")) {
					// Every tel link, whatever its number, is turned into the page's confirm key
					// value 13.
					MainActivity.this.webView.loadUrl("javascript:grabEvent(13)");// 接电话
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog
							.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				// Shown on every page start, even when the dialog already exists.
				mProgressDialog.show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;
				// 加载完成隐藏进度框
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPageFinished(view, url);
			}
		};
		this.webView.setWebViewClient(wvc);
		this.webView.loadUrl(appURL);

	}

	@Override
	protected void onStop() {
		// 音乐停
		syroto_mediaPlayer.pause(1);
		// 停止加载
		this.webView.stopLoading();
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A restart always reloads the home URL, dropping whatever page was open.
		this.webView.loadUrl(this.appURL);
	}
	
	// 退出应用程序
	private void exitApp() {
		System.exit(0);
	}
	
	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		new Thread() {
			@Override
			public void run() {
				// getRespStatus gives -1 when the request fails, so only a real 404 switches to
				// appURL; unreachable pages are still loaded as given.
				final String page = getRespStatus(url) == 404 ? appURL : url;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// WebView methods must run on the UI thread, hence the post back from the
						// worker thread.
						webView.loadUrl(page);
					}
				});
			}
		}.start();
	}

	// 监测访问URL 的响应状态
	private int getRespStatus(String url) {
		// Stays -1 when execute throws an IOException.
		int status = -1;// 正常是200
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpHead);
			status = httpResp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return status;
	}

	// 截获按键事件,转换为页面的 grabEvent 键值
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isSuper = true;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				int keyValue = 0;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					keyValue = 340;// 返回键
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					keyValue = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					keyValue = 597;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (!("xiaomi".equals("xiaomi"))) {//exitApp
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:// 监听音量-键
						keyValue = 596;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:// 监听音量+键
						keyValue = 595;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// DPAD_UP 19, DOWN 20, LEFT 21 and RIGHT 22 become page values 1 to 4.
					keyValue = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					keyValue = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					keyValue = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					keyValue = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// 确认键,13
					keyValue = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					// KEYCODE_ENTER is 66, so 66 - 53 gives 13, the same value as the centre key
					// (23 - 10).
					keyValue = keyCode - 53;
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
					// 数字键 0-9 对应 48-57
					keyValue = keyCode + 41;
					break;
				}

				isFirstEvent = (isFirstEvent == true) ? false : true;
				// Keys left at 0 go to the system; mapped keys go only to the page.
				if (keyValue == 0)// 系统默认按键
					isSuper = super.dispatchKeyEvent(event);
				else {
					this.webView.loadUrl("javascript:grabEvent(" + keyValue
							+ ")");
				}
			} else {
				isSuper = false;
				isFirstEvent = (isFirstEvent == true) ? false : true;
			}
		} else {
			isSuper = super.dispatchKeyEvent(event);
		}
		return isSuper;

	}

	private final class SyrotoMediaPlayer implements
			OnPreparedListener{
		/**
		 * Reused across createPlayerInstance calls and set to null only by releasePlayerInstance,
		 * so a later create builds a new player.
		 */
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {

		}
		
		
		public void printAgent(String str){
			System.out.println("========" + str);
		}

		/**
		 * Expected order: createPlayerInstance, dataSource, then refreshSource; playback then
		 * starts from onPrepared, not from play(). whichLayer is ignored.
		 */
		public int createPlayerInstance(String source, int whichLayer) {
			if (localMediaPlayer == null)
				localMediaPlayer = new MediaPlayer();
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						// 播放完成
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// 5404-播放结束事件
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MainActivity.this.webView
											.loadUrl("javascript:grabEvent(5404)");
								}
							});
						}
					});
			return 1;
		}

		/**
		 * Only stores the URL; the player takes it on the next refreshSource.
		 */
		public void dataSource(String url) {
			this.source = url;
		}

		// 设置媒体播放上下文
		public int bindPlayerInstance(int layer) {
			return 1;
		}

		// 删除媒体播放上下文
		public int unBindPlayerInstance() {
			return 1;
		}

		// 释放当前播放上下文
		public int releasePlayerInstance() {
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			localMediaPlayer = null;
			return 1;
		}

		public int getMute() {
			// 1:true,0:false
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
			// Returns 1 even when there is no player or start threw.
			return 1;
		}

		public int pause(int layer) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		/**
		 * reset returns the player to idle, so a new source can be set while one is already
		 * loaded; prepareAsync returns at once and onPrepared starts playback later. Returns 0
		 * only when no player exists.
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

		public String currentPoint() {
			String playedPoint = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int point = localMediaPlayer.getCurrentPosition();
				// Integer division already truncates, so 12345 ms gives "12"; "1" is returned
				// whenever nothing is playing.
				playedPoint =  (int)Math.floor(point/1000) + "";
			}
			return playedPoint;
		}

		public String getMediaDuration() {
			// Reported in milliseconds, unlike currentPoint's seconds; "0" when there is no
			// player.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}

		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
			// Restores the system volume last saved by DataAccess, not the display value.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			// getInfo records the stream volume only on its first call; later calls keep the value
			// setInfo last stored.
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}

	/**
	 * Stores page settings under the concatenated class and info names, for example "StartUpInfo"
	 * + "StartUpMode" gives "StartUpInfoStartUpMode". The volume pair is handled apart from the
	 * map.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * currVolumnValue is the system stream level and currVolumnShow is the page's display
		 * value, normally twice it.
		 */
		private int currVolumnValue = 0, currVolumnShow = 0;

		// isMuteState = true 处于静音状态
		public boolean isMuteState = false;
		private boolean isFirstGet = true;


		public void setInfo(String className, String infoName, String infoValue) {// 如："StartUpInfo","StartUpMode","3"
			if (className.equals("MediaSetting")
					&& infoName.equals("OutputVolumn")) {
				if(isMuteState){
					// While muted a volume write is dropped entirely, and is not saved to the map
					// either.
					return;
				}
				AudioManager audioMa = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
				// Throws NumberFormatException for non-numeric values, before anything is stored.
				currVolumnShow = Integer.parseInt(infoValue);
				// A display value of 20 sets stream volume 10; odd values other than 1, and values
				// above 30, are stored but leave the system volume unchanged.
				if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {// 显示值为偶数时按一半设置系统音量
					currVolumnValue = currVolumnShow / 2;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				} else if (currVolumnShow == 1) // 特殊处理显示值1
				{
					currVolumnValue = 1;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}

			}
			setMap.put(className + infoName, infoValue);
		}

		public String getInfo(String className, String infoName) {
			String value = "";
			if (className.equals("MediaSetting")
					&& infoName.equals("OutputVolumn")) {

				AudioManager audioMa = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
				int audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// On the first read, a stream volume of 7 becomes display value 14; later reads
				// return the cached display value and ignore the current stream volume.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
				}
				value = currVolumnShow + "";
			} else {
				// Returns null for a key never set.
				value = setMap.get(className + infoName);
			}

			return value;
		}
		
		public int getCurrentVol(){
			return currVolumnValue;
		}
	}

	private final class CA {

		// 获取唯一标识
		public String icNo() {
			// Gives the page a device identifier built from the MAC address in the
			// MAC_TYPE_INTEGER format.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	private final class SysSetting {

		// set env
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			// Seeds three entries the page can read with getEnv; setEnv can overwrite them.
			varMap.put("__id_plus__", "1_1_133");
			
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT,MainActivity.this));
			
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));
		}

		public void setEnv(String varName, String varValue) {
			varMap.put(varName, varValue);
		}

		public String getEnv(String varName) {
			// Returns null for names never set or already deleted.
			return varMap.get(varName);
		}

		public void deleteEnv(String varName) {
			varMap.remove(varName);
		}

		// 退出APP事件
		public void exit() {
			// Both exit and menu end the whole process through System.exit.
			exitApp();
		}

		// 退出APP事件
		public void menu() {
			exitApp();
		}

		public void standby() {
		}
	}

	public class AlertTest {
		public void show(String msg) {
			// Shows msg for the long toast duration; DisplayToast below uses the short one.
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
