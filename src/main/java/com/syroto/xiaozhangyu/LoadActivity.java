/*
 * Shows a loading screen that checks for an update and may also check a license before opening
 * MainActivity. onCreate may first turn Wi-Fi on and wait for it, and then starts a CheckThread.
 * That thread checks the network, compares the server's version code with the installed one and
 * may run the license check. It sends the outcome as a message code to the handler, which shows an
 * error, starts the APK download or opens MainActivity. The download runs on its own thread and
 * hands a verified APK to the system installer. If the download fails, it goes on as if there were
 * no update.
 */
package com.syroto.xiaozhangyu;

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
	 * Written on the check thread by getServerVersion and read by checkToUpdate; set to -1 when
	 * the server's fields cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	/**
	 * Set by showErrorMessage; once true, dispatchKeyEvent ends the process on the confirm or back
	 * keys.
	 */
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private ProgressDialog pBar;
	private Handler handler;
	private Thread checkThread = null;
	private ImageView imgLoadView;
	private AnimationDrawable loadAnimation;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        findViewsById();
        handler = new Handler(this);
        // 获取WifiManager
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Starts the check only once Wi-Fi reports enabled, and unregisters itself first so later
        // Wi-Fi state changes cannot start a second CheckThread.
        wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
		        int preWifiStatus = bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
		        int nowWifiStatus = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
		  		if(nowWifiStatus == WifiManager.WIFI_STATE_ENABLED) {    
					unregisterReceiver(wifiStateReceiver);
		        	checkThread = new CheckThread(handler);                 
		    		checkThread.start();
		        } 
			}
		};
		// The screen waits for Wi-Fi only when it is off and IS_WIFI_MAC is set; in every other
		// case, even with Wi-Fi off, the check starts at once.
		if(!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			//用Broadcast 一直监听wifi打开完成后处理。
        	registerReceiver(wifiStateReceiver,new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)); 
        	wifiMgr.setWifiEnabled(true);
		}
		else {
			checkThread = new CheckThread(handler);                 
    		checkThread.start();
		}
    }

    private void findViewsById() {
    	errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
    	txtErrorMsg = (TextView) findViewById(R.id.errorText);
    	imgLoadView = (ImageView) findViewById(R.id.load_imgView);
    	// The load image's background must be an AnimationDrawable or this cast fails.
    	loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
    	// Starting the animation is posted to the view's queue so it runs after the view is
    	// attached rather than during onCreate.
    	imgLoadView.post(new Runnable() {
    		@Override
    		public void run() {
    			loadAnimation.start();
    		}
    	});
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen finishes it, so navigating back never returns to the loader.
		finish();		
	}
    
	/**
	 * 更新程序：下载客户端新版本
	 */
    protected void showProgressBar() {
		// 构造软件下载对话框  
		pBar = new ProgressDialog(this);    
		pBar.setTitle(getString(R.string.load_update_bar_tit)); 
		pBar.setMessage(getString(R.string.load_update_bar_content));  
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog must be built before downAppFile, which shows it and sets its maximum and
		// progress.
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this));
	}
	protected void downAppFile(final String path){ 
		pBar.show(); 
		new Thread(){ 
			@Override
			public void run() {
				try{ 
					URL url = new URL(path);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000); 
					long lengthOfFile = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int)lengthOfFile);  
					InputStream is = conn.getInputStream();	
					if(is == null)
						throw new RuntimeException("isStream is null");	
					// The name is fixed and the file sits in the app's private files directory, so
					// each download overwrites the last one.
					File file = new File(LoadActivity.this.getFilesDir(), "Syroto_Book01_xiaozhangyu" + ".apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buffer = new byte[1024];
					int len ;
					int total=0; 
					// Copies in chunks of up to 1024 bytes; total is the running byte count shown
					// as progress, e.g. three full reads give 3072.
					while((len =bis.read(buffer)) > 0){
						fos.write(buffer, 0, len); 
						total+=len; 
						pBar.setProgress(total);
					}
				
					conn.disconnect();
					fos.close(); 
					bis.close(); 
					is.close();	
					// Made readable by all apps so the system installer, a separate app, can open
					// the file in private storage.
					file.setReadable(true, false);
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						file.delete();
						// Throwing IOException sends a bad signature down the same catch path as a
						// network failure: the dialog is dismissed and start-up goes on.
						throw new IOException("update not signed like this app");
					}
					
					installNewApk(file);
					pBar.dismiss();
				} 
				catch (ClientProtocolException e) { 
					e.printStackTrace(); 
				} 
				catch (IOException e) { 
					e.printStackTrace(); 
					pBar.dismiss();
					// Goes on as if there were no update. enterMain runs right here on the
					// download thread, so any license check also runs here before ENTER_MAIN or
					// AUTH_FAIL is posted.
					new CheckThread(handler).enterMain();
				} 
			} 
		}.start(); 
	} 
	
	/**
	 * 安装新下载好的APK
	 * @param file
	 */
	protected void installNewApk(File file){	
		Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_VIEW); 
		// A file URI with the package-archive type opens the system install screen; the loader
		// then finishes.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
		startActivity(intent); 
		finish();
	}
	
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		//隐藏读取动画,并置成初始化图片
		loadAnimation.stop();
		// Swaps the animation for its static first frame so the error panel sits over a still
		// image.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean result = false;
		// Only while an error is shown do these three keys kill the process; otherwise every key
		// is dispatched normally.
		if(errorShowFlag && (keyCode==KeyEvent.KEYCODE_DPAD_CENTER 
				|| keyCode==KeyEvent.KEYCODE_BACK 
				|| keyCode==KeyEvent.KEYCODE_ENTER)){
			System.exit(0);
			result = true;
		} else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// These codes match the constants in CheckThread: 0 means no network, 1 an update, 2 a
		// failed license and 3 go to the main screen.
		switch (msg.what) {
		case 0:
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:
			// 有新版本，展示显示进度条
			showProgressBar();
			break;
		case 2:
			// 鉴权失败，显示信息
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			// 鉴权成功，默认返回
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run too, which for a plain Handler
		// does nothing.
		return false;
	}

	/**
	 * Runs the checks off the UI thread and reports only through handler messages, since views can
	 * be touched only on the UI thread.
	 */
	private class CheckThread extends Thread {
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler;

		public CheckThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// 检查网络是否正常
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this))
				handlerMessage(INTERNET_CONN_FAIL);
			else
				checkToUpdate(); // 检查版本更新情况
		}

		// 检查版本更新情况
		private void checkToUpdate() {
			// 获取服务器最新版本信息成功？
			if (getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance().getVerCode(
						LoadActivity.this);

				// 服务器版本是否发生变化？
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				// 无法获取服务器版本号，进入主页面
				enterMain();
			}
		}

		// 发送消息
		private void handlerMessage(int msgWhat) {
			// The handler was created in onCreate on the main thread, so this message is handled
			// there by handleMessage.
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		// 获取服务端版本信息
		private boolean getServerVersion() {
			String newVerJSON;
			boolean resultVal = false;

			try {
				newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(
						syrotoUtils.UPDATE_VERSION, LoadActivity.this));

				// 解析JSON数据包，取得当前版本信息
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array still counts as success but leaves newVerCode at its current
				// value, initially 0.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// A missing or non-numeric verCode makes the method return false, so
						// checkToUpdate goes straight to enterMain.
						newVerCode = -1;
						newVerName = "";
						return resultVal;
					}
				}
				resultVal = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return resultVal;
		}

		/**
		 * Expects an object whose dataArea array has a first element with result "0". An empty
		 * array, any other result, or any exception gives false.
		 */
		private boolean checkLicense() {
			// 检查用户是否鉴权过...
			String newVerJSON;
			boolean resultVal = false;

			try {
				if (syrotoUtils.getMacAddress(LoadActivity.this,
						0) != "") {
					newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(
							2, LoadActivity.this));

					// 解析JSON数据包，取得鉴权结果
					JSONArray jsonArray = new JSONObject(newVerJSON)
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						int result = Integer.parseInt(jsonArray.getJSONObject(0)
								.getString("result"));
						if (result == 0)
							resultVal = true;
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return resultVal;
		}

		// 进入程序的主界面
		private void enterMain() {
			// The IS_NEED_CHECKUSER flag decides whether the license request is made at all;
			// without it the app always proceeds to the main screen.
			if (SyrotoUtils.IS_NEED_CHECKUSER) {// 需要检查用户信息
				if (checkLicense())
					handlerMessage(ENTER_MAIN);
				else
					handlerMessage(AUTH_FAIL);
			} else {
				handlerMessage(ENTER_MAIN);
			}
		}
	}
}
