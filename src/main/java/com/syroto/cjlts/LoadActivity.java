/*
 * Startup screen that decides whether to update the app, show a network or user-check error, or
 * open MainActivity. onCreate starts a CheckThread at once, unless Wi-Fi is off and IS_WIFI_MAC is
 * set; then it turns Wi-Fi on and starts the thread from the enabled broadcast. The thread works
 * off the UI thread and posts a code from 0 to 3 to the Handler. handleMessage then shows an
 * error, starts the update download, or opens the main screen. The thread writes the server
 * version into newVerCode and newVerName, and a download that ends in IOException falls back to
 * the same entry check.
 */
package com.syroto.cjlts;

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
 * 登录页面，主要用于检查版本和升级新版本，验证信息
 * 
 */
public class LoadActivity extends Activity implements Handler.Callback {

	/**
	 * Set by getServerVersion from the first array element's "verCode"; stays 0 when the server
	 * returns an empty array and becomes -1 when parsing fails.
	 */
	private int newVerCode = 0; // 新版本号;
	private String newVerName = ""; // 新版本的版本名称
	/**
	 * Once set, dispatchKeyEvent turns the centre, back and enter keys into a process exit.
	 */
	private boolean errorShowFlag = false; // 错误提示显示标志
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private ImageView imgLoadView;
	private AnimationDrawable loadAnimation;
	private ProgressDialog pBar;
	private Handler handler;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_load);

		findViewsById();
		
		handler = new Handler(this);		
		wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				b.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifi_state = b.getInt(WifiManager.EXTRA_WIFI_STATE);
				// Only the fully enabled state acts, so intermediate states keep the receiver
				// waiting; unregistering first stops a later enabled broadcast from starting a
				// second check.
				if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		if(!wifiMgr.isWifiEnabled() && syrotoUtils.IS_WIFI_MAC) {
			this.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true); 
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView)findViewById(R.id.load_imgView);
		// The cast needs the view's background in activity_load to be an AnimationDrawable.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// Starting the animation is posted so it runs once the view is attached to the window
		// rather than during onCreate.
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
		// Finishing on stop removes this screen from the back stack once the installer or the main
		// screen covers it.
		finish();
	}



	/**
	 * 显示下载更新文件的提示框
	 */
	protected void showProgressBar() {
		// Called from handleMessage code 1, so the dialog is built on the UI thread before
		// downAppFile starts its worker.
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 4: 更新文件下载地址
		String path = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, LoadActivity.this);
		downAppFile(path);
	}

	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000);
					// getContentLength gives -1 when the server sends no length, and the bar
					// maximum is set from the same value.
					long length = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);


					InputStream is = conn.getInputStream();

					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					// The package is saved in app-private storage, then made world-readable so the
					// package installer can open it through the file URI.
					File file = new File(LoadActivity.this.getFilesDir(),
							"Syroto_Book01_cjlts.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(file);

					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					BufferedInputStream bis = new BufferedInputStream(is);
					// The loop ends when read returns -1 at end of stream; count is cumulative,
					// e.g. 3000 bytes set progress to 1024, 2048, then 3000.
					while ((ch = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						pBar.setProgress(count);
					}
					conn.disconnect();
					fileOutputStream.close();
					bis.close();
					is.close();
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
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// The screen closes right after handing the file to the installer.
		finish();
	}

	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);	
		loadAnimation.stop();
		// Replaces the animated background with its first frame, so the error state shows a still
		// image.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();
		if (errorShowFlag && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
			System.exit(0);
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes match the CheckThread constants; any other code is ignored, and returning false
		// leaves the message unmarked as handled.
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
		case 3:
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;

		}
		return false;
	}

	/***
	 * 检查线程
	 * 
	 */
	private class CheckThread extends Thread {

		private final int INTERNET_CONN_FAIL = 0x00;
		private final int TO_UPDATE = 0x01;
		private final int AUTH_FAIL = 0x02;
		private final int ENTER_MAIN = 0x03;
		private Handler handler;

		public CheckThread(Handler newHandler) {
			this.handler = newHandler;
		}

		@Override
		public void run() {
			// With no network, code 0 is sent without contacting the server.
			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}
		}

		/**
		 * 检测是否升级
		 * 
		 */
		private void checkToUpdate() {

			// 先从服务器查回新的版本号保存在newVerCode内部变量中
			if (getServerVersion()) {
				// 获取当前应用的版本号
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// 判定应用是否应该升级
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				// A failed version fetch still goes on to entry, so a server outage does not block
				// startup.
				enterMain();
			}
		}

		/**
		 * 进入程序的主界面
		 * 
		 */
		private void enterMain() {
			// When IS_NEED_CHECKUSER is false the licence request is skipped entirely.
			if(syrotoUtils.IS_NEED_CHECKUSER) {
				if (checkLicense()) {
					//进入主界面
					handlerMessage(ENTER_MAIN);
				} else {
					handlerMessage(AUTH_FAIL);
				}
			} else {
				handlerMessage(ENTER_MAIN);
			}
		}

		/**
		 * The message is queued to the UI-thread handler, so handleMessage runs after this method
		 * returns.
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}	

		private boolean getServerVersion() {
			try {
				// 3: 版本信息地址
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				// Expects a JSON array whose first object holds a numeric "verCode" string and
				// "verName"; e.g. "12" against installed 11 leads to TO_UPDATE. An empty array
				// returns true with newVerCode unchanged.
				JSONArray jsonArray = new JSONArray(newVerJSON);
				if (jsonArray.length() > 0) {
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

		private boolean checkLicense() {
			try {
				String macstr = syrotoUtils.getMacAddress(LoadActivity.this, 0);
				// The user check is sent only when a MAC string was obtained; otherwise the method
				// falls through to false.
				if (macstr != "") {
					// 2: 用户验证地址
					String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject myJSON = new JSONObject(newVerJSON);
					// Expects {"dataArea":[{"result":"0"}]}; a result of 0 passes, and any other
					// value, an empty array or an exception fails the check.
					JSONArray jsonArray = myJSON.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						if (Integer.parseInt(obj.getString("result")) == 0) {
							return true; // 用户验证通过
						} else {
							return false;
						}
					}
				}
			} catch (Exception ex) {
				Log.e("LoadActivity.checkLicense()", ex.toString());
			}
			return false;
		}
	}
	
}
