/*
 * Runs the splash screen that decides, off the UI thread, whether the app may start. When Wi-Fi is
 * off and SyrotoUtils.IS_WIFI_MAC is set, it first turns Wi-Fi on and waits for the enabled
 * broadcast; otherwise it starts CheckThread at once. CheckThread checks the network, compares the
 * server's version code with the installed one, and may check a license, then posts one result
 * code to the handler. handleMessage, on the UI thread, either shows an error, downloads and
 * installs an update, or opens MainActivity. Once an error is shown, center, back and enter end
 * the process.
 */
package com.syroto.mamaliwu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syroto.utils.SyrotoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadActivity extends Activity implements Handler.Callback{
	/**
	 * Written by CheckThread on its background thread. It stays 0 when the server returns an empty
	 * array, which getServerVersion still reports as success.
	 */
	private int newVerCode = 0;
	private String newVerName = "";

	/**
	 * Set only by showErrorMessage; from then on dispatchKeyEvent exits on center, back or enter
	 * instead of dispatching them.
	 */
	private boolean errorShowFlag = false;

	private ImageView imgLoadView;
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private AnimationDrawable loadAnimation;
	private Handler handler;
	private ProgressDialog pBar;

	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private Thread checkThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();

		// The activity's own Looper is the main one here, so handleMessage runs on the UI thread
		// even though CheckThread sends from a background thread.
		handler = new Handler(this);

		wifiMgr = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				int previousWifiState = bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int currentWifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
				// Other states, such as enabling, are ignored. The receiver unregisters itself
				// before starting the check, so later Wi-Fi changes never start a second
				// CheckThread.
				if(currentWifiState == WifiManager.WIFI_STATE_ENABLED){
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}			
		};
		
		
		// The receiver is registered before setWifiEnabled is called, so the enabled broadcast
		// can't arrive before anyone listens.
		if(!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC){
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			// will receive broadcast WifiManager.WIFI_STATE_CHANGED_ACTION.
			wifiMgr.setWifiEnabled(true);		
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}
	
	WifiManager wifiMgr = null;

	BroadcastReceiver wifiStateReceiver = null;

	// bind views
	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView)findViewById(R.id.load_imgView);
		// The layout must give load_imgView an AnimationDrawable background, or this cast throws.
		loadAnimation = (AnimationDrawable)imgLoadView.getBackground();
		// start is posted so it runs after the view is attached; an AnimationDrawable started
		// directly in onCreate may show only its first frame.
		imgLoadView.post(new Runnable(){
			@Override
			public void run() {
				loadAnimation.start();			
			}			
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing whenever the splash leaves the screen, whether to the installer or to
		// MainActivity, keeps it off the back stack.
		finish();	
	}

	// show Progressbar when need update
	protected void showProgressBar() {
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum and progress are set later by the download thread, once the content length
		// is known.
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this));
	}

	// start new Thread to download app
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
			        conn.setConnectTimeout(5000);  
			        long length = conn.getContentLength();  
			        pBar.setMax(conn.getContentLength());  
			        Log.isLoggable("DownTag", (int) length);  
			        InputStream is = conn.getInputStream();  
			        if(is == null){  
			            throw new RuntimeException("isStream is null");  
			        }  
			        // A fixed name in the private files directory, so each download overwrites the
			        // previous package.
			        File file = new File(LoadActivity.this.getFilesDir(), "Syroto_Book01_mamaliwu.apk");  
			        FileOutputStream fos = new FileOutputStream(file);  
			        BufferedInputStream bis = new BufferedInputStream(is);  
			        byte[] buffer = new byte[1024];  
			        int len ;  
			        int total=0;  
			        // The loop ends when read returns -1 at end of stream. total is cumulative, so
			        // after three full 1024-byte reads the bar shows 3072.
			        while( (len =bis.read(buffer)) > 0){  
			            fos.write(buffer, 0, len);  
			            total+=len;  
			            pBar.setProgress(total);  
			        }  
			        conn.disconnect();	
			        fos.close();  
			        bis.close();  
			        is.close();  
			        // Readable by all, so the package installer, which runs in another process,
			        // can open the file in this app's private directory.
			        file.setReadable(true, false);
			        // 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
			        if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
			        	file.delete();
			        	throw new IOException("update not signed like this app");
			        }
			        // installNewApk also finishes this activity; the dialog is dismissed
			        // afterwards.
			        installNewApk(file);
			        pBar.dismiss();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.dismiss();
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}
	
    // start install new apk;
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	// show error message
	private void showErrorMessage(int txtResId) {
		// Stops the animation and swaps in a static frame, so the error shows over a still image.
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean bRet = false;
		// Before an error is shown, every key goes through normal dispatch.
		if(errorShowFlag && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)){
				bRet = true;
				// 在错误时阻断按键，并且按中心按键或返回按键，退出程序；否则按键将加入队列.
				System.exit(0);
		} else{
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The cases match CheckThread's constants INTERNET_CONN_FAIL through ENTER_MAIN.
		switch (msg.what) {
		case 0:
			// internet fail
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:
			// need update
			showProgressBar();
			break;
		case 2:
			// auth fail
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			// enter main
			Intent intent = new Intent(LoadActivity.this,MainActivity.class);
			startActivity(intent);
			finish();			
			break;
		}
		return false;
	}

	// check Version & authorize logic
	 private class CheckThread extends Thread {
	        /**
	         * Each run sends exactly one of these codes: 0 if there is no network, 1 if an update
	         * is needed, otherwise 3 or 2 from the license check.
	         */
	        private final int INTERNET_CONN_FAIL = 0;
	        private final int TO_UPDATE = 1;
	        private final int AUTH_FAIL = 2;
	        private final int ENTER_MAIN = 3;

	        private Handler handler;

	        public CheckThread(Handler hand) {
	            handler = hand;
	        }

	        @Override
	        public void run() {
	            // check Network
	            if(!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
	            	handlerMessage(INTERNET_CONN_FAIL);
	            } else {
	                // check newVersion
	                checkToUpdate();
	            }
	        }

	        /**
	         * check Version
	         */
	        private void checkToUpdate() {
	            int currentVersion = 0;
	            // A failed version fetch or parse does not block startup; it only skips the
	            // update. For example, a server verCode of "5" with installed version 4 sends
	            // TO_UPDATE, while an equal code goes on to enterMain.
	            if(getServerVersion()) {
	                currentVersion = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
	                if(newVerCode > currentVersion) {
	                	handlerMessage(TO_UPDATE);
	                } else {
	                    enterMain();
	                }
	            } else {
	                enterMain();
	            }
	        }

	        /**
	         * send Message
	         * @param msgWhat Message.what
	         */
	        private void handlerMessage(int msgWhat) {
	            // The message reaches handleMessage through the UI-thread handler given to the
	            // constructor.
	            Message msg = new Message();
	            msg.what = msgWhat;
	            handler.sendMessage(msg);
	            super.run();
	        }

	        /**
	         * get new Version Info
	         */
	        private boolean getServerVersion() {
	            try {
	                // get json Data
	                String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
	                // convert into JSONArray
	                JSONArray jsonArray = new JSONArray(newVerJSON);
	                // Only the first element is read. A missing or non-numeric verCode sets
	                // newVerCode to -1 and reports failure.
	                if (jsonArray.length() > 0) {
	                    // convert versionInfo
	                    JSONObject obj = jsonArray.getJSONObject(0);
	                    try {
	                        newVerCode = Integer.parseInt(obj.getString("verCode"));
	                        newVerName = obj.getString("verName");
	                    } catch (Exception e) {
	                        Log.e("LoadActivity.getServerVersion()", e.toString());
	                        newVerCode = -1;
	                        newVerName = "";
	                        return false;
	                    }
	                }
	            } catch (Exception e) {
	                Log.e("LoadActivity.getServerVersion()", e.toString());
	                return false;
	            }
	            return true;
	        }

	        /**
	         * check Authorization
	         */
	        private boolean checkLicense() {
	            // The check passes only when getMacAddress returns a non-empty string and the
	            // first element of "dataArea" has a "result" that parses to 0. Any exception,
	            // including a missing key, counts as failure.
	            boolean bRet = false;
	            try {
	                // get Mac Address
	                if(!"".equals(syrotoUtils.getMacAddress(LoadActivity.this, 0))) {
	                    // get json Data
	                    String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
	                    // convert into JSONArray
	                    JSONObject objRoot = new JSONObject(newVerJSON);
	                    JSONArray jsonArray = objRoot.getJSONArray("dataArea");
	                    if (jsonArray.length() > 0) {
	                        JSONObject obj = jsonArray.getJSONObject(0);
	                        int result = Integer.parseInt(obj.getString("result"));
	                        // set Result to Flag
	                        bRet = (result == 0);
	                    }
	                }
	            } catch (Exception e) {
	                Log.e("LoadActivity.checkLicense()", e.toString());
	                bRet = false;
	            }
	            return bRet;
	        }

	        /**
	         * enter MainActivity
	         */
	        private void enterMain() {
	            // With SyrotoUtils.IS_NEED_CHECKUSER off, the license server is never contacted.
	            if (SyrotoUtils.IS_NEED_CHECKUSER) {
	                // needAuthorize
	                if(checkLicense()) {
	                    // check license success
	                	handlerMessage(ENTER_MAIN);
	                } else {
	                    // check license fail
	                	handlerMessage(AUTH_FAIL);
	                }

	            } else {
	                // no need authorize
	            	handlerMessage(ENTER_MAIN);
	            }
	        }
	    }
}
