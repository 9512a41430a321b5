/*
 * Hosts a WebView that loads a configured start URL and exposes four Java objects to page script
 * (SysSetting, CA, DataAccess, MediaPlayer), so the page can keep settings, read a device
 * identifier, read and set volume, and drive an Android MediaPlayer. A WebViewClient filters
 * navigation and shows a progress dialog from page start until the page finishes or a marker
 * resource loads. After the first page has finished, mapped key presses are turned into numeric
 * codes and passed to the page's grabEvent function. Media completion and tel links use the same
 * grabEvent channel.
 */
package com.syroto.cjlts;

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

public class MainActivity extends Activity
{
	private WebView webView;
	private Context context;
	/**
	 * Non-null only while a loading dialog exists; each dismiss path nulls it, so onPageStarted
	 * builds a fresh one.
	 */
	private CustomProgressDialog mProgressDialog;
	/**
	 * Set by onPageFinished and not cleared in the shown code; until then dispatchKeyEvent leaves
	 * every key to default handling.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	/**
	 * Navigating to exactly this URL ends the process in shouldOverrideUrlLoading.
	 */
	private String appBackURL = "";
	/**
	 * Rewritten on every key event after the first page load; between events it rests at false.
	 */
	boolean isFirstEvent = true;

	int volValue = 0;
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private int appId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// 启动URL
		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		// 关键字exit
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);

		webView = (WebView) findViewById(R.id.webView);
		// 100%进行显示
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		context = this;

		WebSettings webSettings = webView.getSettings();

		webSettings.setAllowFileAccess(true); // 允许访问文件
		webSettings.setJavaScriptEnabled(true); // 设置可执行Javascript脚本
		// LOAD_NO_CACHE makes the WebView skip cached copies and fetch from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置HTML缓存模式
		
		webSettings.setUseWideViewPort(true); // 设置此属性，可任意比例缩放

		//自适应屏幕
		webSettings.setLoadWithOverviewMode(true);
		
		int density = getResources().getDisplayMetrics().densityDpi;
	    WebSettings.ZoomDensity defaultDensity = WebSettings.ZoomDensity.FAR;
	    // Only high, medium and low densities are mapped; any other density, such as xhdpi, keeps
	    // the FAR default.
	    switch (density) {
	    case DisplayMetrics.DENSITY_HIGH:
	        defaultDensity = WebSettings.ZoomDensity.FAR;
	        break;
	    case DisplayMetrics.DENSITY_MEDIUM:
	        defaultDensity = WebSettings.ZoomDensity.MEDIUM;
	        break;
	    case DisplayMetrics.DENSITY_LOW:
	        defaultDensity = WebSettings.ZoomDensity.CLOSE;
	        break;
	    }
	    
	    webSettings.setDefaultZoom(defaultDensity);
	  
		webView.requestFocus();


		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();

		// Each object's public methods become callable from page script under the given global
		// name.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url)
			{
				// indexOf > 0 requires the marker after the first character, which any absolute
				// URL meets; the first such resource ends the dialog before onPageFinished.
				if ((url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0) // 判断页面是否加载完成
						&& mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.equals(appBackURL))
				{
					// 退出应用
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this))
				{
					// Returning true cancels the navigation, so off-server links are dropped; tel
					// links pass on to the branches below.
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				if ((htmIndex > 0 && htmIndex + 4 < url.length())
						|| (htmlIndex > 0 && htmlIndex + 5 < url.length()))
				{
					view.loadUrl(url);
				}
				else
				{ 
					// Plain http URLs are probed with a HEAD request first; other non-tel schemes,
					// such as https, load directly.
					if (url.startsWith("http://"))
					{
						loadUnlessNotFound(url);
					}
					else
					{
						if(url.startsWith("tel"))
						{
							// A tel link is not dialled; the page receives code 13, the same code
							// OK and Enter produce in dispatchKeyEvent.
							webView.loadUrl("javascript:grabEvent(13)");
						}
						else 
						{
							view.loadUrl(url);
						}
					}
				}
				// True on every path, so the WebView never navigates on its own; every load goes
				// through loadUrl here or in loadUnlessNotFound.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (mProgressDialog == null)
				{
					mProgressDialog = CustomProgressDialog
							.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				// Shown on each page start, reusing the dialog if an earlier one was never
				// dismissed.
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				isPageLoaded = true;
				if (mProgressDialog != null)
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
		// 程序结束pause
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning from the stopped state reloads the start page instead of the page last shown.
		webView.loadUrl(appURL);
	}

	// 退出应用
	private void exitApp()
	{
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// getRespStatus does blocking network I/O, so it runs on a new thread, and the load is
		// posted back because the WebView is driven from the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Only 404 swaps in the start URL; -1 from a failed request or any other status
				// still loads the requested page.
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

	/***
	 * get the http response status
	 * @param url
	 * */
	private int getRespStatus(String url) {
		// Stays -1 when execute throws IOException, for example on an unreachable host; a new
		// DefaultHttpClient is built per call.
		int responseCode = -1;

		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpHead);
			responseCode = httpResp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}

		return responseCode;
	}
	
	public class AlertTest
	{
		public void show(String str)
		{
			  Toast.makeText(MainActivity.this, str,
		                Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean retVal = true;

		if(isPageLoaded)
		{
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if(isFirstEvent)
			{
				int keyCode = event.getKeyCode();
				int value = 0;
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_9:
					// KEYCODE_0 to KEYCODE_9 are 7 to 16, so adding 41 gives 48 to 57, the
					// character codes of '0' to '9'.
					value = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_ENTER: //Enter
					// KEYCODE_ENTER is 66, giving 13.
					value = keyCode - 53;
					break;
				// Directional codes 19 to 22 minus 18 give Up 1, Down 2, Left 3, Right 4.
				case KeyEvent.KEYCODE_DPAD_DOWN: // Down
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP: // Up
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: // Right
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT: //Left
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_MENU: //Menu
					// myDeviceModel equals the string it is compared with, so exitApp is not
					// reached and value stays 0, passing Menu to default handling.
					String myDeviceModel = "xiaomi";
			        if(!"xiaomi".equals(myDeviceModel))
			        {
				    	exitApp();
			        }
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER: // ok
					// KEYCODE_DPAD_CENTER is 23, so OK also becomes 13, the same as Enter.
					value = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					// Volume, Back, Escape and mute send fixed codes to the page and skip default
					// dispatch, so the system does not act on them.
					value = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					value = 596;
					break;
				case KeyEvent.KEYCODE_BACK:
					value = 340;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					value = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					value = 597;
					break;
					
				}

				
				
				// isFirstEvent is true here, so this sets it back to false.
				isFirstEvent = isFirstEvent?false:true;
	
				// Unmapped keys (value 0) go to normal dispatch; mapped keys are consumed and sent
				// to page script.
				if(value == 0)
				{
					retVal = super.dispatchKeyEvent(event);
				}
				else
				{
					webView.loadUrl("javascript:grabEvent(" + value + ")");					
				}
				
	
			}
			else
			{
				// For key-up and other non-down actions, isFirstEvent was just set false, so the
				// flag stays false and false is returned without default dispatch.
				if(isFirstEvent)
					retVal = false;
				else
					retVal = true;
				isFirstEvent = retVal;
				retVal = false;
			}
		}
		else
		{
			retVal = super.dispatchKeyEvent(event);
		}
		
		return retVal;
	}
	
	public void DisplayToast(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Call MediaPlayer
	 * */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener
	{
		/**
		 * Created lazily by createPlayerInstance and nulled by releasePlayerInstance; the methods
		 * that use it check for null first.
		 */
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
		 * Call order from the page is createPlayerInstance, dataSource, then refreshSource, whose
		 * asynchronous preparation ends in onPrepared starting playback. Both arguments are
		 * ignored and an existing player is reused.
		 */
		public int createPlayerInstance(String type, int curSurfaceLayer)
		{
			if (localMediaPlayer == null)
				localMediaPlayer = new MediaPlayer();

			localMediaPlayer.setOnPreparedListener(this);
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Code 5404 tells the page playback completed; it is posted to
									// the UI thread where WebView calls belong.
									webView.loadUrl("javascript:grabEvent(5404)");
								}
							});
						}
					});

			return 1;
		}

		public void dataSource(String sourcePath)
		{
			source = sourcePath;
		}

		public int bindPlayerInstance(int surfaceLayer)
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
				localMediaPlayer.release();

			localMediaPlayer = null;
			return 1;

		}

		public int getMute()
		{
			if (syroto_dataAccess.isMuteState)
				return 1;
			else
				return 0;
		}

		public int play()
		{
			try
			{
				if (localMediaPlayer != null)
				{
					localMediaPlayer.start();
				}
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			return 1;
		}

		public int pause(int mode)
		{
			if (localMediaPlayer != null && localMediaPlayer.isPlaying())
				localMediaPlayer.pause();
			return 1;
		}

		/**
		 * reset, setDataSource, prepareAsync is the order MediaPlayer needs to load a new source;
		 * returns 0 only without a player, and 1 even when a caught exception occurred.
		 */
		public int refreshSource()
		{
			try
			{
				if (localMediaPlayer == null)
					return 0;
				localMediaPlayer.reset();
				localMediaPlayer.setDataSource(source);
				localMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return 1;
		}

		public String currentPoint()
		{
			String curPointSeconds = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying())
			{
				int curPoint = localMediaPlayer.getCurrentPosition();
				// Integer division already truncates, so 12345 ms yields "12"; "1" is returned
				// while paused or without a player.
				curPointSeconds = (int) Math.floor(curPoint / 1000) + "";

			}
			return curPointSeconds;
		}

		public String getMediaDuration()
		{

			// Milliseconds as MediaPlayer reports them, or "0" without a player.
			String durationValue = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
			return durationValue;
		}

		public void audioUnmute()
		{
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Restores the stream index cached by DataAccess, not the page's doubled value.
			am.setStreamVolume(AudioManager.STREAM_MUSIC,
					syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute()
		{
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// Starts as soon as the asynchronous preparation from refreshSource completes.
			mp.start();
		}

	}

	/**
	 * Call SysSetting
	 * */
	private final class SysSetting
	{
		/**
		 * Page-visible store for the life of the activity; getEnv returns null for unknown keys.
		 */
		private HashMap<String, String> varMap;

		public SysSetting()
		{
			varMap = new HashMap<String, String>();
			varMap.put("__id_plus__", "1_1_105");
			
			// Proxy and platform addresses come from SyrotoUtils configuration at construction and
			// can be overwritten by setEnv.
			String currProxyIp = syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this);
			varMap.put("syroto_proxyIp", currProxyIp);
			String currPtIp = syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this);
			varMap.put("syroto_ptIp", currPtIp);
		}

		public void setEnv(String strKey,
				String strVal)
		{
			varMap.put(strKey, strVal);
		}

		public String getEnv(String strKey)
		{
			return varMap.get(strKey);
		}

		public void deleteEnv(String strKey)
		{
			varMap.remove(strKey);
		}

		public void exit()
		{
			exitApp();
		}

		/**
		 * Both exit and menu end the process; standby does nothing.
		 */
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
		public CA()
		{

		}

		public String icNo()
		{
			// The identifier given to the page is the MAC address formatted by SyrotoUtils with
			// MAC_TYPE_INTEGER.
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * Call Information
	 * */
	private final class DataAccess
	{
		private HashMap<String, String> setMap;
		/**
		 * currVolumnValue is the Android stream index; currVolumnShow is the page-facing value,
		 * twice the index when read from the stream.
		 */
		private int currVolumnValue = 0;
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		/**
		 * Set by the media player's mute methods; while true, volume writes from the page are
		 * ignored.
		 */
		public boolean isMuteState = false;

		public DataAccess()
		{
			setMap = new HashMap<String, String>();
		}

		public void setInfo(String strClass,
				String strInfo,
				String strValue)
		{
			if (strClass.equals("MediaSetting")
					&& strInfo.equals("OutputVolumn"))
			{
				if (isMuteState)
					return;
				AudioManager mAudioManager;
				mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

				currVolumnShow = Integer.parseInt(strValue);
				// Even values up to 30 are halved, so page value 20 sets stream index 10; 1 maps
				// to 1; other odd or larger values only update currVolumnShow. parseInt throws on
				// non-numeric text.
				if ((currVolumnShow % 2 == 0) && (currVolumnShow <= 30))
				{
					currVolumnValue = currVolumnShow / 2;

					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
				else if (currVolumnShow == 1)
				{
					currVolumnValue = 1;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currVolumnValue, 0);
				}
			}
			// Other class/info pairs are only stored, under the two strings joined.
			setMap.put(strClass + strInfo, strValue);
		}

		public String getInfo(String strClass,
				String strInfo)
		{
			String retValue = null;
			if (strClass.equals("MediaSetting")
					&& strInfo.equals("OutputVolumn"))
			{
				AudioManager mAudioManager;
				int audioTemp;
				mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audioTemp = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// The stream is read only on the first volume query; stream index 7 first gives
				// "14", and after a setInfo of 15 later queries give "15".
				if (isFirstGet)
				{
					isFirstGet = false;
					currVolumnValue = audioTemp;
					currVolumnShow = currVolumnValue * 2;
				}
				retValue = currVolumnShow + "";
			}
			else
			{
				// Null for pairs never set.
				retValue = setMap.get(strClass + strInfo);
			}

			return retValue;
		}

		public int getCurrentVol()
		{
			return currVolumnValue;
		}
	}

}
