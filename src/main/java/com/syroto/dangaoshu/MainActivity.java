/*
 * Hosts a WebView that loads a configured app page and lets that page drive the device. The page
 * reaches native code through four objects exposed as JavaScript globals: an environment key/value
 * store, a volume store, a media player wrapper and a device-ID query. Keyboard and remote keys
 * are turned into numeric codes and passed to the page's grabEvent function, which also receives
 * player completion. The WebViewClient blocks links off the app server, shows a progress dialog
 * during loads and ends the process when the configured back URL is requested. The volume store
 * and the player wrapper share the mute and volume state.
 */
package com.syroto.dangaoshu;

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
	private CustomProgressDialog mProgressDialog;
	private Context context;
	/**
	 * Set by the first onPageFinished and never cleared; until then every key goes to default
	 * Activity dispatch.
	 */
	private boolean isPageLoaded = false;
	private String appURL = "";
	/**
	 * A navigation request equal to this URL ends the process instead of loading anything.
	 */
	private String appBackURL = "";
	boolean isFirstEvent = true; //解决按两次事件问题问题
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
		
		appURL = syrotoUtils.GetURL(syrotoUtils.APP,MainActivity.this);
		appBackURL = syrotoUtils.GetURL(syrotoUtils.APP_BACK_URL,MainActivity.this);
		
		webView = (WebView) findViewById(R.id.webView);
    	webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		context = MainActivity.this;
		
		/* Set Web Model */
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// Pages are fetched from the network rather than the cache, so server changes appear on
		// the next load.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		int screenDensity =getResources().getDisplayMetrics().densityDpi ;
		// Densities other than low, medium and high fall through the switch and keep FAR.
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
		switch (screenDensity){
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity =WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		webSettings.setDefaultZoom(zoomDensity);
		webView.requestFocus();
		
		/* Add ThirdParty's Method */
		syroto_ca = new CA();
        syroto_sysSetting = new SysSetting();
        syroto_dataAccess = new DataAccess();
        syroto_mediaPlayer = new SyrotoMediaPlayer();
		// Each object becomes a page global of that name, e.g. SysSetting.getEnv(name); WebView
		// calls these methods on a background thread, not the UI thread.
		webView.addJavascriptInterface(syroto_sysSetting, "SysSetting");
        webView.addJavascriptInterface(syroto_ca, "CA");
        webView.addJavascriptInterface(syroto_dataAccess, "DataAccess");
		webView.addJavascriptInterface(syroto_mediaPlayer, "MediaPlayer");	
		
		/* Webview Set*/
		WebViewClient wvc = new WebViewClient() {
			/* Web Page Load End Resource */
			@Override
			public void onLoadResource(WebView view, String url) {
				// indexOf > 0 matches the marker anywhere after the first character; a request to
				// one of these endpoints closes the dialog before onPageFinished arrives.
				if (url.indexOf("ismp-api") > 0 || url.indexOf("brolifeproxy") > 0 ) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				super.onLoadResource(view, url);
			}
			
			/* Page Link Forward */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/* Spec Page Jump*/
				if (url.equals(appBackURL)) {
					// System.exit does not return, so the checks below never run for this URL.
					exitApp();
				}
				// 只在WebView中打开应用服务器上的页面，其他网站的链接不加载
				if (!url.startsWith("tel") && !syrotoUtils.isAppServerURL(url, MainActivity.this)) {
					// Returning true marks the URL as handled, so it is dropped without loading.
					return true;
				}
				
	            int htmIndex = url.lastIndexOf(".htm");
	            int htmlIndex = url.lastIndexOf(".html");
	            
	            if (((htmIndex > 0) && ((htmIndex + 4) < url.length())) || ((htmlIndex > 0) && ((htmlIndex + 5) < url.length()))) {
			            view.loadUrl(url);
			    } else {
			    	if (url.startsWith("http://")) {
			    		// A 404 on this URL falls back to appURL; the check runs off the UI
			    		// thread.
			    		loadUnlessNotFound(url);
					} else if (url.startsWith("tel")) {
			    		// A tel link sends code 13, the same code enter and dpad center send.
			    		webView.loadUrl("javascript:grabEvent(13)");
			    	} else {
			    		view.loadUrl(url);
				}
			}
	            	// Every path returns true, so the WebView loads pages only through the
	            	// explicit loadUrl calls above.
	            	return true;
			}
			
			/* Page Start */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Reuses a dialog left open by an earlier start; onPageFinished and matching
				// resources clear the field, so the next start creates a new one.
				if(mProgressDialog == null){
		            mProgressDialog = CustomProgressDialog.createDialog(context);
		            mProgressDialog.setMessage("正在加载中...");
		        }
		        mProgressDialog.show();				
			}
			
			/* Page End */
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
		
		/* Set Webview Client */
		webView.setWebViewClient(wvc);
		webView.loadUrl(appURL);
    }
	
	protected void onStop() {
		// pause ignores its argument; stopLoading halts any load still in progress while the
		// activity is hidden.
		syroto_mediaPlayer.pause(1);
		webView.stopLoading();
		super.onStop();
	} 
	
	protected void onRestart() {
		super.onRestart();
		// Coming back from stopped reloads the start page, discarding where the user had
		// navigated.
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
				// getRespStatus gives -1 when the request throws IOException, so only a real 404
				// reroutes; unreachable URLs still go to the WebView.
				final String page = getRespStatus(url) == 404 ? appURL : url;
				// loadUrl must run on the UI thread, so the chosen page is posted back.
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
	 * A HEAD request fetches only the status line and headers. It blocks on network I/O, so it is
	 * called from the worker thread in loadUnlessNotFound.
	 */
	private int  getRespStatus(String url)  {
		    int statusCode = -1;
	        try {           
	            HttpHead head = new HttpHead(url);      
	            HttpClient client = new DefaultHttpClient();
	            HttpResponse resp = client.execute(head);
	            statusCode = resp.getStatusLine().getStatusCode();
	        } catch (IOException e) { 
	          
	        }
	        return statusCode ;
	    }
	
	/* Activity Event Catch */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(isPageLoaded == true) {
			// 按下为按键的第一个事件，抬起为第二个；长按时重复的按下各算一次
			isFirstEvent = event.getAction() == KeyEvent.ACTION_DOWN;
			if (isFirstEvent) {
				// 0 means no mapping, and such keys, MENU included, go to default dispatch below.
				int code = 0;
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_MENU:
						if (!"xiaomi".equals("xiaomi")) { // 遥控器的按键为MENU
							exitApp();
						}
						break;
					// Mapped keys return true, so the system does not apply volume keys itself;
					// the page gets 595, 596 or 597 instead.
					case KeyEvent.KEYCODE_VOLUME_UP:
						code = 595;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						code = 596;
						break;
					case KeyEvent.KEYCODE_VOLUME_MUTE:
						code = 597;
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
		    			// Digits become 48 to 57, e.g. KEYCODE_5 gives 53, the character code of
		    			// '5'.
		    			code = event.getKeyCode() + (48 - KeyEvent.KEYCODE_0);
		    			break;
		    		case KeyEvent.KEYCODE_DPAD_UP:
		    			// Arrows map to 1 up, 2 down, 3 left and 4 right; adding (n - KEYCODE) to
		    			// the key code yields n.
		    			code = event.getKeyCode() + (1 - KeyEvent.KEYCODE_DPAD_UP);
		    			break;
		    		case KeyEvent.KEYCODE_DPAD_DOWN:
		    			code = event.getKeyCode() + (2 - KeyEvent.KEYCODE_DPAD_DOWN);
		    			break;
		    		case KeyEvent.KEYCODE_DPAD_LEFT:
		    			code = event.getKeyCode() + (3 - KeyEvent.KEYCODE_DPAD_LEFT);
		    			break;
		    		case KeyEvent.KEYCODE_DPAD_RIGHT:
		    			code = event.getKeyCode() + (4 - KeyEvent.KEYCODE_DPAD_RIGHT);
		    			break;
		    		case KeyEvent.KEYCODE_DPAD_CENTER:
		    			code = event.getKeyCode() + (13 - KeyEvent.KEYCODE_DPAD_CENTER);
		    			break;
		    		// No break here, so BACK falls into the ESCAPE case and both send 340.
		    		case KeyEvent.KEYCODE_BACK:
		    			code = 340;
		    		//遥控器
		            case KeyEvent.KEYCODE_ESCAPE:
		            	code = 340;
		    			break;
		    		case KeyEvent.KEYCODE_ENTER:
		    			code = event.getKeyCode() + (13 - KeyEvent.KEYCODE_ENTER);
		    			break;  			
		    	}
		 		isFirstEvent = isFirstEvent ? false : true;
		    	if (code == 0){
		    		return super.dispatchKeyEvent(event);
		    	} else {
		    		// Runs grabEvent in the page with the code; the method then returns true to
		    		// consume the event.
		    		webView.loadUrl("javascript:grabEvent(" + code + ")");
				}
			} else {
				if (isFirstEvent) {
					isFirstEvent = false;
				} else {
					isFirstEvent = true;
				}
				// Up events skip super dispatch entirely and are reported as unhandled.
				return false;
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
    	
    	return true;
    }
	
	public void DisplayToast(String str){
		Toast .makeText(this, str, Toast .LENGTH_SHORT ).show();
	}
	
	private final class CA {
		public String icNo(){
			return syrotoUtils.getMacAddress(MainActivity.this, syrotoUtils.MAC_TYPE_INTEGER);
		}
	}
	
	public class AlertTest{
		 public void show(String input){
             Toast.makeText(MainActivity.this, input, Toast.LENGTH_LONG).show();
       }
	}
	
	private final class SysSetting {
		/**
		 * Seeded with three entries at construction; page writes overwrite by key, and getEnv
		 * returns null for absent keys.
		 */
		private HashMap<String, String> varMap= new HashMap<String, String>();
         public SysSetting() {
		        varMap.put("__id_plus__", "1_1_108");		
		        varMap.put("syroto_proxyIp",syrotoUtils.GetURL(syrotoUtils.PROXY_IP_PORT, MainActivity.this));
		        varMap.put("syroto_ptIp",syrotoUtils.GetURL(syrotoUtils.PT_IP_PORT,MainActivity.this));
         }
         
		public void setEnv(String argsName,String argsValue) {
			varMap.put(argsName, argsValue);
		}
		
		public String getEnv(String envItem) {
			return varMap.get(envItem);
		}
		
		public void deleteEnv(String argsName) {
			varMap.remove(argsName);
		}
		
		/**
		 * exit and menu both end the process; standby does nothing.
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
	
	
	/* Modify Volumn */
	private final class DataAccess {
		/**
		 * Entries are keyed by type and key joined with no separator, e.g.
		 * MediaSettingOutputVolumn.
		 */
		private HashMap<String, String> setMap= new HashMap<String, String>();
		/**
		 * Stream volume in steps 0 to 15; audioUnmute restores it.
		 */
		private int currVolumnValue = 0;
		/**
		 * Page-scale volume, twice the stream value, 0 to 30.
		 */
		private int currVolumnShow = 0;
		/**
		 * Only the first volume getInfo reads the real stream; later calls return the cached page
		 * value.
		 */
		private boolean isFirstGet = true;
		public boolean isMuteState = false;
		
		public void setInfo(String type, String key, String value){
			if (type.equals("MediaSetting")&&key.equals("OutputVolumn")){
				// While muted, volume writes are dropped entirely, including the setMap record, so
				// the level saved before mute survives.
				if (isMuteState) {
					return;
				}
				AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// parseInt throws NumberFormatException on a non-numeric value, and it propagates
				// to the caller.
				currVolumnShow = Integer.parseInt(value);//刻度 0 - 30
				
				// Example: 20 sets the stream to 10. Odd values other than 1, and values above 30,
				// leave the stream unchanged but are still recorded in setMap below.
				if (currVolumnShow % 2 == 0 && currVolumnShow<=30) {//刻度是偶数、不大于30
					currVolumnValue =  currVolumnShow / 2;//实际接口刻度  0 - 15
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,currVolumnValue, 0);    
				} else if(currVolumnShow == 1) {
					currVolumnValue = 1;
					audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,currVolumnValue, 0);    
				}
			}
			setMap.put(type + key, value);
		}
		
		public String getInfo(String type, String key){
			if (type.equals("MediaSetting")&&key.equals("OutputVolumn")) {
				AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    	int audioTemp = audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	
		    	// Example: a stream volume of 7 returns "14"; after that, setInfo keeps
		    	// currVolumnShow current.
		    	if (isFirstGet) {
		    		isFirstGet = false;
					currVolumnValue = audioTemp;
		    		currVolumnShow = audioTemp*2;
		    		return currVolumnShow + "";
				} else {
					return currVolumnShow + "";
				}
			}
			// Non-volume reads come from setMap and are null when never set.
			return setMap.get(type + key);
		}
		public int getCurrentVol() {
			return currVolumnValue;
		}
	}
	
	/**
	 * The page calls createPlayerInstance, dataSource and then refreshSource; onPrepared starts
	 * playback when asynchronous preparation ends.
	 */
	private final class SyrotoMediaPlayer implements MediaPlayer.OnPreparedListener {
		public MediaPlayer localMediaPlayer = null;
       	public String source;
		public void printAgent(String infoString) {
			System.out.println("========" + infoString);
		}	
	    public int createPlayerInstance(String player_id, int player_layer) {
	   		if (localMediaPlayer == null) {
	    			localMediaPlayer = new MediaPlayer();
	    		}
	   		    // Listeners are attached again on every call, even to a reused player.
	   		    localMediaPlayer.setOnPreparedListener(this);
	     		localMediaPlayer.setOnCompletionListener(
	     		new MediaPlayer.OnCompletionListener() {
	    		 @Override
	    		 public void onCompletion(MediaPlayer mp) {	    			 
	    			runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					// Completion reaches the page as event 5404, posted to the UI thread
	    					// where the WebView must be used.
	    					webView.loadUrl("javascript:grabEvent(5404)");
	    				}
	    			});
	    		 }
	    	});
	  		return 1;
	   	}		
		public void dataSource(final String data_source) {
			 // Only stored; nothing is loaded until refreshSource.
			 source = data_source;
		}	    
		public int bindPlayerInstance(int object_id) {
			// bind and unbind do nothing and report 1.
			return 1;
	     }

		public int unBindPlayerInstance() {
			return 1;
		}
		
	    public int releasePlayerInstance() {
		if (localMediaPlayer != null) {
				localMediaPlayer.release();
			}
			// With the field cleared, play, pause and refreshSource do nothing until
			// createPlayerInstance runs again.
			localMediaPlayer = null;
			return 1;
		}
		public int getMute() {
			// Reads the mute flag that audioMute and audioUnmute keep in DataAccess.
			if (syroto_dataAccess.isMuteState) {
				return 1;//来判断是否静音
			} else {
				return 0;
			}
		}
	    public int play() {
	    	// An IllegalStateException from calling start in the wrong player state is logged, and
	    	// 1 is returned either way.
	    	try{
				if (localMediaPlayer != null) {
					localMediaPlayer.start();
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalStateException  e){
				e.printStackTrace();
			}
	      return 1;
	    }
		public int pause(int object_id) {
			if (localMediaPlayer != null && localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
			}
			return 1;
		}
		
		public int refreshSource() {
			try {
				if (localMediaPlayer == null) {
					return 0;
				}
				// reset returns the player to idle so a new source can be set; playback begins in
				// onPrepared, not here.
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
			// Returns 1 even if setting the source or preparing fails; only a missing player gives
			// 0.
			return 1;
	   	}
		
		public String currentPoint() {
			if ((localMediaPlayer != null) && (localMediaPlayer.isPlaying())) {
				int currentPosition = localMediaPlayer.getCurrentPosition();
				// The position is in milliseconds and integer division truncates, e.g. 12345 gives
				// 12 seconds.
				return (int)Math.floor(currentPosition / 1000) + "";
			}
			// When not playing, paused included, this reports "1".
			return "1";
		}
		
		public String getMediaDuration() {
			// Duration stays in milliseconds, unlike currentPoint, which reports seconds.
			return (localMediaPlayer != null ? localMediaPlayer.getDuration() : 0) + "";
		}
		
		public void audioUnmute() {
			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Restores currVolumnValue, the 0 to 15 stream level last set or read through
			// DataAccess.
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,syroto_dataAccess.getCurrentVol(), 0);
			syroto_dataAccess.isMuteState = false;
		}

		public void audioMute() {
			syroto_dataAccess.getInfo("MediaSetting", "OutputVolumn"); // 静音前记下当前音量，取消静音时恢复
			AudioManager audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioMa.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
			syroto_dataAccess.isMuteState = true;
		}
		@Override
		public void onPrepared(MediaPlayer player) {
			// Fires once prepareAsync in refreshSource completes, so a new source starts playing
			// on its own.
			player.start();;
		}    
    }
}
