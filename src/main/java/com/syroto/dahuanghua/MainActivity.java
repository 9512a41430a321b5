/*
 * Hosts the web application in a full-screen WebView and gives its scripts four Java objects:
 * SysSetting (a string key/value store plus exit), CA (device identifier), DataAccess (a settings
 * store tied to the music stream volume) and MediaPlayer (one MediaPlayer driven by URL). The
 * WebViewClient keeps navigation to app-server pages and shows a loading dialog for each page. It
 * also sends http links that do not end after ".htm" through a 404 check before loading them.
 * After the first page finishes, key presses become numeric codes passed to the page's grabEvent
 * function, and media completion is reported the same way with code 5404.
 */
package com.syroto.dahuanghua;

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

	/**
	 * Stays false until the first onPageFinished; until then keys get default handling instead of
	 * going to the page.
	 */
	private boolean isPageLoaded = false;
	private WebView webView;
	private CustomProgressDialog mProgressDialog;
	private String appURL = "";
	private String appBackURL = "";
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
		setContentView(R.layout.activity_main);
		//正式地址
			appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
			appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		context = this; 
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		//不使用页面缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//use wide viewport
		webSettings.setUseWideViewPort(true);
		//zoom out to fit width
		webSettings.setLoadWithOverviewMode(true);
		/* 判断屏幕密度，进行 默认缩放 ，如果不缩放，高清屏下很小*/
		//得到整合屏幕显示信息DisplayMetrics对象
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    switch(dm.densityDpi){//取得屏幕密度
	     case DisplayMetrics.DENSITY_HIGH://240
	      webSettings.setDefaultZoom(ZoomDensity.FAR);
	      break;
	     case DisplayMetrics.DENSITY_MEDIUM://160
	      webSettings.setDefaultZoom(ZoomDensity.MEDIUM);
	      break;
	     case DisplayMetrics.DENSITY_LOW://120
	      webSettings.setDefaultZoom(ZoomDensity.CLOSE);
	      break;
	     default:
	      webSettings.setDefaultZoom(ZoomDensity.FAR);
	      break;
	    }
		webView.requestFocus();
		//初始化抛出实体类引用
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		//生成抛出对象代理对象
		webView.addJavascriptInterface(syroto_sysSetting,
				"SysSetting");
		// Each object becomes a global for page scripts under the name given here, such as CA or
		// MediaPlayer.
		webView.addJavascriptInterface(syroto_ca,
				"CA");
		webView.addJavascriptInterface(syroto_dataAccess,
				"DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer,
				"MediaPlayer");

		WebViewClient wvc = new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				// The dialog is also dismissed as soon as a resource loads whose URL contains one
				// of these markers after its first character, without waiting for onPageFinished.
				if (url.indexOf("ismp-api") > 0
						|| url.indexOf("brolifeproxy") > 0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}

			@SuppressWarnings("unused")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Reaching the configured back URL ends the process at once, so nothing after this
				// runs.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// A page loads directly when anything follows ".htm". For example, "x/a.html"
				// passes because "l" follows ".htm", and so does "x/a.htm?p=1". A URL ending
				// exactly in ".htm" (index + 4 equals its length), or one with no ".htm" at all,
				// goes to the else branch.
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if (htmIndex > 0 && htmIndex + 4 < url.length()
						|| htmlIndex > 0 && htmlIndex + 5 < url.length()) {
					view.loadUrl(url);
				} else {
					// 页面不存在时回到首页
					if (url.startsWith("http://")) {
						loadUnlessNotFound(url);
					} else {
						// tel links are not dialled; the page instead receives grabEvent(13), the
						// same code as the OK key.
						if (url.startsWith("tel")) {
							webView.loadUrl("javascript:grabEvent(13)");
						} else {
							view.loadUrl(url);
						}
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm) {
				// One dialog is reused until something dismisses it and sets it to null; only then
				// is a new one created.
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
		webView.loadUrl(appURL);
	}
	@Override
	protected void onStop() {

		// Playback pauses when the activity leaves the screen; onRestart then reloads the start
		// page instead of restoring the previous one.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}
    @Override
    protected void onRestart(){
    	super.onRestart();
    	webView.loadUrl(appURL);
    }
	private void exitApp() {
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request is blocking network I/O, so it runs off the UI thread, and the WebView
		// load is posted back to the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Only an explicit 404 swaps in the start page; a failed request gives -1, and the
				// original URL is still loaded.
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
	 * Returns -1 when the request throws an IOException.
	 */
	private int getRespStatus(String url) {
		int status = -1;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(head);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {

		}
		return status;

	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result=true;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				int code = 0;
				// Arrows subtract 18 (left 21→3, up 19→1, down 20→2, right 22→4), OK 23 and Enter
				// 66 both become 13, and digits add 41 (KEYCODE_0 7→48 through KEYCODE_9 16→57).
				// Back and Escape give 340, and the volume keys give 595 to 597. Keys left at code
				// 0 get default dispatch.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					code = 340;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					code = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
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
				case KeyEvent.KEYCODE_ENTER:
					code = keyCode - 53;
				}
				isFirstEvent = !isFirstEvent;
				if (code == 0) {
					result = super.dispatchKeyEvent(event);
				} else {
					// Mapped keys are handled here and never reach default dispatch, so result
					// stays true.
					webView.loadUrl("javascript:grabEvent(" + code + ")");
				}
			} else {
				// 第二个事件被吞掉，并为下一个按键复位
				isFirstEvent = true;
				result = false;
			}
		}
		else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	public class AlertTest {
		public void show(String text) {
			Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Key/value store for page scripts: values are strings, and a missing key returns null. exit
	 * and menu both end the process, and standby does nothing.
	 */
	private final class SysSetting {
		private HashMap<String, String> varMap = null;

		public SysSetting() {
			varMap = new HashMap<String, String>();
			varMap.put("__id_plus__", "1_1_107");
			//供页面脚本读取的服务器地址
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}

		public void setEnv(String _key, String _value) {
			varMap.put(_key, _value);
		}

		public String getEnv(String _key) {
			return this.varMap.get(_key);
		}

		public void deleteEnv(String _key) {
			this.varMap.remove(_key);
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
	private final class CA {
		/**
		 * Returns the device MAC address in the integer format selected by
		 * syrotoUtils.MAC_TYPE_INTEGER.
		 */
		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}
	/**
	 * Stores any setting under the joined key _obj + _key. MediaSetting/OutputVolumn is the
	 * exception: it maps to the music stream on a page scale that is twice the device level.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = null;
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;
		public DataAccess() {
			setMap = new HashMap<String, String>();
		}

		public void setInfo(String _obj, String _key, String _value) {

			if (_obj.equals("MediaSetting")) {
				if (_key.equals("OutputVolumn")) {
					// While muted, volume writes are dropped and not even stored, so audioUnmute
					// restores the level recorded before muting.
					if(isMuteState){
						return;
					}
					//获得音频管理器
					AudioManager audioMa = (AudioManager) MainActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					currVolumnShow = Integer.parseInt(_value);
					// Even values up to 30 are halved (20 sets level 10), and 1 sets level 1.
					// Other odd or larger values leave the stream unchanged but are still stored
					// below. A non-numeric value makes parseInt throw.
					if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
						currVolumnValue = currVolumnShow / 2;
						audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
								currVolumnValue, 0);
					} 
					else if (currVolumnShow == 1) {
						currVolumnValue = 1;
						audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
								currVolumnValue, 0);
					} 
				}
			}
			setMap.put(_obj + _key, _value);
		}

		public String getInfo(String _obj, String _key) {
			String info = "";
			if (_obj.equals("MediaSetting")) {
				if (_key.equals("OutputVolumn")) {
					int audioTemp = ((AudioManager) MainActivity.this
							.getSystemService(Context.AUDIO_SERVICE))
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Only the first read samples the device; for example, level 7 is reported as
					// "14". Later reads return the value last set through setInfo, not the current
					// device level.
					if(isFirstGet){
						isFirstGet = !isFirstGet;
						currVolumnValue = audioTemp;
						currVolumnShow = audioTemp*2;
					}
					info += currVolumnShow;
					
					return info;
				}
			}
			return setMap.get(_obj + _key);
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
	}
	/**
	 * Wraps a single MediaPlayer for the page. Calls are expected in the order
	 * createPlayerInstance, dataSource, refreshSource, after which onPrepared starts playback.
	 * playerID arguments are ignored, and most methods return 1.
	 */
	private final class SyrotoMediaPlayer implements
			android.media.MediaPlayer.OnPreparedListener {
		public String source;
		public MediaPlayer localMediaPlayer = null;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String agentName) {
			System.out.println("========" + agentName);
		}

		public int createPlayerInstance(String murl, int playerID) {
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}

			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion is passed to the page as grabEvent(5404) through
							// runOnUiThread, since WebView calls must run on the UI thread.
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

		public int bindPlayerInstance(int playerID) {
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
			if(localMediaPlayer!=null && localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
			}
			return 1;
		}

		/**
		 * Returns 0 when no player exists. Otherwise it resets the player and prepares the stored
		 * source asynchronously; errors are only logged, and it still returns 1.
		 */
		public int refreshSource() {
			try {
				if (localMediaPlayer != null) {
					localMediaPlayer.reset();
				} else {
					return 0;
				}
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
			String point = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int playedPoint = localMediaPlayer.getCurrentPosition();
				// The position is in milliseconds and is reported in whole seconds, so 12345 ms
				// gives "12"; "1" is returned when nothing is playing.
				point = ((int) Math.floor(playedPoint / 1000)) + "";
			}
			return point;
		}

		public String getMediaDuration() {
			// Duration in milliseconds as a string, or "0" when there is no player.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0)+"";
		}

		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores the level DataAccess last recorded, because audioMute set the stream to 0.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		/*
		 * 准备完成后开始播放
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}

	}
}
