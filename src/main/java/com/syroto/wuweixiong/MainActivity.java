/*
 * Hosts the web front end in a WebView and connects it to the device. Four inner objects are bound
 * into page scripts as SysSetting, CA, DataAccess and MediaPlayer. Together they give pages a
 * key-value store, a MAC-based card number, volume and setting storage, and a MediaPlayer wrapper.
 * Remote-control keys become numeric codes delivered by calling the page's grabEvent function, and
 * player completion uses the same path. Navigation stays on app-server pages; the configured back
 * URL exits the process, and plain http links whose HEAD request returns 404 are replaced by the
 * start page.
 */
package com.syroto.wuweixiong;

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
	 * Stays false until the first page finishes loading; until then, keys bypass the page and use
	 * default handling.
	 */
	private boolean isPageLoaded = false;
	private Context context;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Start page: it is loaded at start and on restart, and it replaces any page that returns 404.
	 */
	private String appURL = "";
	/**
	 * Navigating to exactly this URL ends the process.
	 */
	private String appBackURL = "";
	boolean isFirstEvent = true;
	int volValue = 0;

	//分别为接口j中4个类的引用
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	
	//接口声明函数
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
    private int appId = 1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
        // 获取WEB地址
        appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
        appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		webView = (WebView) findViewById(R.id.webView);

		// 先缩放大小,并不显示滑动条
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		context = this;
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// Pages are always fetched fresh, never from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

        //智能处理分辨率
        int screenDensity = this.getResources().getDisplayMetrics().densityDpi;
        // Default zoom follows screen density: high keeps FAR, medium uses MEDIUM and low uses
        // CLOSE. Any other density keeps the FAR set here.
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
        switch (screenDensity){
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
        }
        webSettings.setDefaultZoom(zoomDensity);
		webView.requestFocus();
		// 在js中调用本地java方法
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		// Each object is bound into page JavaScript under the given name, so scripts can call its
		// public methods.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource URL that contains either marker past its first character is taken as
				// a sign that the page is usable, so the loading dialog closes early.
				if ((url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0)
						&& (mProgressDialog != null)) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Leaving for the configured back URL ends the process.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				// A URL with ".htm" or ".html" followed by more characters is loaded directly.
				// "a.htm?x=1" matches, and so does "a.html", because its "l" follows the ".htm"
				// match. A URL ending exactly in ".htm" fails both tests and, if it is http, goes
				// through the 404 check.
				if ((htmIndex > 0 && htmIndex + 4 < url.length())
						|| (htmlIndex > 0 && htmlIndex + 5 < url.length())) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")) {
					// A tel link is not dialled; it becomes key code 13 for the page, the same
					// code the confirm keys send.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}

				// Every path returns true, so the WebView never loads a URL by itself; loads
				// happen only through the explicit calls above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				// A single dialog is created lazily and set to null when dismissed, so the next
				// page start creates a new one.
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
		syroto_mediaPlayer.pause(1); // 当画面结束时候，若发现仍在播放，则暂停播放。
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		webView.loadUrl(appURL); // 当画面被重启时候，跳转到首页。
	}

	private void exitApp() {
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs off the UI thread, and the chosen URL is then loaded back on the
		// UI thread, where WebView calls must be made.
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

	private int getRespStatus(String url) {
		// An I/O failure leaves -1, which is not 404, so the original URL is loaded.
		int status = -1;
		try {
			HttpHead request = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			status = response.getStatusLine().getStatusCode();
		} catch (IOException ioE) {
			// 连接失败时返回-1
		}
		return status;
	}

	/**
	 * 按键读取
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

	    //设置按键映射基础值
		int code = 0;		
		if(!isPageLoaded){
			return super.dispatchKeyEvent(event);
		}
		// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
		isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
		if (isFirstEvent) {
            int keyValue = event.getKeyCode();
            switch (keyValue)
            {
            // Mapped keys send a code and are consumed, so volume keys go to the page instead of
            // changing the system volume.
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
                //小米遥控器确定按键为MENU
                if (!"xiaomi".equals("xiaomi")) {
                    exitApp();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            // Back and Escape share one code, so the page, not the activity, handles going back.
            case KeyEvent.KEYCODE_ESCAPE:
                code = 340;
                break;
            case KeyEvent.KEYCODE_DPAD_UP: // 上
                // Worked values: DPAD_UP 19, DOWN 20, LEFT 21 and RIGHT 22, each minus 18, give
                // codes 1 to 4.
                code = keyValue - 18;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                code = keyValue - 18;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                code = keyValue - 18;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                code = keyValue - 18;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER: // 中央按键
                // DPAD_CENTER 23 minus 10 and ENTER 66 minus 53 both give 13, so the page can't
                // tell the two confirm keys apart.
                code = keyValue - 10;
                break;
            case KeyEvent.KEYCODE_ENTER: // 回车按键
                code = keyValue - 53;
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
                //数字按键 0-9对应 7-16
                code = keyValue + 41;
                break;
        }
		isFirstEvent = isFirstEvent ? false : true;
		// Unmapped keys (code still 0) fall back to default handling.
		if (code == 0) {
			return super.dispatchKeyEvent(event);
		} else {
			webView.loadUrl("javascript:grabEvent(" + code + ")");
			return true;
		}
		} else {
			//交替的第二次按键事件不处理
			isFirstEvent = true;
			// Non-down events return false without calling super, so they never reach default
			// handling.
			return false;
		}
	}
	/**
	 * 遥控按键调试弹出框
	 * @param message
	 */
	public void DisplayToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * 弹出框实现
	 */
    public class AlertTest{

        public void show(String message){
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * 音乐播放实现
	 *
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {

		/**
		 * Created by the first createPlayerInstance and set back to null by releasePlayerInstance;
		 * each method that uses it checks it for null first.
		 */
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String message) {
			System.out.println("========" + message);
		}

		// 1端口初始化
		public int createPlayerInstance(String streamType, int displayLayer) {
			// An existing player is reused, but the listeners are set again on each call.
			// Completion is reported to the page as event 5404, posted to the UI thread because
			// the WebView must be called there.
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

		// 2设置源资源数据
		public void dataSource(String streamSource) {
			// Only stores the source; nothing is loaded until refreshSource.
			source = streamSource;
		}
		// 3绑定端口
		public int bindPlayerInstance(int handle) {
			// bind and unbind do nothing and always return 1.
			return 1;
		}

		// 4去绑定端口
		public int unBindPlayerInstance() {
			return 1;
		}

		// 5释放端口
		public int releasePlayerInstance() {
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			localMediaPlayer = null;
			return 1;
		}

		// 6获取静音状态
		public int getMute() {
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}

		// 7开始播放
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

		// 8暂停播放
		public int pause(int playState) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		// 9获取播放资源
		public int refreshSource() {
			try {
				if (localMediaPlayer == null) {
					return 0;
				}
				// reset clears the previous stream so that a new source can be set. Playback then
				// starts in onPrepared once asynchronous preparation finishes. The method returns
				// 0 only when there is no player; errors are printed and it still returns 1.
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

		// 10获取当前播放时间
		public String currentPoint() {
			String playingTime = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int playedPoint = localMediaPlayer.getCurrentPosition();
				// Converts milliseconds to whole seconds, so 12345 ms gives 12. When nothing is
				// playing, the result is "1", not "0".
				playingTime = (int) Math.floor(playedPoint / 1000) + "";
			}
			return playingTime;

		}

		// 11获取媒体文件的时长
		public String getMediaDuration() {
			// Duration in milliseconds as text, or "0" when there is no player.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}

		// 12取消静音
		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the stream volume that DataAccess recorded (the device value, not the
			// displayed value).
			int currVol = syroto_dataAccess.getCurrentVol();
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
			syroto_dataAccess.isMuteState = false;
		}
		// 13开启静音
		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}

    /**
     * 数据处理逻辑
     *
     */
    private final class DataAccess {
        /**
         * The key joins the class name and the info name with no separator, so ("A","BC") and
         * ("AB","C") share one entry.
         */
        private HashMap<String, String> setMap = new HashMap<String, String>();
        private int currVolumnValue = 0;
        /**
         * Two volume scales: currVolumnShow is the value pages see, and currVolumnValue is the
         * device stream volume.
         */
        private int currVolumnShow = 0;

        private boolean isFirstGet = true;
        public boolean isMuteState = false;

        public void setInfo(String className, String infoName, String infoValue) {
            if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
                // While muted, volume writes are dropped entirely, including the map update below.
                if (isMuteState) {
                    return;
                }
                AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                currVolumnShow = Integer.parseInt(infoValue);

                // Even values up to 30 are halved into a stream volume (20 sets 10), and 1 maps to
                // 1. Other values leave the device unchanged but are still stored in the map.
                if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
                    currVolumnValue = (int) (currVolumnShow / 2);
                    audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,currVolumnValue, 0);
                } else if (currVolumnShow == 1) {
                    currVolumnValue = 1;
                    audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currVolumnValue, 0);
                }
            }
            setMap.put(className + infoName, infoValue);
        }

        public String getInfo(String className, String infoName) {
            String value = "";
            if (className.equals("MediaSetting") && infoName.equals("OutputVolumn")) {
                AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int audioTemp = audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Only the first read copies the system volume into both fields, so volume 7 shows
                // as 14. Later reads return the last stored display value, even if the volume has
                // changed elsewhere.
                if (isFirstGet) {
                    isFirstGet = false;
                    currVolumnValue = audioTemp;
                    currVolumnShow = audioTemp * 2;
                }
                value = currVolumnShow + "";
            } else {
                // Returns null for keys that were never set.
                value = setMap.get(className + infoName);
            }
            return value;
        }

        public int getCurrentVol() {
            return currVolumnValue;
        }
    }

    /**
     * CA的获取方法对外开放
     * 只提供icNo方法
     */
    private final class CA {

        public String icNo() {
            //返回一个MAC地址
            return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
        }
    }
	/**
	 * 服务器设定处理逻辑
	 *
	 */
	private final class SysSetting{
		private HashMap<String, String> varMap = new HashMap<String, String>();
		public SysSetting() {
			// Seeded with fixed entries before any page runs; scripts can overwrite or delete any
			// of them.
			varMap.put("__id_plus__", "1_1_127");
			//用户切换
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			//IPTV跳转
            varMap.put("syroto_ptIp",syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
			
		}
		public void setEnv(String key, String value) {
			varMap.put(key, value);
		}
		public String getEnv(String key) {
			// Returns null for keys that were never set.
			return varMap.get(key);
		}
		public void deleteEnv(String key) {
			varMap.remove(key);
		}
		public void exit() {
			exitApp();
		}

		/**
		 * standby does nothing, while exit and menu both end the process.
		 */
		public void standby() {
		}

		public void menu() {
			exitApp();
		}
	}
}
