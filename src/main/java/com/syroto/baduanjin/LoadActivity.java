/*
 * Splash activity that runs startup checks off the UI thread and reports the outcome back as
 * message codes. CheckThread first checks that a network is available, then reads the server
 * version. If the server reports a newer version, code 1 triggers a download and install of a new
 * APK on another thread. Otherwise it checks the license, if required, and sends code 3 to open
 * MainActivity. Code 0 or 2 shows an error panel, after which confirm or back keys exit the
 * process. When IS_WIFI_MAC is set and WiFi is off, the checks wait until WiFi reports enabled.
 */
package com.syroto.baduanjin;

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

/**
 * 加载启动页
 *
 */
public class LoadActivity extends Activity implements Handler.Callback {

	private Handler handler;
	private ImageView imgLoadView;
	private AnimationDrawable loadAnimation;
	/**
	 * Written by getServerVersion on the check thread and compared in checkToUpdate; it is set to
	 * -1 when the server fields cannot be parsed.
	 */
	private int newVerCode = 0;// 自动更新 
	private String newVerName = ""; // 自动更新 
	private ProgressDialog pBar;
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	/**
	 * Set only by showErrorMessage; once true, dispatchKeyEvent exits the process on confirm or
	 * back keys.
	 */
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;
	/**
	 * 初始化界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		handler = new Handler(this);
		
		wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras(); 
			extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
			int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
			switch(state){
				case WifiManager.WIFI_STATE_ENABLED:
					// WiFi is up: stop listening and start the checks
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();	
					break;
			}
		}};
		// The receiver is registered before WiFi is switched on, so the ENABLED broadcast cannot
		// be missed. In every other case the checks start at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC){
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		}else{
			checkThread = new CheckThread(handler);
			checkThread.start();
			
		}

	}

	/**
	 * 控件映射
	 */
	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView)findViewById(R.id.load_imgView);
		
		loadAnimation = (AnimationDrawable)imgLoadView.getBackground();
		// Starting is posted to the view's queue so it runs after the view is laid out rather than
		// inside onCreate.
		imgLoadView.post(new Runnable(){
			@Override
			public void run(){
				loadAnimation.start();
			}
		});
		
	}

	/**
	 * Activity Stop 事件
	 */
	@Override
	protected void onStop(){
		super.onStop();
		// Finishing on stop means the splash screen never comes back when the user returns.
		finish();
	}
	
	/**
	 * 版本更新进度条
	 */
	protected void showProgressBar() {
		// The dialog is only built here; downAppFile shows it before starting the download thread.
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, LoadActivity.this));
	}

	/**
	 * 版本更新安装包下载
	 * 
	 * @param path
	 *            安装包地址
	 */
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					long len = conn.getContentLength();// 获取文件大小
					// The maximum is the length the server reports, which HttpURLConnection gives
					// as -1 when the length is unknown.
					pBar.setMax(conn.getContentLength());// 设置进度条的最大刻度

					// 下载文件流
					Log.isLoggable("DownTag", (int) len);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					File file = new File(
							LoadActivity.this.getFilesDir(),
							"Syroto_Brolife_BaDuanJin.apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int ch = 0;
					int count = 0;
					// Copies up to 1024 bytes per read and adds each chunk to count, so progress
					// is measured in bytes against the same scale as max; for example, a 3000-byte
					// file with full reads steps through 1024, 2048 and 3000.
					while ((ch = bis.read(buf)) > 0) {
						fos.write(buf, 0, ch);
						count += ch;
						pBar.setProgress(count);
					}
					conn.disconnect();
					fos.close();
					bis.close();
					is.close();
					// Made readable by everyone because the APK sits in the app's private files
					// directory and is handed to another activity by file URI.
					file.setReadable(true, false);
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						file.delete();
						throw new IOException("update not signed like this app");
					}
					installNewApk(file);
					pBar.dismiss();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.dismiss();
					// A new CheckThread object is used only to call enterMain on this download
					// thread, so a failed update falls through to the license check.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	/**
	 * 版本更新安装
	 * 
	 * @param file
	 *            安装包
	 */
	protected void installNewApk(File file) {
		// ACTION_VIEW with the APK MIME type opens the system installer; the splash then finishes.
		Intent mIntent = new Intent();
		mIntent.setAction(Intent.ACTION_VIEW);
		mIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(mIntent);
		finish();
	}
	
	/**
	 * 显示错误信息，并停止加载动画
	 * @param msgTxt 错误信息资源ID
	 */
	private void showErrorMessage(int msgTxt){
		txtErrorMsg.setText(getString(msgTxt));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		// Replaces the running animation with a single static frame.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		int keyCode=event.getKeyCode();
		boolean retVal=false;
		// Before an error is shown, every key takes the normal dispatch path; afterwards, center,
		// back and enter end the process.
		if(errorShowFlag &&( keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER )){
			System.exit(0);
			retVal = true;
		}else{
			return super.dispatchKeyEvent(event);
		}
		return retVal;
	}
	
	
	/**
	 * 错误处理机
	 * 
	 * @param msg-
	 *            消息
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		Intent in = null;
		// Cases 0 to 3 must match the constants declared in CheckThread.
		switch (msg.what) {
		case 0:
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:
			showProgressBar();
			break;
		case 2:
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3: // 授权成功，进入主程序
			in = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(in);
			finish();
			break;
		default:
			break;
		}

		// result is never changed, so the method always returns false.
		return result;
	}

	/**
	 * 授权版本 检查线程
	 * 
	 */
	private class CheckThread extends Thread {

		/**
		 * These values are the what codes that handleMessage switches on.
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
			// With no network, code 0 is sent and neither the version check nor the license check
			// runs.
			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this)){
				handlerMessage(INTERNET_CONN_FAIL);
			}else{
				checkToUpdate();
			}
		}

		/**
		 * 向服务器端检查当前系统版本，进行相应处理
		 */
		private void checkToUpdate() {
			// 检查升级
			if (getServerVersion()) {// 成功获取版本信息，判断是否升级
				int vercode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// Updates only on a strictly greater code; for example, server 5 against installed
				// 5 goes to enterMain.
				if (newVerCode > vercode) {// 升级
					handlerMessage(TO_UPDATE);// 显示升级提示
				} else {// 不升级，直接进行是否授权判断
					// 检查授权
					enterMain();
				}
				
			} else {// 无法获取版本信息
				// 检查授权
				enterMain();
			}
		}

		/**
		 * 警示机
		 * 
		 * @param msgWhat-
		 *            需要发出的消息
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		private boolean getServerVersion() {
			boolean result = false;
			try {
				JSONArray jsonArray = null;
				// Expects a JSON array whose first object holds verCode and verName as strings;
				// any network or JSON error returns false.
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION,LoadActivity.this));
				jsonArray = new JSONArray(newVerJSON);
				// An empty array still returns true with newVerCode unchanged, so checkToUpdate
				// compares the installed version against the previous value.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()",e.toString());
						newVerCode = -1;
						newVerName = "";
						result = false;
						return result;
					}
				}
				result = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return result;
		}
		
		/**
		 * 授权检查
		 * 
		 */
		private boolean checkLicense() {
			boolean isLicensed = false;
			try {
				// With an empty MAC address no request is made and the result stays unlicensed.
				if(!"".equals(syrotoUtils.getMacAddress(LoadActivity.this, 0))){
						// Expects an object whose dataArea array has a first element with result
						// "0" for licensed; any other code or parse error leaves false.
						String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2,LoadActivity.this));
						JSONArray jsonArray = new JSONObject(newVerJSON)
								.getJSONArray("dataArea");
						if (jsonArray.length() > 0) {
								int retCode = Integer.parseInt(jsonArray.getJSONObject(0)
								.getString("result"));
								if (retCode == 0) {
									isLicensed = true;
								}
					       }
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()",e.toString());
			}
			return isLicensed;
		}
		
		/**
		 * 授权检查
		 */
		private void enterMain(){
			// When IS_NEED_CHECKUSER is off, the license request is skipped and the main screen
			// opens directly.
			if(SyrotoUtils.IS_NEED_CHECKUSER){
				if(checkLicense()){//已授权,进入主程序
					handlerMessage(ENTER_MAIN);
				}else{//没有授权，显示登录界面，并退出系统
					handlerMessage(AUTH_FAIL);
				}
			}else{
				//直接进入程序
				handlerMessage(ENTER_MAIN);
			}
		}
	}
}
