/*
 * Hosts the app's web interface in a WebView and gives its scripts four Java objects named
 * SysSetting, CA, DataAccess and MediaPlayer. Through them the page gets key-value settings, a
 * device identifier built from the MAC address, volume control and audio playback. Navigation is
 * limited to app-server URLs and tel links, and the configured back URL ends the process. A plain
 * http page is first checked with a HEAD request, and a 404 falls back to the start page. Once the
 * first page has loaded, remote-control keys are turned into numeric codes and passed to the
 * page's grabEvent function; playback completion is reported the same way.
 */
package com.syroto.xiongbichu;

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
	private WebView webView;
	/**
	 * Set by the first finished page load. Until then keys get default handling instead of going
	 * to the page.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	/**
	 * Created when a page starts. It is dismissed and set to null when the page finishes or an API
	 * resource loads, so the next page start builds a new one.
	 */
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
		this.setContentView(R.layout.activity_main);
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		context = this;

		final WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Low-density screens zoom CLOSE, medium ones MEDIUM and high ones FAR; any other density
		// keeps the FAR default.
		int currentDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity mDensity = WebSettings.ZoomDensity.FAR;
		switch (currentDensity) {
		case DisplayMetrics.DENSITY_LOW:
			mDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			mDensity = WebSettings.ZoomDensity.MEDIUM;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			mDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		webSettings.setDefaultZoom(mDensity);
		webView.requestFocus();

		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		// Each object is visible to page scripts under the given name, for example CA.icNo().
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource whose URL contains ismp-api or brolifeproxy after its first character
				// closes the loading dialog as soon as it starts loading, without waiting for
				// onPageFinished.
				if ((url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0)
						&& mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// System.exit does not return, so the code below runs only for other URLs.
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
						loadUnlessNotFound(url);
					} else if (url.startsWith("tel")) {
						// A tel link isn't dialled; the page receives key code 13 instead.
						webView.loadUrl("javascript:grabEvent(13)");
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A dialog that is still open is reused; otherwise a new one is built.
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
		// pause ignores its argument. Here it stops audio when the activity leaves the screen.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the activity always reloads the start page, not the last page visited.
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
				// Only a 404 sends the view to the start page; any other status, including -1 for
				// a failed request, loads the URL as asked. The HEAD request runs on this thread
				// because Android forbids network calls on the UI thread, and loadUrl is posted
				// back to the UI thread.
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
		// Returns the HTTP status of a HEAD request, or -1 if the request throws an IOException.
		int bResult = -1;
		try {
			final HttpHead head = new HttpHead(url);
			final HttpClient client = new DefaultHttpClient();
			final HttpResponse resp = client.execute(head);
			bResult = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
			bResult = -1;
		}
		return bResult;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean resultFlag = true;
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			// Only the first event of each key, its down event, is handled; the up event is swallowed.
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				int keyID = 0;

				// With Android's key codes, the digits 0–9 (7–16) plus 41 become 48–57. DPAD up,
				// down, left and right (19–22) minus 18 become 1–4. DPAD center (23) minus 10 and
				// Enter (66) minus 53 both become 13. Back and Escape become 340, and volume up,
				// down and mute become 595, 596 and 597.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					keyID = 340;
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
					keyID = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					keyID = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					keyID = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					keyID = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					keyID = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					keyID = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					keyID = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					keyID = 596;
					break;
				case KeyEvent.KEYCODE_ENTER:
					keyID = keyCode - 53;
					break;
				// Menu leaves keyID at 0, so it gets default dispatch below.
				case KeyEvent.KEYCODE_MENU:
					if (!"xiaomi".equals("xiaomi")) {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					keyID = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					keyID = 597;
					break;
				default:
					break;
				}
				isFirstEvent = isFirstEvent ? false : true;
				// Keys without a mapping keep normal Android handling; mapped keys are consumed
				// and sent to the page.
				if (keyID == 0) {
					resultFlag = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + keyID + ")");
				}
			}
			else{
				isFirstEvent = isFirstEvent ? false : true;
				resultFlag = false;
			}
		}
		else {
			resultFlag = super.dispatchKeyEvent(event);
		}
		return resultFlag;
	}

	public void DisplayToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps one MediaPlayer for page scripts. Scripts call createPlayerInstance, then dataSource,
	 * then refreshSource. refreshSource prepares asynchronously and onPrepared starts playback, so
	 * play is only needed to resume after pause.
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String msg) {
			System.out.println("========" + msg);
		}

		/**
		 * Reuses an existing player, attaches the listeners again and returns 1. Completion is
		 * posted to the UI thread because WebView calls must be made on it.
		 */
		public int createPlayerInstance(String strType, int iMediaSize) {
			if (localMediaPlayer == null)
				localMediaPlayer = new MediaPlayer();
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

		public void dataSource(String strUrl) {
			source = strUrl;
		}

		public int bindPlayerInstance(int instanceID) {
			return 1;
		}

		public int unBindPlayerInstance() {
			return 1;
		}
		
		public int releasePlayerInstance() {
			if(localMediaPlayer != null)
				localMediaPlayer.release();
			localMediaPlayer = null;
			return 1;
		}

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

		public int pause(int iMediaSize) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying())
				localMediaPlayer.pause();
			return 1;
		}

		/**
		 * Returns 0 when no player exists yet. Otherwise it resets the player, sets the stored
		 * source and starts async preparation, returning 1 even if one of those steps throws.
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

		/**
		 * Reports whole seconds as a string: 65432 ms becomes "65", since the integer division
		 * happens before floor. When nothing is playing it reports "1", not "0".
		 */
		public String currentPoint() {
			int currPoint = 0;
			String currPointStr = "1";
			if ((localMediaPlayer != null) && localMediaPlayer.isPlaying()) {
				currPoint = localMediaPlayer.getCurrentPosition();
				currPointStr = (int) Math.floor(currPoint / 1000) + "";
			}
			return currPointStr;
		}

		public String getMediaDuration() {
			// The duration is in milliseconds, or "0" when there is no player.
			String mDuration = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
			return mDuration;
		}

		/**
		 * Restores the level DataAccess holds, which is the one recorded by its first getInfo call
		 * or by the last setInfo change that set the volume.
		 */
		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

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
	 * Keeps page settings in a map keyed by infoClass followed by infoName.
	 * MediaSetting/OutputVolumn is handled apart, on a scale of twice the music stream level.
	 */
	private final class DataAccess {
		private HashMap<String, String> setMap = new HashMap<String, String>();

		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String infoClass, String infoName, String infoValue) {
			if (infoClass.equals("MediaSetting")) {
				if (infoName.equals("OutputVolumn")) {
					// While muted, volume changes are dropped entirely, including the stored map
					// value.
					if (isMuteState) {
						return;
					}

					AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					currVolumnShow = Integer.parseInt(infoValue);
					// An even value up to 30 sets half of it as the stream level, so 20 sets 10,
					// and a value of 1 sets level 1. Any other value, such as 7 or 32, leaves the
					// volume alone but is still stored.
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
			}
			// For the volume key, getInfo returns currVolumnShow rather than this stored string.
			setMap.put(infoClass + infoName, infoValue);
		}

		public String getInfo(String infoClass, String infoName) {
			String infoValue;
			if ((infoClass.equals("MediaSetting"))
					&& (infoName.equals("OutputVolumn"))) {
				AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioMa
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first call reads the system level; for example, a stream level of 7 is
				// reported as "14". Later calls return the cached value, so volume changes made
				// outside setInfo don't show here.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
				}
				infoValue = currVolumnShow + "";
			} else
				infoValue = setMap.get(infoClass + infoName);
			return infoValue;
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}
	}

	private final class CA {
		public String icNo() {
			// Gives the page the device identifier in getMacAddress's MAC_TYPE_INTEGER form.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	private final class SysSetting {
		/**
		 * Environment variables for page scripts, seeded with an id value and the PROXY_IP_PORT
		 * and PT_IP_PORT entries from GetURL.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();

		public SysSetting() {
			varMap.put("__id_plus__", "1_1_134");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}

		public void setEnv(String varName, String varValue) {
			varMap.put(varName, varValue);
		}

		public String getEnv(String varName) {
			return varMap.get(varName);
		}

		public void deleteEnv(String varName) {
			varMap.remove(varName);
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

		public void standby() {

		}
	}

	public class AlertTest {
		public void show(String text) {
			Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
		}
	}
}
