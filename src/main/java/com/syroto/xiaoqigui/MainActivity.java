/*
 * Hosts a full-screen WebView page application and bridges it to the device. onCreate loads the
 * configured app URL, registers four Java objects under JavaScript names, and installs a client
 * that filters navigation and drives a loading dialog. Hardware keys are turned into numeric codes
 * and pushed into the page through its grabEvent function, which media completion also uses. The
 * media bridge and the volume bridge share state, since mute and unmute read and write the volume
 * object's fields. Key handling stays with the system until the first page has finished loading.
 */
package com.syroto.xiaoqigui;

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
	private WebView webView;
	/**
	 * Set once the first page finishes and never cleared here; until then dispatchKeyEvent passes
	 * every key straight to the system.
	 */
	private boolean isPageLoaded = false;
	/**
	 * Created lazily for each page load and set back to null when dismissed, so the next
	 * onPageStarted builds a fresh one.
	 */
	private CustomProgressDialog mProgressDialog;
	private Context context;
	
	/**
	 * Both are read from SyrotoUtils in onCreate; appURL is the start page and the 404 fallback,
	 * and navigating to appBackURL ends the process.
	 */
	private String appURL = "";
	private String appBackURL = "";
	
	// 快捷键是否已经被触发（防抖动）
	boolean isFirstEvent = true;
	int volValue = 0;
	// MediaPlayer
	private SyrotoMediaPlayer syroto_mediaPlayer = null;
	private DataAccess syroto_dataAccess = null;
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	// 获取应用的URL
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	// 获取应用的ID
	private int appId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appURL = syrotoUtils.GetURL(syrotoUtils.APP, this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL, this);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		context = this;
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setAllowFileAccess(true);//设置webview是否可以访问file:// URL开头的文件
		// /设置JS可用。
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);

		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		// Densities other than the three listed, such as extra-high, keep this FAR default.
		WebSettings.ZoomDensity mDensity = WebSettings.ZoomDensity.FAR;
		switch (screenDensity) {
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
		mWebSettings.setDefaultZoom(mDensity);
		webView.requestFocus();

		/* 对象初始化 */
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		
		// These names become the global objects the page's JavaScript calls, so the page must use
		// exactly these names.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
		webView.addJavascriptInterface(syroto_ca, "CA");
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");

		WebViewClient wvc = new WebViewClient() {

			/**
			 * 当用户点击网页的超链接时，WebView并不会加载由浏览器提供的默认处理器来处理这链接的URI 。相反，链接的URI被WebViewClient所获取，
			 * 而应用程序可以重写shouldOverrideUrlLoading()方法以获得对这个URI的控制。
			 * 如果shouldOverrideUrlLoading()方法返回false，则URI将由WebView处理，这也是默认的处理。
			 * 如果返回true，则此URI由应用程序处理，WebView将不能处理此URI
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// System.exit does not return, so the checks below only run for other URLs.
				if (url.equals(appBackURL)) {// 跳转到返回地址即退出应用
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true without loading drops links to other hosts; tel links are let
					// through so the branch below can handle them.
					return true;
				}
				int indexOfHtm = url.lastIndexOf(".htm");
				int indexOfHtml = url.lastIndexOf(".html");
				String subStrUrl = "";
				if (indexOfHtm > 0 && (indexOfHtm + 4) < url.length()) {
					subStrUrl = url;
					view.loadUrl(subStrUrl);
				} else if (indexOfHtml > 0 && (indexOfHtml + 5) < url.length()) {
					subStrUrl = url;
					view.loadUrl(subStrUrl);
				} else if (url.startsWith("http://")) {
					// A plain http URL is probed first, so a 404 sends the view back to appURL
					// instead.
					loadUnlessNotFound(url);
				} else if (url.startsWith("tel")){
					// tel links are not dialled; the page receives code 13, the same code the
					// centre and Enter keys send.
					webView.loadUrl("javascript:grabEvent(13)");
				} else {
					view.loadUrl(url);
				}
				// Every URL that reaches this point is handled by the app, so the WebView never
				// loads one by itself.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressDialog == null) {
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				mProgressDialog.show();
			}

			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPageFinished(view, url);
			}
			
			public void onLoadResource(WebView view, String url) {
				// indexOf greater than zero means the text appears after the first character; a
				// request to either endpoint ends the spinner before the page finishes.
				if((url.indexOf("ismp-api")>0 || url.indexOf("brolifeproxy")>0) && mProgressDialog!=null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onLoadResource(view, url);
			}
			
		};
		webView.setWebViewClient(wvc);
		webView.loadUrl(appURL);
	}
	
		@Override
	protected void onStop() {
		// Playback is paused, not released, so it can resume later; pause ignores its layer
		// argument.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the activity reloads the start page rather than the last page shown.
		webView.loadUrl(appURL);
	}

	private void exitApp() {
		System.exit(0);
	}
	
	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		// The HEAD request runs on its own thread because Android forbids network calls on the
		// main thread, and the result is posted back because the WebView must be driven from the
		// UI thread.
		new Thread() {
			@Override
			public void run() {
				// Only a 404 swaps in appURL; a failed request yields -1, so the original URL is
				// loaded.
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
	 * Sends a HEAD request with a new client and returns the status code, or -1 when the request
	 * throws an IOException.
	 */
	private int getRespStatus(String url) {
		int respStatus = -1;
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpHead);
			respStatus = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return respStatus;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (isPageLoaded) {// 确保已经加载完成才写入处理按键事件
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
					
				int keyCode = event.getKeyCode();
				int value = 0;
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					value = 596;
					break;
				case KeyEvent.KEYCODE_MENU:
					if(!"xiaomi".equals("xiaomi")){
						exitApp();
					} 
					break;
				case KeyEvent.KEYCODE_BACK:
					value = 340;
					break;
				case KeyEvent.KEYCODE_ESCAPE:
					value = 340;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					value = 595;
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					value = 597;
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
					// KEYCODE_0 to KEYCODE_9 are 7 to 16, so digits map to 48 to 57; for example
					// the 5 key (12) gives 53.
					value = keyCode + 41;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// DPAD_CENTER (23) and ENTER (66) both give 13.
					value = keyCode - 10;
					break;
				case KeyEvent.KEYCODE_ENTER:
					value = keyCode - 53;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// DPAD_UP, DOWN, LEFT and RIGHT are 19 to 22, giving 1, 2, 3 and 4.
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					value = keyCode - 18;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					value = keyCode - 18;
					break;
				}
				isFirstEvent = !isFirstEvent;
				// 0 means no mapping, MENU included, so the key falls through to normal handling.
				if (value == 0) {
					flag = super.dispatchKeyEvent(event);
				} else {
					webView.loadUrl("javascript:grabEvent(" + value + ")");
				}
			} else {
				// 防抖动实现，去掉按键抖动时第二次按键动作
				if (isFirstEvent) {
					flag = false;
				}
				isFirstEvent = flag;
				// Key-up events are always consumed here: isFirstEvent is false on entry, so flag
				// ends false and isFirstEvent is left true.
				flag = false;
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	// a self-defined mediaPlayer
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		/**
		 * Created by createPlayerInstance and set to null by releasePlayerInstance; the playback
		 * methods check it for null.
		 */
		public MediaPlayer localMediaPlayer = null;
		public String source;

		public SyrotoMediaPlayer() {
		}

		public int bindPlayerInstance(int layer) {
			return 1;
		}

		/**
		 * The arguments are ignored and an existing player is reused, so a second call only
		 * re-registers the listeners; when playback completes the page receives code 5404 on the
		 * UI thread.
		 */
		public int createPlayerInstance(String type, int layerNumber) {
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

		public String currentPoint() {
			String mediaCurrentPoint = "1";
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				int mediaCurr = localMediaPlayer.getCurrentPosition();
				// The position is in milliseconds and integer division drops the fraction, e.g.
				// 12345 gives "12"; "1" is returned whenever nothing is playing.
				mediaCurrentPoint = (int) Math.floor(mediaCurr / 1000) + "";
			}
			return mediaCurrentPoint;

		}

		public String getMediaDuration() {
			// The value is in milliseconds as MediaPlayer reports it, or "0" when no player
			// exists.
			int duration = (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0);
			String dura = duration + "";
			return dura;
		}

		public int getMute() {
			return (syroto_dataAccess.isMuteState) ? 1 : 0;
		}

		public int unBindPlayerInstance() {
			return 1;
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

		public int pause(int layer) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
				localMediaPlayer.pause();
			}
			return 1;
		}

		/**
		 * Needs createPlayerInstance and dataSource first; reset lets a used player take a new
		 * source, and prepareAsync returns at once, with onPrepared starting playback. Returns 0
		 * only without a player; exceptions are printed and still return 1.
		 */
		public int refreshSource() {
			try {
				if(localMediaPlayer == null) return 0;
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

		public int releasePlayerInstance() {
			if (localMediaPlayer != null)
				localMediaPlayer.release();
			// Clearing the reference makes the next createPlayerInstance build a new player, since
			// a released one cannot be reused.
			localMediaPlayer = null;
			return 1;
		}
		
		public void audioUnmute(){
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores the device-scale level DataAccess last stored.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}
		
		public void audioMute(){
			// getInfo reads the system volume only on its first call; after that currVolumnValue
			// changes only through setInfo.
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}
		
		public void dataSource(String source) {
			this.source = source;
		}

		public void printAgent(String str) {
			System.out.println("========" + str);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}

    //该类用来做volumn的硬件接口
    private final class DataAccess{
    	/**
    	 * Keys are valueType and label joined without a separator, e.g. "MediaSetting" +
    	 * "OutputVolumn".
    	 */
    	private HashMap<String, String> setMap = new HashMap<String, String>();
    	private int currVolumnValue = 0; //当前音量值(Android平台)。
    	private int currVolumnShow = 0; //当前音量值(页面显示值)。
    	private boolean isFirstGet = true; //android环境跟其它盒子环境音量参数有些不同，需要在初次获取时进行一次转换，使其保持一致。
    	public boolean isMuteState = false; //当前音量是否为静音状态。
    	
    	public DataAccess(){
    	}
    	
    	public void setInfo(String valueType, String label, String value){
    		if(valueType.equals("MediaSetting") && label.equals("OutputVolumn")){
    			// While muted the call returns before storing anything in setMap.
    			if(isMuteState){ //处于静音状态时不调节音量。
    				return;
    			}
    			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    			currVolumnShow = Integer.parseInt(value);
    			// The page scale is twice the device scale: an even value up to 30 is halved, e.g.
    			// 20 sets 10, and 1 sets 1. Other values such as 7 or 32 are recorded but leave
    			// the device volume unchanged, and a non-numeric value makes parseInt throw
    			// NumberFormatException.
    			if(currVolumnShow % 2 == 0 && currVolumnShow <= 30){
    				currVolumnValue = currVolumnShow/2;
    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
    			}else if(currVolumnShow == 1){
    				currVolumnValue = 1;
    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
    			}
    		}
    		setMap.put(valueType + label, value);
    	}
    	public String getInfo(String valueType, String label){
    		if(valueType.equals("MediaSetting") && label.equals("OutputVolumn")){
    			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    			int audioTemp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    			// The system volume is read once, e.g. 7 becomes page value 14; later calls return
    			// the page value cached by setInfo.
    			if(isFirstGet){
    				isFirstGet = false;
    				currVolumnValue = audioTemp;
    				currVolumnShow = currVolumnValue * 2;
    			}
    			return currVolumnShow+"";
    		}
    		// Returns null for a key that was never set.
    		return setMap.get(valueType + label);
    	}
    	
    	public int getCurrentVol(){
    		return currVolumnValue;
    	}
    }

    public class AlertTest {
    	public void show(String content) {
    		// Shows the given text as a long toast.
    		Toast.makeText(MainActivity.this, content, Toast.LENGTH_LONG).show();
    	}
    }

	public void DisplayToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}  
	
    private final class CA {
    	public String icNo() {
    		// The card number handed to the page is whatever getMacAddress returns for
    		// MAC_TYPE_INTEGER.
    		return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
    	}
    }
    
    private final class SysSetting{
    	private HashMap<String, String> varMap = new HashMap<String, String>();
    	public SysSetting(){
    		// Preloaded values the page can read with getEnv before setting any; the two addresses
    		// come from SyrotoUtils.
    		varMap.put("__id_plus__", "1_1_130");
    		varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
    		varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT, MainActivity.this));
    	}
    	
    	public void setEnv(String key, String value){
    		varMap.put(key, value);
    	}
    	public String getEnv(String key){
    		return varMap.get(key);
    	}
    	public void deleteEnv(String key){
			varMap.remove(key);
    	}
    	/**
    	 * Both exit and menu end the whole process.
    	 */
    	public void exit(){
    		exitApp();
    	}
    	public void menu(){
    		exitApp();
    	}
    	public void standby(){
    	}
    }
}
