/*
 * Hosts a web application in a WebView and connects it to the device. Page scripts call four Java
 * objects registered as CA, SysSetting, DataAccess and MediaPlayer. Java calls back into the page
 * by loading javascript:grabEvent(code) URLs. Once the first page has finished loading,
 * remote-control key presses become numeric codes sent through grabEvent, and media completion is
 * reported the same way with code 5404. Navigation is limited to the app server, and some links
 * are first checked for a 404 status on a background thread. DataAccess and the media player share
 * the mute flag and the saved volume.
 */
package com.syroto.xueyouyong;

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

	private WebView webView;
	private Context context;
	/**
	 * Non-null only while a loading dialog exists. onPageStarted creates it on demand, and
	 * onPageFinished or a matching resource load dismisses it and clears the reference, so the
	 * next page start builds a new one.
	 */
	private CustomProgressDialog mProgressDialog;
	/**
	 * Stays false until the first onPageFinished. While it is false, dispatchKeyEvent passes every
	 * key to default handling instead of the page.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";//业务加载地址
	private String appBackURL = "";//后退退出地址
	
	boolean isFirstEvent = true;
	int volValue = 0;
	
	private SyrotoMediaPlayer syroto_mediaPlayer = null;//媒体播放
	private DataAccess syroto_dataAccess = null;//数据访问
	private CA syroto_ca = null;
	private SysSetting syroto_sysSetting = null;
	
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private int appId = 1; 
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		appURL = syrotoUtils.GetURL(syrotoUtils.APP,this);//业务加载地址
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL,this);//后退退出地址
		
		webView = (WebView) findViewById(R.id.webView);
		
		webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        context = this;
        //以下是WebView的基本设置
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true); 
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Densities not matched below, such as extra-high, keep this FAR default.
        ZoomDensity zoomDensity = ZoomDensity.FAR;
        
        switch (dm.densityDpi) {
        	case DisplayMetrics.DENSITY_LOW:
        		zoomDensity = ZoomDensity.CLOSE;
        		break;
        	case DisplayMetrics.DENSITY_MEDIUM:
        		zoomDensity = ZoomDensity.MEDIUM;
        		break;
        	case DisplayMetrics.DENSITY_HIGH:
        		zoomDensity = ZoomDensity.FAR;
        		break;
        }
        
        webSettings.setDefaultZoom(zoomDensity);
		webView.requestFocus();
		
		syroto_ca = new CA();
		syroto_sysSetting = new SysSetting();
		syroto_dataAccess = new DataAccess();
		syroto_mediaPlayer = new SyrotoMediaPlayer();
		
		// Each object is reachable from page scripts under the given global name, for example
		// SysSetting.getEnv(name).
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");//按键事件
		webView.addJavascriptInterface(syroto_ca, "CA");//集团授权信息接入
		webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");//数据访问
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");//媒体播放
		
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource URL that contains either marker after its first character (indexOf >
				// 0) closes the loading dialog early, before onPageFinished.
				if (url.indexOf("ismp-api")>0 || url.indexOf("brolifeproxy")>0) {
					if(mProgressDialog != null){
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Navigating to the configured back URL ends the whole process. System.exit does
				// not return, so nothing below runs for that URL.
				if(url.equals(appBackURL)){
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true tells the WebView the URL was handled, so off-server links
					// are simply dropped. Links starting with tel skip the server check.
					return true;
				}
				int htmIndex = url.lastIndexOf(".htm");
				int htmlIndex = url.lastIndexOf(".html");
				// A URL with text after its last '.htm' is loaded as is, without the 404 check.
				// Examples are 'a.htm?id=3' and 'a.html', where the 'l' follows. A URL that ends
				// exactly in '.htm' falls through to the scheme checks.
				if(htmIndex>0 && (htmIndex + 4 < url.length())){
					//加载二次跳转链接
					view.loadUrl(url);
				}else if(htmlIndex>0 && (htmlIndex + 5 < url.length())){
					//加载二次跳转链接
					view.loadUrl(url);
				}else{
					if(url.startsWith("http://")){
						// Plain http links are first probed with a HEAD request off the UI thread.
						loadUnlessNotFound(url);
					}else if(url.startsWith("tel")){
						// A tel link is not dialled. It is turned into the page's OK-key event,
						// code 13.
						webView.loadUrl("javascript:grabEvent(13)");
					}else{
						view.loadUrl(url);
					}
				}
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(mProgressDialog==null){ 
					mProgressDialog = CustomProgressDialog.createDialog(context);
					mProgressDialog.setMessage("正在加载中...");
				}
				// Shown on every page start, including redirects, and reuses the dialog if one is
				// still open.
				mProgressDialog.show();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				isPageLoaded = true;
				if(mProgressDialog!=null){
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
		// Pausing here stops playback while the activity is not visible. pause ignores its
		// argument.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Every return from the stopped state reloads the entry URL, so the app starts over at its
		// first page.
		webView.loadUrl(appURL);
	}

	private void exitApp(){
		// Terminates the whole process rather than finishing the activity, so no further lifecycle
		// callbacks run.
		System.exit(0);
	}

	// 在后台线程判断页面是否为404错误：是则加载配置的URL，否则加载该页面
	private void loadUnlessNotFound(final String url) {
		new Thread() {
			@Override
			public void run() {
				// The network request runs on this thread, and loadUrl is posted back with
				// runOnUiThread because the WebView must be driven from the UI thread. A 404
				// status swaps in the entry URL. Any other status loads the link itself, including
				// -1 from a failed request.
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
	 * 函数功能描述:获取相应HTTP请求的返回状态
	 * @param url
	 * @return int响应状态码
	 */
	private int getRespStatus(String url){
		int statusCode = -1;
		try{
			// A HEAD request fetches only the status line and headers, not the body.
			HttpHead get = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(get);
			statusCode = httpResponse.getStatusLine().getStatusCode();
		}catch(IOException e){
			
		}
		// Stays -1 when execute throws an IOException, so callers treat an unreachable host as not
		// a 404.
		return statusCode;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean ret = true;
		if(!isPageLoaded){
			//页面未加载完成
			ret = super.dispatchKeyEvent(event);
		}else {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			//成对的按键事件只处理第一个
			if(isFirstEvent){
				// Maps hardware keys to the page's codes: arrows to 1-4, centre and Enter to 13,
				// digits 0-9 to 48-57, Back and Escape to 340, and mute/up/down to 597/595/596.
				// Any other key, including Menu, leaves code at 0.
				int keyCode = event.getKeyCode();
				int code = 0;
				switch (keyCode){
					case KeyEvent.KEYCODE_DPAD_UP:
						code = 1;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						code = 2;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						code = 3;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						code = 4;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						//ok键
						code = 13;
						break;
					case KeyEvent.KEYCODE_ENTER:
						//ok键
						code = 13;
						break;
					case KeyEvent.KEYCODE_0:
						code = 48;
						break;
					case KeyEvent.KEYCODE_1:
						code = 49;
						break;
					case KeyEvent.KEYCODE_2:
						code = 50;
						break;
					case KeyEvent.KEYCODE_3:
						code = 51;
						break;
					case KeyEvent.KEYCODE_4:
						code = 52;
						break;
					case KeyEvent.KEYCODE_5:
						code = 53;
						break;
					case KeyEvent.KEYCODE_6:
						code = 54;
						break;
					case KeyEvent.KEYCODE_7:
						code = 55;
						break;
					case KeyEvent.KEYCODE_8:
						code = 56;
						break;
					case KeyEvent.KEYCODE_9:
						code = 57;
						break;
					case KeyEvent.KEYCODE_BACK:
						code = 340;
						break;
					case KeyEvent.KEYCODE_ESCAPE:
						code = 340;
						break;
					case KeyEvent.KEYCODE_VOLUME_MUTE:
						//静音
						code = 597;
						break;
					case KeyEvent.KEYCODE_VOLUME_UP:
						//音量加
						code = 595;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						//音量减
						code = 596;
						break;
					case KeyEvent.KEYCODE_MENU:
						//菜单键功能
						String androidStyle = "xiaomi";//小米盒子androidstyle
						if(!androidStyle.equals("xiaomi")){//非小米盒子，遥控退出业务
							exitApp();
						}
						break;
				}
				isFirstEvent = !isFirstEvent;
				// Unmapped keys go to default dispatch. Mapped keys are sent only to the page, and
				// ret stays true, so default handling is skipped. For example, volume up reaches
				// the page as grabEvent(595).
				if(code == 0){
					ret = super.dispatchKeyEvent(event);
				}else{
					webView.loadUrl("javascript:grabEvent("+code+")");
				}
			}else{
				// Key-up and other non-down actions arrive with isFirstEvent false, so this branch
				// always returns false and leaves isFirstEvent true. These events are neither sent
				// to the page nor passed on.
				if(isFirstEvent){
					ret = false;
				}
				isFirstEvent = ret;
				ret = false;
			}
		}
		return ret;
	}

    private final class CA{
    	/**
    	 * Returns the string from getMacAddress in the MAC_TYPE_INTEGER form; the page reads it as
    	 * CA.icNo().
    	 */
    	public String icNo(){
    		return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
    	}
    }
    
	private final class SysSetting{
		/**
		 * String variables shared with the page. getEnv returns null for a name never set or
		 * already deleted.
		 */
		private HashMap<String, String> varMap = new HashMap<String, String>();
		
		public SysSetting(){
			// Seeded once when onCreate builds this object, so the two address values reflect the
			// configuration at that moment.
			varMap.put("__id_plus__","1_1_135");
			varMap.put("syroto_proxyIp", syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT,MainActivity.this));//代理服务地址
			varMap.put("syroto_ptIp", syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));//播控平台地址
		}
		
		public void setEnv(String envName, String envValue){
			varMap.put(envName, envValue);
		}
		
		public String getEnv(String envName){
			String resultValue = varMap.get(envName);
			return resultValue;
		}
		
		public void deleteEnv(String envName){
			varMap.remove(envName);
		}
		
		/**
		 * Both menu and exit end the process through exitApp.
		 */
		public void menu(){
			exitApp();
		}
		
		public void exit(){
			exitApp();
		}
		
		public void standby(){
			
		}
	}
	
	/**
	 * Key-value store for the page. The MediaSetting/OutputVolumn entry is tied to the music
	 * stream: the page uses a 0-30 scale and the stream is set to half of it.
	 */
	private final class DataAccess {
		/**
		 * Keys are storeName and varName joined with no separator, for example
		 * 'MediaSettingOutputVolumn'.
		 */
		private HashMap<String, String> setMap = new HashMap<String, String>();
		/**
		 * Last volume applied to the stream; audioUnmute restores it.
		 */
		private int currVolumnValue = 0;
		/**
		 * Last volume on the page's 0-30 scale, returned by getInfo.
		 */
		private int currVolumnShow = 0;
		private boolean isFirstGet = true;
		public boolean isMuteState = false;
		
		@SuppressWarnings("unused")
		public DataAccess() {
			
		}
		
		public void setInfo(String storeName, String varName, String varValue){
			if(storeName.equals("MediaSetting") && varName.equals("OutputVolumn")){
				// While muted, volume writes are dropped entirely, including the stored copy in
				// setMap.
				if(isMuteState){
					return;
				}
				AudioManager mAudioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
				// Integer.parseInt throws NumberFormatException for a non-numeric value, and the
				// exception propagates to the page's call.
				int audioTemp = Integer.parseInt(varValue);
				currVolumnShow = audioTemp;
				// Even values up to 30 are halved, so 20 sets the stream to 10, and 1 sets it to
				// 1. Other values such as 7 or 32 leave the stream unchanged but still update
				// currVolumnShow and the stored entry.
				if(currVolumnShow%2 == 0 && currVolumnShow <= 30){
					currVolumnValue = currVolumnShow/2;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}else if(currVolumnShow == 1){
					currVolumnValue = 1;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolumnValue, 0);
				}
			}
			setMap.put(storeName+varName, varValue);//设置页面0-30，jar包设置0-15
		}
		
		public String getInfo(String storeName, String varName){
			String audioShow = "";
			if(storeName.equals("MediaSetting") && varName.equals("OutputVolumn")){
				AudioManager mAudioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
	            int audioTemp = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	            // Only the first read samples the stream; for example, a stream volume of 9 is
	            // reported as 18. Later reads return the cached currVolumnShow, which only setInfo
	            // changes after that.
	            if(isFirstGet){
	            	isFirstGet = false;
	            	currVolumnValue = audioTemp;
	            	currVolumnShow = audioTemp * 2;
	            }
	            audioShow = currVolumnShow+"";
			}else{
				// Returns null for a pair that was never set.
				audioShow = setMap.get(storeName+varName);//获取设置页面0-30，除此外，取jar包音量0-15
			}
			return audioShow;
		}

		public int getCurrentVol(){
			return currVolumnValue;
		}
	}

	//播放器模块
	private final class SyrotoMediaPlayer implements OnPreparedListener{
        /**
         * The page must call createPlayerInstance, then dataSource, then refreshSource.
         * prepareAsync then triggers onPrepared, which starts playback.
         */
        public MediaPlayer localMediaPlayer = null;
		public String source;
	
		public SyrotoMediaPlayer(){
			super();
		}
	
		public void printAgent(String value){
        	System.out.println("========"+value);
        }
    
		/**
		 * Reuses an existing player and reattaches both listeners on each call. The arguments are
		 * ignored and the result is always 1.
		 */
		public int createPlayerInstance(String streamType, int layer){
        	if(localMediaPlayer == null){
        		localMediaPlayer = new MediaPlayer();
        	}
        	localMediaPlayer.setOnPreparedListener(this);
        	localMediaPlayer.setOnCompletionListener(new OnCompletionListener(){
        		public void onCompletion(MediaPlayer mp){
	        		// The completion event is posted to the UI thread because the WebView must be
	        		// called there.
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
    
        public void dataSource(String url){
        	source = url;
        }
    
        public int bindPlayerInstance(int displayId){
        	return 1;
        }
    
        public int unBindPlayerInstance(){
        	return 1;
        }	
    
        public int releasePlayerInstance(){
			if(localMediaPlayer!=null){
    			localMediaPlayer.release();
    		}
    		// Clearing the field makes the next createPlayerInstance build a fresh player, since a
    		// released MediaPlayer cannot be reused.
    		localMediaPlayer=null;
   			return 1;
		}
    
 	   	public int getMute() {
 	   		if (syroto_dataAccess.isMuteState) {
 	   			return 1;
 	   		}
 	   		return 0;
 	   	}
    
        public int play(){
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
    
        public int pause(int cmd){
			// Pausing is skipped when nothing is playing, so calling this with no player or while
			// stopped has no effect.
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
        	}
        	return 1;
        }
    
        public int refreshSource(){
        	try {
        		// Returns 0 only when there is no player. Exceptions from reset, setDataSource or
        		// prepareAsync are printed, and 1 is still returned.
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
    
        public String currentPoint(){
        	String point;
        	if(localMediaPlayer != null && localMediaPlayer.isPlaying()){//check whether the player is playing
        		int playedPoint = localMediaPlayer.getCurrentPosition();
        		// Converts the position to whole seconds by integer division, so 12345 ms gives
        		// '12'. When paused or with no player the result is '1', not '0'.
        		point = (int) Math.floor((playedPoint/1000))+"";
        	} else	{
        		point = 1 + "";
        	}
        	return point;
        }
    
        public String getMediaDuration(){
			// Duration in milliseconds as getDuration returns it, or '0' with no player. Unlike
			// currentPoint, it is not converted to seconds.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0)+"";
        }
		
		/**
		 * Unmute.
		 */
		public void audioUnmute() {
			AudioManager mAudioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
			// Restores the stream to the last volume DataAccess applied or sampled.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}
		
		/**
		 * mute.
		 */
		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager mAudioManager = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
			// Only the stream is zeroed; currVolumnValue keeps the pre-mute level for audioUnmute.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			syroto_dataAccess.isMuteState = true;
		}

		//音频load后开始播放
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback starts as soon as the preparation begun in refreshSource completes, so no
			// separate play call is needed.
			mp.start();
		}
		// Media player functions end
	}

	public class AlertTest{
		public void show(String content){
			// Shows the given text as a long toast; DisplayToast below uses the short duration.
			Toast.makeText(MainActivity.this, content, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Display toast.
	 */
	public void DisplayToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
