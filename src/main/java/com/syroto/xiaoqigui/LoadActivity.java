/*
 * Shows a looping load animation while a CheckThread works off the UI thread: it tests the
 * network, fetches the server's version JSON, optionally checks a license, and posts one of four
 * result codes to a Handler. handleMessage then shows an error page, starts an update download, or
 * opens MainActivity. If Wi-Fi is off and SyrotoUtils.IS_WIFI_MAC is set, Wi-Fi is switched on and
 * the check waits for a broadcast saying it is enabled. An update APK is saved to private storage
 * and checked with isSignedLikeThisApp before the system installer is launched. If the download
 * fails, the code falls back to the normal license and main-screen path.
 */
package com.syroto.xiaoqigui;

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
import com.syroto.xiaomaoqiu.R;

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

public class LoadActivity extends Activity implements Handler.Callback {
	
	private ImageView imgLoadView;
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private AnimationDrawable loadAnimation;
	private ProgressDialog pBar;
	//临时保存从服务器上获得的新版本的versionCode和versionName
	private int newVerCode = 0;
	private String newVerName = "";
	//标记停留在错误提示页面，此时按OK键与按返回键都会读超出错误页面，退出应用程序
	private boolean errorShowFlag = false;
	private Handler handler;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	/**
	 * Started from one of two places, either directly in onCreate or from the Wi-Fi receiver, and
	 * only one of them runs for a given onCreate.
	 */
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		// The Handler is created on the UI thread with this activity as its callback, so codes
		// sent from worker threads reach handleMessage on the main thread.
		handler = new Handler(this);
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				//返回状态为包括变化前的状态	
				Bundle bundle = intent.getExtras();
				bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				// Only the new state is read, so in-between states such as ENABLING are ignored
				// and the receiver keeps waiting.
				int wifi_state = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);   
				if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
					// Unregistering before starting the thread means later Wi-Fi broadcasts cannot
					// start a second check.
					unregisterReceiver(wifiStateReceiver);
					checkThread =  new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		
		// The check is deferred only when both conditions hold. Otherwise it starts at once, and
		// CheckThread's network test decides what happens.
		if(!(wifiMgr.isWifiEnabled()) && SyrotoUtils.IS_WIFI_MAC){
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		}else{
			checkThread =  new CheckThread(handler);
			checkThread.start();
		}
	}

	/**
	 * 找到各个view的组件
	 * */
	private void findViewsById() {
		errorPanel = (LinearLayout)findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// Posting defers start() until the view is attached and laid out, so the frame animation
		// actually runs.
		imgLoadView.post(new Runnable() {
			public void run() {
				loadAnimation.start();
			}
		});
	}
	
	/**
	 * 用户在加载或更新界面返回主页或其他应用时,结束此页面
	 * */
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving this screen ends it, and reopening the app repeats the whole check from
		// onCreate.
		finish();
	}
	
	/**
	 * 显示更新程序的进度条
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 4: 下载APK的地址类型
		String downApkURL = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this);
		downAppFile(downApkURL);
	}
	
	/**
	 * 从服务器下载新的APK文件
	 * */
	protected void downAppFile(final String path) {
		// The dialog is shown on the UI thread before the worker starts, and the worker then sets
		// its max and progress.
		pBar.show();
		new Thread() {
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					long length = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int)length);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					// The file has a fixed name in the app's files directory, so each download
					// overwrites the previous one.
					File file = new File(LoadActivity.this.getFilesDir(), "Syroto_Book01_xiaoqigui.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int count = 0;
					int total = 0;
					// read returns -1 at end of stream, which ends the loop. total counts bytes so
					// far, so it reaches the bar's max when the full reported length has arrived.
					while ((count = bufferedInputStream.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, count);
						total += count;
						pBar.setProgress(total);
					}

					conn.disconnect();
					fileOutputStream.close();
					bufferedInputStream.close();
					is.close();
					// The file is made world-readable so the separate installer can open it
					// through a file Uri.
					file.setReadable(true, false);
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						file.delete();
						throw new IOException("update not signed like this app");
					}
					// installNewApk launches the installer and finishes this activity.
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
	
	/**
	 * 安装新的APK文件
	 * */
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// A file Uri combined with the APK MIME type opens the system package installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
	
	/**
	 * 将错误消息文本以及imageview显示在屏幕中央，并停止动画
	 * */
	private void showErrorMessage(int resId){
		txtErrorMsg.setText(getString(resId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		// Resetting the background replaces the stopped animation with a fixed frame.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}
	
	/**
	 * 返回和按确定键时根据出错状态退出应用程序
	 * */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		int keycode = event.getKeyCode();
		// While the error page is shown, OK, Back and Enter end the process. Every other key, and
		// every key when there is no error, goes through normal dispatch.
		if (errorShowFlag && (keycode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keycode == KeyEvent.KEYCODE_BACK
				|| keycode == KeyEvent.KEYCODE_ENTER)) {
			System.exit(0);
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 程序加载更新的线程，检查网络与是否需要更新，若需要更新
	 * 显示进度条到服务器下载APK进行更新，若无需更新则进入主程序
	 * */
	private class CheckThread extends Thread{
		/**
		 * These codes must match the case labels in handleMessage.
		 */
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler = null;
		
		public CheckThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// With no network, code 0 is sent and neither the version nor the license is checked.
			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this)){
				handlerMessage(INTERNET_CONN_FAIL);
			}else{
				checkToUpdate();
			}			
		}

		/**
		 * 检查是否需要更新
		 * */
		private void checkToUpdate() {
			// An update is offered only when the fetch succeeds and the server code is strictly
			// higher. For example, server 5 against current 4 gives TO_UPDATE, while 4 against 4
			// goes to enterMain. A failed fetch also goes to enterMain.
			if(getServerVersion()){
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				if(newVerCode > currentCode){
					handlerMessage(TO_UPDATE);
				}else{
					enterMain();
				}
			}else{
				enterMain();
			}
		}

		/**
		 * 传递消息给handler处理
		 * */
		private void handlerMessage(int what){
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
			super.run();
		}
		
		/**
		 * 从服务器获取最新的版本信息
		 * */
		private boolean getServerVersion() {
			try {
				// 3: 版本信息的地址类型
				String newVerJSON = syrotoUtils.getJSONData(
						syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array leaves newVerCode as it was, yet the method still reports
				// success.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						// verCode arrives as a string. If it is not numeric, both fields are reset
						// and failure is reported.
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
		 * 通过MAC地址检查是否被授权使用
		 * */
		private boolean checkLicense(){
			// Starts false, so an exception, an empty dataArea or a non-zero result all yield
			// false.
			boolean isContinue = false;
			try {
				if (syrotoUtils.getMacAddress(LoadActivity.this, 0) != "") {
					// 2: 授权校验的地址类型
					String authJSON = syrotoUtils.getJSONData(
							syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject jsonObject = new JSONObject(authJSON);
					JSONArray jsonArray = jsonObject.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						// A result of 0 means licensed. Any other value keeps isContinue false.
						int result = Integer.parseInt(obj.getString("result"));
						if (result == 0) {
							isContinue = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return isContinue;
		}
		
		
		/**
		 * 进入主画面
		 * */
		private void enterMain(){
			// 是否需要检查授权提示，在BroadinUtils里进行定义
			if (SyrotoUtils.IS_NEED_CHECKUSER) {
				// With checking on, a failed license shows the auth error page instead of the main
				// screen.
				if(checkLicense()){
					handlerMessage(ENTER_MAIN);
				}else{
					handlerMessage(AUTH_FAIL);
				}
			}else{
				handlerMessage(ENTER_MAIN);
			}
		}
	}
	
	/**
	 * 根据checkThread线程的运行结果来处理界面的显示,界面按返回键退出处理在dispatchKeyEvent(KeyEvent event)
	 * */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// 网络连接失败
		case 0:
			showErrorMessage(R.string.load_internet_fail);
			break;
		// 更新apk文件
		case 1:
			showProgressBar();
			break;
		// 授权失败
		case 2:
			showErrorMessage(R.string.load_auth_fail);
			break;
		// 进入主画面
		case 3:
			// Finishing the loader means Back from MainActivity does not return here.
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which by default does
		// nothing.
		return false;
	}
}
