/*
 * Hosts a WebView that loads a configured app page and bridges that page to the device. onCreate
 * reads the start and exit URLs from SyrotoUtils and configures the WebView. It registers four
 * Java objects the page's scripts can call: a settings store, a device id, a key-value store with
 * volume handling, and a media player. It also installs a client that filters navigation and
 * drives a loading dialog. Once the first page has finished, hardware key presses become numeric
 * codes delivered to the page's grabEvent function, and player completion is reported the same
 * way. Mute and volume state is shared between DataAccess and SyrotoMediaPlayer through
 * DataAccess's fields.
 */
package com.syroto.nanguawu;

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
	 * Set true by the first onPageFinished and not reset anywhere here; until then
	 * dispatchKeyEvent passes every key to the default handling.
	 */
	private boolean isPageLoaded=false;
	/**
	 * Start page, loaded at creation, reloaded on onRestart and used as the fallback when a
	 * checked page returns 404.
	 */
	private String appURL="";
	/**
	 * Navigating to this URL ends the process.
	 */
	private String appBackURL="";
	boolean isFirstEvent=true;
	int volValue=0;
	private Context context;
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	/**
	 * Shared by the client callbacks: created on page start, then dismissed and nulled on page
	 * finish or on a matching resource load, so null means no dialog is showing.
	 */
	private CustomProgressDialog mProgressDialog;
	private SyrotoUtils syrotoUtils=SyrotoUtils.getInstance();
	private int appId=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appURL=syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL=syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL,this);
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		context = this;

		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);

		settings.setJavaScriptEnabled(true); // js
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;

		// FAR is the starting value, so high density and every density other than low and medium
		// get FAR.
		WebSettings.ZoomDensity webViewZoomDensity = WebSettings.ZoomDensity.FAR;

		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			webViewZoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			webViewZoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			webViewZoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		default:
			break;
		}
		settings.setDefaultZoom(webViewZoomDensity);
		webView.requestFocus();

		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();

		// The objects become globals named SysSetting, CA, DataAccess and MediaPlayer for the
		// page's scripts; they are added before the first loadUrl so the first page already sees
		// them.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {

				// indexOf > 0 requires the marker after the first character, so a match at
				// position 0 does not count; such a resource closes the dialog before
				// onPageFinished.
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
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) { 

				// exitApp ends the process, so the checks below only run for other URLs.
				if(url.equals(appBackURL)){
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					return true;
				}
				// For ".../a.htm?id=3" the match is followed by "?id=3", so it loads directly. A
				// URL ending in ".html" also passes, since its ".htm" match is followed by "l";
				// only URLs ending exactly in ".htm", or with no ".htm", fall through.
				int lastHtmpos = url.lastIndexOf(".htm");
				int lastHtmlpos = url.lastIndexOf(".html");
				if ((lastHtmpos > 0 && lastHtmpos + 4 < url.length())
						|| ((lastHtmlpos > 0)
								&& lastHtmlpos + 5 < url.length())) {
					
					view.loadUrl(url);
				}else if (url.startsWith("http://")) {
					loadUnlessNotFound(url);
				}else if(url.startsWith("tel"))
				{
					// tel links are not dialed; the page gets code 13, the same code ENTER and
					// DPAD_CENTER produce below.
					webView.loadUrl("javascript:grabEvent(13)");
				}
				else { 
					view.loadUrl(url);
				}
 
				// Always true: each allowed URL is loaded explicitly above, so the WebView never
				// navigates on its own.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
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
		
		// Playback pauses and loading halts when the activity is hidden; onRestart then reloads
		// the start page rather than the page that was showing.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	protected void onRestart(){ 
		super.onRestart(); 

		webView.loadUrl(appURL); 

	} 

	private void exitApp() {
		// Ends the whole process at once, so no further lifecycle callbacks run.
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		new Thread() {
			@Override
			public void run() {
				// The HEAD request blocks, so it runs off the UI thread; only an exact 404 swaps
				// in appURL, and a failed request (-1) still loads url.
				final String page = getRespStatus(url) == 404 ? appURL : url;
				// WebView must be used from the UI thread, so the load is posted back.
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
	 * Sends a HEAD request through a new DefaultHttpClient and returns the status code, or -1 when
	 * execute throws IOException.
	 */
	private int getRespStatus(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response;
		int code = -1;
		try {
			HttpHead head = new HttpHead(url);
			response = httpClient.execute(head);
			code = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return code;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean ret = false;
		// 0 marks an unmapped key, which falls back to the default dispatch.
		int buttonId=0;
		if(isPageLoaded){
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if(isFirstEvent){			
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				// Volume keys go to the page instead of changing system volume here; the page can
				// then set volume through DataAccess.setInfo.
				case KeyEvent.KEYCODE_VOLUME_UP:
					buttonId=595;
                    break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					buttonId=596;
                    break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					buttonId=597;
                    break;
				// D-pad key codes 19 to 22 minus 18 give 1 (up), 2 (down), 3 (left) and 4 (right).
				case KeyEvent.KEYCODE_DPAD_UP:
					buttonId=keyCode-18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					buttonId=keyCode-18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					buttonId=keyCode-18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					buttonId=keyCode-18;		
					break;
				// BACK and ESCAPE share 340, so back is handed to the page rather than closing the
				// activity.
				case KeyEvent.KEYCODE_BACK:
					buttonId=340;
		            break;
				case KeyEvent.KEYCODE_ESCAPE:
					buttonId=340;
		            break;
				// DPAD_CENTER is 23 and sends 13, the same as ENTER (66 - 53).
				case KeyEvent.KEYCODE_DPAD_CENTER:
					buttonId=keyCode-10;
					break;
				// KEYCODE_0 is 7, so the digits 0 through 9 send 48 through 57.
				case KeyEvent.KEYCODE_0:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_1:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_2:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_3:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_4:
					buttonId=keyCode+41;
					break;	
				case KeyEvent.KEYCODE_5:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_6:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_7:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_8:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_9:
					buttonId=keyCode+41;
					break;
				case KeyEvent.KEYCODE_ENTER: 
					buttonId=keyCode-53;
					break;
				case KeyEvent.KEYCODE_MENU:
					if(!"xiaomi".equals("xiaomi"))
					{
					 exitApp();
					}
					break; 
				} 
				isFirstEvent=!isFirstEvent?true:false;
				if(buttonId==0)
				{
					ret=super.dispatchKeyEvent(event);
				}else{					
				    // Mapped keys call the page's grabEvent and are consumed; for example, key 5
				    // (key code 12) runs javascript:grabEvent(53).
				    webView.loadUrl("javascript:grabEvent("+buttonId+")");
				    ret=true;
				}
			}else{
				if(isFirstEvent)
					isFirstEvent=false;
				else 
					isFirstEvent=true;
			}
			
		}else{
			ret=super.dispatchKeyEvent(event);
		}
		       
		return  ret;
			}

	public class AlertTest {

		public void show(String name) {
			Toast.makeText(MainActivity.this, name, Toast.LENGTH_LONG).show();
		}
	}

	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	// CA
	private final class CA {
		/**
		 * Returns the MAC address from SyrotoUtils in its MAC_TYPE_INTEGER form.
		 */
		public String icNo() {
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}

	/**
	 * String store that the page reads and writes through setEnv, getEnv and deleteEnv, seeded
	 * with a fixed "__id_plus__" entry and the proxy and platform addresses. getEnv returns null
	 * for a key that was never set or was deleted, and the values last only as long as this
	 * activity.
	 */
	private final class SysSetting {
		private HashMap<String, String> varMap;

		public SysSetting() {
			varMap = new HashMap<String, String>();
			varMap.put("__id_plus__", "1_1_117");
			varMap.put("syroto_proxyIp",syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this) );
			varMap.put("syroto_ptIp",syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));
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

		public void standby() {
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
	}

	/**
	 * Stores values under className+infoName, except the MediaSetting/OutputVolumn pair, which
	 * maps a page-side volume scale onto the music stream.
	 */
	private final class DataAccess {
		
		private HashMap<String, String> setMap;
		/**
		 * currVolumnValue is the stream level; currVolumnShow is the page-facing value, normally
		 * twice that level.
		 */
		private int currVolumnValue=0;
		private int currVolumnShow=0;
		private boolean isFirstGet=true;

		/**
		 * Written by audioMute and audioUnmute, and read by getMute and setInfo.
		 */
		public boolean isMuteState=false;
		public DataAccess() {
			
			setMap = new HashMap<String, String>();
		}

	
		public void setInfo(String className, String infoName, String infoValue) {
			if (className.equals("MediaSetting")
					&& infoName.equals("OutputVolumn")) {
				// While muted, volume writes return before touching either the stream or setMap.
				if(isMuteState)
					return ;
				AudioManager audioMa = (AudioManager)getSystemService(AUDIO_SERVICE);
				
				// Throws NumberFormatException for non-numeric text.
				currVolumnShow=Integer.parseInt(infoValue);
				// Even values up to 30 are halved, so 20 sets stream level 10, and 1 maps to level
				// 1; any other odd value updates currVolumnShow but leaves the stream unchanged.
				if(currVolumnShow%2==0&&currVolumnShow<=30)
				{
					currVolumnValue=currVolumnShow/2;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}else if(currVolumnShow==1)
				{
					currVolumnValue=1;				
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
					
				}
			}
			// The raw text is stored for volume too, though getInfo answers volume from the fields
			// instead.
			setMap.put(className + infoName, infoValue);
					
		}

	
		public String getInfo(String className, String infoName) {
			String getInfoString="";
			if (className.equals("MediaSetting")&& infoName.equals("OutputVolumn")) 
			{
				AudioManager audioMa = (AudioManager)getSystemService(AUDIO_SERVICE);				
				int audioTemp=audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);				
				// Only the first volume read takes the system level, so level 7 gives "14"; later
				// reads return the cached value and miss volume changes made outside setInfo.
				if(isFirstGet)
				{
					isFirstGet=false;
					currVolumnValue=audioTemp;						
				    currVolumnShow=audioTemp*2;
				}
				getInfoString=currVolumnShow+"";
				
			}else{
				// null when the pair was never set.
				getInfoString = setMap.get(className + infoName);
					
			}
		
			return getInfoString;
			
		}	
		public int getCurrentVol()
		{
			return currVolumnValue;
		}
	}

	private final class SyrotoMediaPlayer implements
	MediaPlayer.OnPreparedListener {
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public void printAgent(String param) {
			System.out.println("========" + param);
		}

		/**
		 * Arguments are ignored and the single player is reused. The page is expected to call
		 * createPlayerInstance, then dataSource, then refreshSource; registering this as the
		 * prepared listener makes prepareAsync lead to playback.
		 */
		public int createPlayerInstance(String encoderName, int whichPlayer) {

			if (localMediaPlayer == null) {
				localMediaPlayer = new MediaPlayer();
			}

			
			localMediaPlayer.setOnPreparedListener(this);
		
			localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion reaches the page as grabEvent(5404), posted to the UI thread
					// where WebView calls belong.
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

	
		public void dataSource(String URLSource) {
			// Only stored; it takes effect at the next refreshSource.
			source = URLSource;
		}

		
		public int bindPlayerInstance(int whichPlayer) {
			return 1;
		}

		
		public int unBindPlayerInstance() {
			return 1;
		}

	
		public int releasePlayerInstance() {
			if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			// Nulling the reference makes the next createPlayerInstance build a new player.
			localMediaPlayer = null;
			return 1;
		}

	
		public int getMute() {
			if (syroto_dataAccess.isMuteState) {
				return 1;
			} else {
				return 0;
			}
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
			// Returns 1 whether or not a player exists; caught errors are only printed.
			return 1;
		}

		
		public int pause(int whichPlayer) {
			if(localMediaPlayer !=  null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		
		public int refreshSource() {
			try {
				if (localMediaPlayer == null)
					return 0;
				// reset returns the player to idle so setDataSource is allowed again; the method
				// returns 0 only without a player, and 1 even if a step failed.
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
			// Position in whole seconds, so 65432 ms gives "65"; "1" is returned whenever nothing
			// is playing, including while paused.
			String currentTime="1";
			if(localMediaPlayer != null && localMediaPlayer.isPlaying()){
				int playedPoint=localMediaPlayer.getCurrentPosition();
				playedPoint/=1000;	
				currentTime=""+playedPoint;	
			}
			
			return currentTime;
		}

	
		public String getMediaDuration() {
			String sourceTime="";
			
			// Milliseconds, unlike currentPoint's seconds, or "0" without a player.
			sourceTime+=(localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
			
			return sourceTime;
		}
		
		public void audioUnmute()
		{
			AudioManager audioMa = (AudioManager)getSystemService(AUDIO_SERVICE);
			// Restores the level DataAccess remembered, which audioMute refreshes before
			// silencing.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
		
			syroto_dataAccess.isMuteState=false;
		}
		
		public void audioMute()
		{
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager)getSystemService(AUDIO_SERVICE);
			// Silences the music stream; the flag set next makes setInfo ignore volume changes
			// until audioUnmute.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);	
			
			syroto_dataAccess.isMuteState=true;
		} 	

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Runs after refreshSource's prepareAsync, so playback starts without a separate play
			// call.
			mp.start();
		}
	}
	
}
