/*
 * Hosts a WebView that loads the app page named by SyrotoUtils settings and gives its JavaScript
 * four Java objects: SysSetting, CA, DataAccess and MediaPlayer. The WebViewClient filters
 * navigation. Links off the app server are dropped, the back URL ends the process, and plain http
 * pages are first checked with a HEAD request so that a 404 falls back to the app URL. Once a page
 * has finished, key-down events become numeric codes passed to the page's grabEvent function. The
 * media player also sends its completion code there. DataAccess and SyrotoMediaPlayer share the
 * cached volume and the mute flag, so unmute restores whatever volume DataAccess last recorded.
 */
package com.syroto.xiaociwei;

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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {

	private WebView webView;
	
	private Context context;

	private CustomProgressDialog mProgressDialog;

	/**
	 * Set true on the first onPageFinished and never reset; until then dispatchKeyEvent hands
	 * every key to the default handling.
	 */
	private boolean isPageLoaded = false;

	/**
	 * Start page: loaded in onCreate, reloaded on restart, and used as the fallback when a page
	 * returns 404.
	 */
	private String appURL = "";
	private String appBackURL = "";
	
	boolean isFirstEvent = true;
	int volValue = 0;
	
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private int appId=1;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both URLs are read before the client is installed, because shouldOverrideUrlLoading and
		// loadUnlessNotFound compare against them.
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, MainActivity.this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, MainActivity.this);

		// 找到WEBVIEW,加载访问地址
		webView = (WebView) findViewById(R.id.webView);

		// 禁止滚动条
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		context = this;
		// 更新WEBVIEW设置
		WebSettings webSettings = webView.getSettings();
		// 设置支持访问文件
		webSettings.setAllowFileAccess(true);
		// 设置支持JS
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 保证获取网页里面的数据是最近的，但是其缺点在于消耗流量
		webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

		int densityDpi = getResources().getDisplayMetrics().densityDpi; // 获得分辨率dpi
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;

		// Only high, medium and low densities change the zoom; any other dpi, for example 320,
		// keeps the FAR default set above.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		default:
			break;
		}

		webSettings.setDefaultZoom(zoomDensity); // 设置缩放比率
		webView.requestFocus();
		
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		
		// 绑定JS，方便网页直接调用.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		
		WebViewClient wvc = new WebViewClient() {

			public void onLoadResource(WebView view, String url) {
				// indexOf > 0 needs the marker after the first character; a match closes the
				// loading dialog early, before onPageFinished.
				if (url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}

				super.onLoadResource(view, url);
			}

			// 当主机应用程序想要装载一个URL时通知
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// exitApp ends the process, so no later check runs for the back URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true swallows the navigation: any non-tel URL outside the app
					// server is neither loaded nor handed to another app.
					return true;
				}

				// 取后缀
				int htm = url.lastIndexOf(".htm");
				int html = url.lastIndexOf(".html");
				// 如果.htm或.html后面还有内容就直接加载
				if ((htm > 0 && htm + 4 < url.length()) || (html > 0 && html + 5 < url.length())) {
					view.loadUrl(url);
				} else {
					if (url.startsWith("http://")) {
						// 页面不存在时回到首页
						loadUnlessNotFound(url);
					} else if (url.startsWith("tel")) {
						// tel links are not dialled; the page receives code 13, the same as the
						// centre and enter keys.
						webView.loadUrl("javascript:grabEvent(13)");
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			// pagestar加载时执行
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				// The dialog is reused if it is still open from an earlier start, and it is nulled
				// on dismiss, so at most one exists.
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();
			}

			// pagefinish加载完执行
			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				super.onPageFinished(view, url);
			};

		};

		webView.setWebViewClient(wvc);

		// 加载访问地址
		webView.loadUrl(appURL);
	}

	@Override
	protected void onStop() {
		// pause does nothing when no player exists or nothing is playing.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return from the stopped state reloads the start page and discards wherever the user
		// had navigated.
		webView.loadUrl(appURL);
	}

	/**
	 * 退出程序
	 */
	private void exitApp() {
		// Ends the whole process with status 0 rather than finishing the activity, so no later
		// lifecycle callback runs.
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// getRespStatus does blocking network I/O, so it runs on a new thread; loadUrl is posted
		// back with runOnUiThread because the WebView must be used from the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Only an exact 404 redirects; -1 from an IOException, or any other code, loads
				// the requested URL.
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
	 * 根据网络地址获取返回信息
	 * 
	 * @param url
	 * @return int
	 */
	private int getRespStatus(String url) {
		// Stays -1 when the request throws an IOException; HEAD fetches only the status and
		// headers, not the body.
		int respCode = -1;
		HttpHead httpHead;
		try {
			httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse resp = httpClient.execute(httpHead);
			StatusLine status = resp.getStatusLine();
			respCode = status.getStatusCode();
		} catch (IOException e) {
		}
		return respCode;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			// 只处理成对按键事件中的第一个
			if (isFirstEvent) {
				int type = event.getKeyCode();
				int grabValue = 0;
				switch (type) {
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
					// Digit key codes 7 to 16 become 48 to 57; for example, KEYCODE_5 (12) gives
					// 53.
					grabValue = type + 41;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_UP:
					// Up, down, left and right (19 to 22) become 1 to 4; for example, DPAD_LEFT
					// (21) gives 3.
					grabValue = type - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					grabValue = 13;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					grabValue = 596;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					grabValue = 595;
					break;
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_ESCAPE:
					grabValue = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					grabValue = 597;
					break;
				case KeyEvent.KEYCODE_MENU:
					if(!"xiaomi".equals("xiaomi"))
						exitApp();
					break;
				case KeyEvent.KEYCODE_ENTER:
					grabValue = 13;
					break;
				default:
					break;
				}

				isFirstEvent = !isFirstEvent;
				// A zero code means the key is unmapped, so it goes to the default handling;
				// mapped keys are consumed and reach only the page.
				if (grabValue == 0) {
					flag = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + grabValue + ")");
				}
			} else {
				isFirstEvent = !isFirstEvent;
				// Key-up events after loading are swallowed, so neither the page nor the default
				// handling sees them.
				flag = false;
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 自定义一个Toast显示方法
	 * 
	 * @param msg
	 */
	public void DisplayToast(String msg) {
		// Short-duration variant; AlertTest below shows the long one.
		Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * CA类，用于发送ICNO值.
	 *
	 */
	private final class CA {
		/**
		 * 获取ICNO值.
		 * @return ICNO值.
		 */
		public String icNo() {
			// Read anew on each call from SyrotoUtils.getMacAddress with its integer MAC type.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * 
	 * SysSetting类.
	 *
	 */
	private final class SysSetting {

		/**
		 * appId is already 1 here, because field initializers run before onCreate builds this
		 * object, so __id_plus__ starts as "1_1_128"; setEnv can overwrite any of the three seeded
		 * entries.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_"+appId+"_128");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}

		/**
		 * 存放数据.
		 * @param objName  存放数据的key.
		 * @param value  key对应的value.
		 */
		public void setEnv(String objName, String value) {
			varMap.put(objName, value);
		}

		public String getEnv(String objName) {
			// Returns null for a key that was never set or was deleted.
			return varMap.get(objName);
		}

		public void deleteEnv(String objName) {
			varMap.remove(objName);
		}

		/**
		 * Accepted from the page but performs nothing.
		 */
		public void standby() {

		}

		/**
		 * exit and menu both end the process.
		 */
		public void exit() {
			exitApp();
		}

		public void menu() {
			exitApp();
		}
	}

	/**
	 * 
	 * DataAccess类，获取和设置音频信息.
	 *
	 */
	private final class DataAccess {

		/**
		 * Keyed by PName and OName joined with no separator.
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * Stream volume, then the page's scale, which is twice the stream value.
		 */
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		/**
		 * Set by the media player's mute calls; while true, setInfo ignores volume requests.
		 */
		public boolean isMuteState = false;
		/**
		 * 设置播放音量
		 * @param PName 参数MediaSetting.
		 * @param OName 参数OutputVolumn.
		 * @param OValue 需要设置的音量.
		 */
		public void setInfo(String PName, String OName, String OValue) {
			if (PName.equals("MediaSetting") && OName.equals("OutputVolumn")) {
				// While muted, a volume request is dropped entirely and is not stored in setMap
				// either.
				if (isMuteState) return;
				
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				// parseInt throws NumberFormatException for non-numeric text.
				currVolumnShow = Integer.parseInt(OValue);
				// Even values up to 30 are halved, so "14" sets stream volume 7, and "1" maps to
				// 1. Other odd values, or values above 30, leave the stream unchanged but are
				// still stored below.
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
			setMap.put(PName + OName, OValue);
		}

		/**
		 * 获取当前播放音量
		 * @param PName 参数MediaSetting.
		 * @param OName 参数OutputVolumn.
		 * @return 返回需要设置的音量.
		 */
		public String getInfo(String PName, String OName) {
			if (PName.equals("MediaSetting") && OName.equals("OutputVolumn")) {
				AudioManager audioMa = (AudioManager) MainActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first call reads the system volume; stream 6 gives "12". Later calls
				// return the value cached by that read or by setInfo, even if the volume changed
				// elsewhere.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
					
				}
				return ""+currVolumnShow;
			} else {
				return setMap.get(PName + OName);
			}
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
	}

	/**
	 * 
	 * SyrotoMedia类.
	 *
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {

		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String str) {
			System.out.println("========" + str);
		}

		/**
		 * Reuses an existing player and re-attaches both listeners on every call; it returns 1 in
		 * every case.
		 */
		public int createPlayerInstance(String type, int audioTrack) {
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// The completion callback is posted to the UI thread before it tells
							// the page code 5404, because WebView calls need that thread.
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

		/**
		 * Only stores the URL; it takes effect at the next refreshSource.
		 */
		public void dataSource(String url) {
			source = url;
		}

		public int bindPlayerInstance(int index) {
			return 1;
		}

		public int unBindPlayerInstance() {
			return 1;
		}

		/**
		 * Nulling the field lets the next createPlayerInstance build a new player.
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

		public int play() {
			try {
				if (localMediaPlayer != null) {
					// Exceptions from start in a wrong state are caught and printed; 1 is returned
					// either way.
					localMediaPlayer.start();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			return 1;
		}

		public int pause(int index) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}

			return 1;
		}

		/**
		 * Expected order: createPlayerInstance, dataSource, then this. reset clears the prior
		 * source, prepareAsync returns at once, and onPrepared starts playback. Returns 0 only
		 * when no player exists.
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
			// "1" when stopped or paused; while playing, the whole seconds elapsed, so 65432 ms
			// gives "65", because integer division already drops the fraction.
			String point = "1";
			if ((localMediaPlayer != null) && localMediaPlayer.isPlaying()) {
				int curr = localMediaPlayer.getCurrentPosition();
				point = (int) Math.floor(curr / 1000) + "";
			}

			return point;
		}

		public String getMediaDuration() {
			// Duration in milliseconds, or "0" without a player.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}

		public void audioUnmute() {
			@SuppressWarnings("static-access")
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);

			// Restores the volume cached in DataAccess, meaning the last value recorded by setInfo
			// or by the first getInfo.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			@SuppressWarnings("static-access")
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// With the stream at 0 and the flag set, setInfo ignores volume changes until
			// audioUnmute.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Starts playback as soon as the asynchronous prepare from refreshSource completes.
			mp.start();
		}
	}

	public class AlertTest {
		public void show(String msg) {
			// Long-duration toast, unlike DisplayToast.
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
		}
	}
}
