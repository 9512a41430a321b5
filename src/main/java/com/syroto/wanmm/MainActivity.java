/*
 * Hosts a web app in a WebView and bridges it to the device. onCreate reads the app and exit URLs
 * from SyrotoUtils, sets up the WebView, registers four Java objects under JavaScript names and
 * loads the app URL. The WebViewClient keeps navigation on the app server and shows a progress
 * dialog while pages load. Once a page has finished, remote-control keys are turned into numeric
 * codes and passed to the page's grabEvent function, which also gets a playback-finished event.
 * DataAccess and SyrotoMediaPlayer share volume and mute state through DataAccess fields.
 */
package com.syroto.wanmm;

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

public class MainActivity extends Activity
{
	/**
	 * Shared by onPageStarted, onPageFinished and onLoadResource; it is set to null after each
	 * dismiss so the next onPageStarted builds a fresh dialog.
	 */
	private CustomProgressDialog mProgressDialog;
	private Context context;
	private WebView webView;
	/**
	 * Set by onPageFinished and never cleared; until then dispatchKeyEvent passes every key to
	 * default handling.
	 */
	private boolean isPageLoaded = false;
	
	private String appURL = "";
	/**
	 * Navigating to exactly this URL ends the process in shouldOverrideUrlLoading.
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
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, MainActivity.this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, MainActivity.this);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		context = this;
		WebSettings setting = webView.getSettings();
		setting.setAllowFileAccess(true);
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics(); 
		int screenDensity = metrics.densityDpi;
		// FAR stays in place for any density other than the three listed, such as extra-high.
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		switch (screenDensity)
		{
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
		setting.setDefaultZoom(zoomDensity);
		
		webView.requestFocus();
		
		// 注册JS与Java交互对象
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		// 注册广电CA所需Javascript对象
		webView.addJavascriptInterface(syroto_ca, "CA");
		// 注册广电数据访问所需Javascript对象
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		// 注册广电流媒体控制所需Javascript对象
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		
		WebViewClient wvc = new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				// indexOf must be greater than 0, so a URL that begins with either marker does not
				// dismiss the dialog.
				if (url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0)
				{
					if (null != mProgressDialog)
					{
			            mProgressDialog.dismiss();
			            mProgressDialog = null;
			        }
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// exitApp ends the process, so the checks below run only for other URLs.
				if (url.equals(appBackURL)) {
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}

				int htmNo = url.lastIndexOf(".htm");
				int htmlNo = url.lastIndexOf(".html");
				
				if (htmNo > 0 && (htmNo + 4) < url.length() || htmlNo > 0 &&  (htmlNo + 5) < url.length()) {
					view.loadUrl(url);
				} else if (url.startsWith("http://")) {
					loadUnlessNotFound(url);
				} else {
					if (url.startsWith("tel")) {
						// A tel link is reported to the page as code 13, the same code the Enter
						// and D-pad center keys send.
						webView.loadUrl("javascript:grabEvent(13)");
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bm)
			{
				if (null == mProgressDialog)
				{
		            mProgressDialog = CustomProgressDialog.createDialog(context);
		            mProgressDialog.setMessage("正在加载中...");
		        }
		        mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Also enables key translation in dispatchKeyEvent.
				isPageLoaded = true;

				if (null != mProgressDialog)
				{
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
	protected void onStop()
	{
		// The mode argument is ignored by pause; playback only stops if a player exists and is
		// playing.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to the activity always restarts at the app's start page rather than the page
		// last shown.
		webView.loadUrl(appURL);
	}

	private void exitApp()
	{
		System.exit(0);
    }

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs off the UI thread because it blocks on the network. The WebView
		// call is posted back with runOnUiThread because a WebView must be used on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Only an exact 404 falls back to the start page. The -1 from a failed request
				// still loads the requested URL.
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

	private int getRespStatus(String url)
	{
		// Remains -1 when execute throws an IOException, so callers can tell a failed request from
		// any HTTP status.
		int statusCode = -1;

		try
		{
			HttpHead headRequest = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse headResponse = httpClient.execute(headRequest);
			statusCode = headResponse.getStatusLine().getStatusCode();
		}
		catch (IOException e)
		{
		}
		return statusCode;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{			
		boolean handle = true;
		if (isPageLoaded)
		{
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent)
			{
				int keycodeInt = event.getKeyCode();
				int customCode = 0;
				switch (keycodeInt)
				{
					case KeyEvent.KEYCODE_MENU:
						if (!"xiaomi".equals("xiaomi")) {
							exitApp();
						}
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
						// KEYCODE_0 to KEYCODE_9 are consecutive, 7 to 16, so adding 41 gives 48
						// to 57. These are the character codes of '0' to '9', for example
						// KEYCODE_5 (12) becomes 53.
						customCode = keycodeInt + 41;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						customCode = 1;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						customCode = 2;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						customCode = 3;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						customCode = 4;
						break;
					case KeyEvent.KEYCODE_BACK:
						// Back is sent to the page and consumed, so it does not close the
						// activity.
						customCode = 340;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						customCode = 13;
						break;
					case KeyEvent.KEYCODE_ENTER:
						customCode = 13;
						break;
					case KeyEvent.KEYCODE_ESCAPE:
						customCode = 340;
						break;
					case KeyEvent.KEYCODE_VOLUME_UP:
						customCode = 595;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						customCode = 596;
						break;
					case KeyEvent.KEYCODE_VOLUME_MUTE:
						customCode = 597;
						break;
				}
				
				isFirstEvent = (isFirstEvent == true) ? false : true;
				// Unmapped keys, including Menu, get default handling. Mapped ones go only to the
				// page's grabEvent.
				if (customCode == 0) {
					handle = super.dispatchKeyEvent(event); // 其余事件不捕获
				} else {
					webView.loadUrl("javascript:grabEvent("+customCode+")");
				}
			}
			else
			{
				handle = (isFirstEvent == true) ? false : true;
				isFirstEvent = (isFirstEvent == true) ? false : true;
				handle = false; // 抛掉重复按键
			}
		}
		else
		{
			handle = super.dispatchKeyEvent(event);
		}
		
		return handle;
	}
	
	public void DisplayToast(String str)
	{
		Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	
	public class AlertTest
	{
		@SuppressWarnings("unused")
		public void show(String messageStr)
		{
			Toast.makeText(MainActivity.this, messageStr, Toast.LENGTH_LONG).show();
		}
	}
	
	private final class SysSetting
	{
		/**
		 * Variables the page reads and writes through the SysSetting object. getEnv returns null
		 * for a name never set or already deleted.
		 */
		private HashMap<String, String> varMap;

