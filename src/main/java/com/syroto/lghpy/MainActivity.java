/*
 * Hosts a WebView that loads a start page from SyrotoUtils and links that page to the device. Four
 * inner objects are exposed to page script: SysSetting keeps a string map and can end the process,
 * CA returns a device MAC string, DataAccess maps a page-side volume value onto the music stream,
 * and SyrotoMediaPlayer drives one shared MediaPlayer. The WebViewClient keeps navigation on the
 * app server and shows a progress dialog during loads. Once a page has finished, dispatchKeyEvent
 * turns remote keys into javascript:grabEvent(n) calls, and native events reach the page through
 * the same kind of call.
 */
package com.syroto.lghpy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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

	private Context context;
	/**
	 * Non-null only while a load dialog exists; both dismissal paths null it, so onPageStarted
	 * builds a fresh one.
	 */
	private CustomProgressDialog mProgressDialog;
	/**
	 * Set once the first page finishes and never cleared, so key forwarding stays on through later
	 * loads.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	private String appBackURL = "";
	private WebView webView;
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
		// Both URLs are read once here; appBackURL is compared by exact string equality in
		// shouldOverrideUrlLoading.
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, MainActivity.this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, MainActivity.this);
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		context = MainActivity.this;
		final WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		// FAR is the fallback for any density not listed below, such as extra-high.
		ZoomDensity density = ZoomDensity.FAR;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			density = ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			density = ZoomDensity.CLOSE;
			break;
		}
		webSettings.setDefaultZoom(density);
		webView.requestFocus();
		 syroto_ca=new CA();
		 syroto_sysSetting=new SysSetting();
		 syroto_dataAccess=new DataAccess();
		syroto_mediaPlayer=new SyrotoMediaPlayer();
		// The same instances are shared: SyrotoMediaPlayer reads DataAccess's mute flag and stored
		// volume, so all four are built before the first page load below.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		WebViewClient wvc = new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				// indexOf > 0 means the marker must appear after the first character; a matching
				// resource request closes the dialog before the page finishes.
				if (url.indexOf("ismp-api") > 0||url.indexOf("brolifeproxy")>0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// exitApp ends the process, so nothing after it runs for the back URL.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if (htmIndex > 0 && htmIndex + 4 < url.length()
						|| htmlIndex > 0 && htmlIndex + 5 < url.length()) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					// Only plain http URLs get the HEAD probe; https and other schemes on the app
					// server load directly.
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")) {
					// tel links are not dialed; the page receives grabEvent(13) instead.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}
				// Returning true in every branch means WebView never loads a URL by itself; each
				// load goes through the calls above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog
							.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				// Shown on every page start, reusing a dialog that has not been dismissed yet.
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
		// Pairs with onRestart, which reloads appURL, so returning to the activity restarts at the
		// start page rather than resuming.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		webView.loadUrl(appURL);
	}

	public class AlertTest {
		public void show(String name) {
			Toast.makeText(MainActivity.this, name, Toast.LENGTH_LONG).show();
		}
	}
	
	


	
	/**
	 * Returns whatever getMacAddress yields in its integer format, exposed to script as CA.icNo().
	 */
	private final class CA {
		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	private final class SysSetting {
		/**
		 * Seeded with three entries; script can overwrite or remove any of them, and getEnv
		 * returns null for an absent key.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();
		public SysSetting() {
			varMap.put("__id_plus__", "1_1_112");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
		}
		//系统变量操作
		public void setEnv(String key, String value) {
			varMap.put(key, value);
		}

		public String getEnv(String key) {
			return varMap.get(key);
		}

		public void deleteEnv(String key) {
			varMap.remove(key);
		}

		/**
		 * exit and menu both end the process through exitApp.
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
	 * Ends the whole process; callers do not continue past this call.
	 */
	private void exitApp() {
		System.exit(0);
	}

	private final class SyrotoMediaPlayer implements
			MediaPlayer.OnPreparedListener {
		/**
		 * One player is reused across calls; null after releasePlayerInstance until
		 * createPlayerInstance runs again.
		 */
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {

		}

		public void printAgent(String str) {
			System.out.println("========" + str);
		}

		/**
		 * Expected order from script: createPlayerInstance, dataSource, then refreshSource, whose
		 * prepareAsync leads to onPrepared starting playback. Arguments are ignored and the result
		 * is always 1; listeners are set again on each call, replacing earlier ones.
		 */
		public int createPlayerInstance(String type, int whichLayer) {
			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// runOnUiThread keeps the WebView call on the UI thread, whatever
							// thread delivers the completion.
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
			// Stored only; takes effect on the next refreshSource.
			source = url;
		}

		public int bindPlayerInstance(int whichLayer) {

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
			// The mute flag lives in DataAccess so setInfo can also see it.
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}

		public int play() {
			try {
				// With no player this does nothing and still reports 1; state errors are printed
				// and swallowed.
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
			// mode is ignored; pausing an idle or absent player is skipped.
			if(localMediaPlayer!=null && localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
			}
			return 1;
		}

		/**
		 * Returns 0 only when no player exists; reset, data source or prepare failures are printed
		 * and still return 1.
		 */
		public int refreshSource() {
			try {
				if (localMediaPlayer == null) {
					return 0;
				}
				// reset lets the same player take a new source from any state before
				// setDataSource.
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
			String pos_in_second = "1";
			// Reports '1' whenever nothing is playing. Position is in milliseconds and divided as
			// an int before floor, e.g. 12345 ms gives '12'.
			if (localMediaPlayer != null && localMediaPlayer.isPlaying() == true) {
				int playedPoint = localMediaPlayer.getCurrentPosition();
				pos_in_second = (int) Math.floor(playedPoint / (1000)) + "";
			}
			return pos_in_second;
		}

		public String getMediaDuration() {
			// Duration is the player's own millisecond value, unlike currentPoint's seconds; '0'
			// without a player.
			int duration = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
			return duration+"";
		}

		public void audioUnmute() {
			AudioManager audioManager = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores the stream level DataAccess last recorded, set by getInfo's first read or
			// by setInfo.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioManager = (AudioManager) MainActivity.this
					.getSystemService(Context.AUDIO_SERVICE);
			// Sets the music stream to 0 and raises the flag that makes setInfo ignore volume
			// requests.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Starts as soon as async preparation finishes, so script need not call play after
			// refreshSource.
			mp.start();
		}

	}

	private final class DataAccess {
		/**
		 * Keys are className and setName joined with no separator, e.g. 'MediaSetting' +
		 * 'OutputVolumn'.
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * currVolumnValue is the stream level; currVolumnShow is the page-side value, normally
		 * twice it.
		 */
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;

		public void setInfo(String className, String setName, String setValue) {
			if (className.equals("MediaSetting")
					&& setName.equals("OutputVolumn")) {
				// While muted the request is dropped entirely, including the setMap write below.
				if (isMuteState == true) {
					return;
				}
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// parseInt throws NumberFormatException for non-numeric input. Even values up to
				// 30 are halved, e.g. '20' sets stream volume 10; '1' maps to 1; other odd values
				// and values over 30 change no volume but are still stored.
				currVolumnShow = Integer.parseInt(setValue);
				if ((currVolumnShow % 2) == 0 && currVolumnShow <= 30) {
					currVolumnValue = (int) (currVolumnShow / 2);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				} else if (currVolumnShow == 1) {
					currVolumnValue = 1;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
			}
			setMap.put(className + setName, setValue);
		}

		public String getInfo(String className, String setName) {
			String volumnStr;
			if (className.equals("MediaSetting")
					&& setName.equals("OutputVolumn")) {
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only the first read samples the device, e.g. stream level 7 becomes '14'. Later
				// reads return the cached value, so volume changed outside setInfo is not seen.
				if (isFirstGet) {
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = currVolumnValue * 2;
				}
				volumnStr = currVolumnShow + "";
			} else {
				// Returns null for a pair never set.
				volumnStr = setMap.get(className + setName);
			}
			return volumnStr;
		}

		public int getCurrentVol() {
			return currVolumnValue;
		}

	}

	
	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs off the UI thread and the result is posted back, since WebView
		// loads happen on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// A failed request gives -1, which still loads the URL.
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
		// -1 stands for no response; IOException returns it, while other runtime failures
		// propagate out of run.
		int status = -1;
		try {
			HttpHead head = new HttpHead(url);
			// A new client per call; HEAD fetches the status without the body.
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(head);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
			return status;
		}
		return status;
	}
	

	// Only every other event (the first of each down/up pair) is forwarded to the page.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Before the first page finishes, all keys take normal Android handling.
		if (isPageLoaded) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				int keyCode = event.getKeyCode();
				// events is fixed, so the menu case below does nothing and leaves syroto_key at 0.
				String events = "xiaomi";
				int syroto_key = 0;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					syroto_key = 340;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					syroto_key = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					syroto_key = 597;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					syroto_key = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					syroto_key = 596;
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
					// Digits map linearly: KEYCODE_0 (7) becomes 48 and KEYCODE_9 (16) becomes 57.
					syroto_key = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_MENU:
					if (events.equals("xiaomi")) {

					} else {
						exitApp();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// D-pad codes 19 to 22 become 1 to 4; center (23) and enter (66) both become
					// 13.
					syroto_key = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					syroto_key = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					syroto_key = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					syroto_key = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					syroto_key = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					syroto_key = keyCode - 53;
					break;
				}
				// Both branches negate, so after a down event the flag is false; the assignment at
				// the top recomputes it on the next event anyway.
				isFirstEvent = true ? !isFirstEvent : isFirstEvent;
				if (syroto_key == 0) {
					// Unmapped keys, including menu, fall through to normal dispatch.
					return super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + syroto_key + ")");
					return true;
				}
			} else {
				// Non-down events reach here; the false return below skips super, so they are not
				// passed on to the views while a page is loaded.
				isFirstEvent = !isFirstEvent;
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return false;
	}

	public void DisplayToast(String str) {
		// Shows str as a short toast on this activity.
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

}