		public SysSetting()
		{
			varMap = new HashMap<String, String>();
			// Preset before the page loads, together with the proxy and platform addresses below,
			// which come from SyrotoUtils.
			varMap.put("__id_plus__", "1_1_120");
			String syroto_proxyIp = syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this);
			String syroto_ptIp = syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this);
			varMap.put("syroto_proxyIp", syroto_proxyIp);
			varMap.put("syroto_ptIp", syroto_ptIp);
		}

		public void setEnv(String name, String value)
		{
			varMap.put(name, value);
		}

		public String getEnv(String name)
		{
			return varMap.get(name);
		}

		public void deleteEnv(String name)
		{
			varMap.remove(name);
		}

		/**
		 * exit and menu both end the whole process through exitApp.
		 */
		public void exit()
		{
			exitApp();
		}

		public void menu()
		{
			exitApp();
		}

		public void standby()
		{
		}
	}
	
	private final class CA
	{
		public String icNo()
		{
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);// mac地址
		}
	}

	private final class DataAccess
	{
		// 用hashmap模拟属性存储
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * The real stream volume, on the scale AudioManager uses. audioUnmute restores this value.
		 */
		private int currVolumnValue = 0;
		/**
		 * The page's volume scale, twice the stream volume. For example, stream volume 7 is shown
		 * as 14.
		 */
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		
		public boolean isMuteState = false;
		
		public void setInfo(String className, String infoName, String infoValue)
		{
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn"))
			{
				// While muted, a volume write is dropped completely, including the setMap entry,
				// until audioUnmute clears the flag.
				if (isMuteState)
				{
					return ;
				}

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Throws NumberFormatException if the page sends a value that is not a number.
				currVolumnShow = Integer.parseInt(infoValue);
				// Even values up to 30 are halved, so 20 sets stream volume 10; 1 sets volume 1.
				// Other odd values, and values above 30, leave the stream unchanged but are still
				// stored below.
				if (currVolumnShow % 2 == 0 && currVolumnShow <= 30) {
					currVolumnValue = currVolumnShow / 2;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				} else if (currVolumnShow == 1) {
					currVolumnValue = 1;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
			}
			setMap.put(className + infoName, infoValue);
		}

		public String getInfo(String className, String infoName)
		{
			if (className.equals("MediaSetting") && infoName.equals("OutputVolumn"))
			{
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int audioTemp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The stream volume is read only on the first call. Later calls return the value
				// cached here or by setInfo.
				if (isFirstGet)
				{
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = audioTemp * 2;
				}
				return currVolumnShow + "";
			}
			return setMap.get(className + infoName);
		}

		public int getCurrentVol()
		{
			return currVolumnValue;
		}
	}

	private final class SyrotoMediaPlayer implements OnPreparedListener
	{
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer()
		{
			
		}
		
		public void printAgent(String str)
		{
			System.out.println("========" + str);
		}
		
		/**
		 * Reuses an existing player. The completion listener posts grabEvent(5404) to the UI
		 * thread. Playback then needs dataSource and refreshSource; onPrepared starts it.
		 */
		public int createPlayerInstance(String type, int layer)
		{
			if (localMediaPlayer == null)
			{	
				localMediaPlayer = new MediaPlayer();
			}
			
			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer.setOnCompletionListener(new OnCompletionListener(){
				public void onCompletion(MediaPlayer mp)
				{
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
		
		public void dataSource(String mediaSource)
		{
			this.source = mediaSource;
		}
		
		public int bindPlayerInstance(int bd)
		{
			return 1;
		}
		
		public int unBindPlayerInstance()
		{
			return 1;
		}

		public int releasePlayerInstance()
		{
			if (localMediaPlayer != null)
			{
				localMediaPlayer.release();
			}
			// Clearing the field makes later calls take their null branches until
			// createPlayerInstance builds a new player.
			localMediaPlayer = null;
			
			return 1;
		}
		
		public int getMute()
		{
			return syroto_dataAccess.isMuteState ? 1 : 0;
		}
		
		public int play()
		{
			try
			{
				if (localMediaPlayer != null)
				{
					localMediaPlayer.start();
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			
			return 1;
		}
		
		public int pause(int mode)
		{
			if (localMediaPlayer != null && localMediaPlayer.isPlaying())
			{
				localMediaPlayer.pause();
			}
			
			return 1;
		}
		
		public int refreshSource()
		{
			try
			{
				if (localMediaPlayer == null)
				{
					// 0 only when no player exists. Exceptions below are printed, and the call
					// still returns 1.
					return 0;
				}
				
				// reset returns the player to its idle state so that setDataSource can be called
				// again on a player already used.
				localMediaPlayer.reset();
				localMediaPlayer.setDataSource(source);
				// Preparing is asynchronous, so playback begins later in onPrepared, not when this
				// method returns.
				localMediaPlayer.prepareAsync();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return 1;
		}
		
		public String currentPoint()
		{
			if (localMediaPlayer != null)
			{
				if (localMediaPlayer.isPlaying())
				{
					int playedPoint = localMediaPlayer.getCurrentPosition();
					// Converts milliseconds to whole seconds with integer division: 65432 becomes
					// 65.
					return (int) Math.floor(playedPoint / 1000) + "";
				}
				else
				{
					// "1" is returned both when paused and when no player exists.
					return "1";
				}
			}
			else
			{
				return "1";
			}
		}
		
		public String getMediaDuration()
		{
			// In milliseconds, unlike currentPoint, which reports seconds; "0" when no player
			// exists.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}
		
		public void audioUnmute()
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the volume recorded by audioMute's getInfo call or the last setInfo, then
			// clears the flag so setInfo applies volume changes again.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			
			syroto_dataAccess.isMuteState = false;
		}
		
		public void audioMute()
		{
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			
			syroto_dataAccess.isMuteState = true;
		}

		public void onPrepared(MediaPlayer mp)
		{
			// Starts playback as soon as refreshSource's asynchronous prepare finishes.
			mp.start();
		}
	}
}
