/*
 * Runs the launch screen: it may first switch Wi-Fi on, then a background thread checks the
 * network, compares the server's version code with the installed one and optionally checks a
 * licence. The thread reports the outcome as one of four message codes through a Handler, and
 * handleMessage runs on the UI thread to show an error panel, start an update download or open
 * MainActivity. A downloaded APK is handed to the installer only when its package name and
 * signature set match this app; otherwise it is deleted. After an error is shown, confirm and back
 * keys end the process.
 */
package com.syroto.lbqdbb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadActivity extends Activity implements Handler.Callback {

	// 新版本代码
	private int newVerCode = 0;
	// 新版本名称
	private String newVerName = "";
	// 动画
	private AnimationDrawable loadAnimation;
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private ImageView imgLoadView;
	private Handler handler;
	private ProgressDialog pBar;
	/**
	 * Set only by showErrorMessage; dispatchKeyEvent reads it to decide whether confirm and back
	 * keys end the process.
	 */
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	//启动的时候判断wifi是否开启
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	/**
	 * The version check starts from only one of two places: the Wi-Fi receiver, or the else branch
	 * below when Wi-Fi is already on or IS_WIFI_MAC is false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_load);
		findViewsById();
		// The Handler is created on the UI thread in onCreate, so handleMessage runs there even
		// though CheckThread posts from a background thread.
		handler = new Handler(this);
		wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		//广播
		wifiStateReceiver = new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				// This fires on every Wi-Fi state change; only the ENABLED state starts the check,
				// and the receiver is unregistered first so the check starts just once.
				Bundle extras = intent.getExtras();
				int beforeState = extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int afterState = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
				if(afterState == WifiManager.WIFI_STATE_ENABLED) {
					LoadActivity.this.unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// The receiver is registered before setWifiEnabled so the ENABLED broadcast that follows
		// is not missed.
		if(!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC){
			registerReceiver(wifiStateReceiver,
					new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		} else {
			//启动线程
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	/**
	 * 设置控件
	 */
	private void findViewsById() {
		errorPanel = (LinearLayout) this.findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) this.findViewById(R.id.errorText);
		imgLoadView = (ImageView) this.findViewById(R.id.load_imgView);
		// The cast needs the image view's background to be an AnimationDrawable; any other
		// drawable throws ClassCastException here.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// Posting defers the start until the view is attached to the window.
		imgLoadView.post(new Runnable() {

			@Override
			public void run() {
				loadAnimation.start();
			}
		});

	}

	/**
	 * These codes must stay equal to the case labels 0–3 in handleMessage, which switches on the
	 * raw numbers.
	 */
	private class CheckThread extends Thread {

		private final int INTERNET_CONN_FAIL = 0; // 网络连接失败
		private final int TO_UPDATE = 1; // 跳转到升级页面
		private final int AUTH_FAIL = 2; // 认证失败
		private final int ENTER_MAIN = 3; // 进入主界面
		private Handler handler;

		public CheckThread(Handler hand) {
			this.handler = hand;
		}

		@Override
		public void run() {
			// With no network the server is never contacted and only code 0 is sent.
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}
		}

		/**
		 * An update is offered only when the server code is strictly greater; for example, server
		 * 5 against installed 4 gives TO_UPDATE, and 4 against 4 goes to enterMain. A failed
		 * version read also goes to enterMain, so an unreachable update server does not block
		 * startup.
		 */
		private void checkToUpdate() {
			if (getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance().getVerCode(
						LoadActivity.this);
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				enterMain();
			}
		}

		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			this.handler.sendMessage(msg);
			super.run();
		}

		/**
		 * Expects a JSON array whose first object has a verCode string that parses as an int, plus
		 * a verName. An empty array still returns true with newVerCode left at 0. Unreadable
		 * fields set -1 and return false, and any request or parse error returns false.
		 */
		private boolean getServerVersion() {
			boolean success = false;
			try {
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION,LoadActivity.this));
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
						return success;
					}
				}
				success = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return success;
		}

		/**
		 * Expects an object whose dataArea array starts with an element whose result is "0"; any
		 * other value, an empty array or an exception means not licensed.
		 */
		private boolean checkLicense() {
			boolean licensed = false;
			try {
				if (syrotoUtils.getMacAddress(LoadActivity.this,0) != "") {
					String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2,LoadActivity.this));
					JSONObject rootJSON = new JSONObject(newVerJSON);
					JSONArray jsonArray = rootJSON.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						int result = Integer.parseInt(jsonArray
								.getJSONObject(0).getString("result"));
						if (result == 0) {
							licensed = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return licensed;
		}

		private void enterMain() {
			if(SyrotoUtils.IS_NEED_CHECKUSER) {
				if (checkLicense()) {
					handlerMessage(ENTER_MAIN);
				} else {
					handlerMessage(AUTH_FAIL);
				}
			} else {
				handlerMessage(ENTER_MAIN);
			}
		}
	}

	/**
	 * Finishing on stop means that launching the installer or MainActivity, or leaving the app,
	 * removes the launch screen from the back stack.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish(); // 结束当前Activity
	}

	/**
	 * 进度条提示升级
	 */
	protected void showProgressBar() {
		// The dialog is only built here; downAppFile shows it, and it is reached from
		// handleMessage on the UI thread.
		pBar = new ProgressDialog(this);
		pBar.setTitle(this.getString(R.string.load_update_bar_tit));
		pBar.setMessage(this.getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,this));
	}

	/**
	 * Apk文件的下载
	 */
	protected void downAppFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				try {
					URL url1 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
					conn.setConnectTimeout(5000);
					long length = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					InputStream inStream = conn.getInputStream();
					if (inStream == null) {
						throw new RuntimeException("isStream is null");
					}
					// A fixed name in the app's private files directory, so each download
					// overwrites the previous one.
					File file = new File(LoadActivity.this.getFilesDir(), 
					                      "Syroto_Book01_lbqdbb.apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(inStream);
					byte[] buffer = new byte[1024];
					int len;
					int total = 0;
					while ((len = bis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
						total += len;
						pBar.setProgress(total);
					}
					conn.disconnect(); // 断开连接
					fos.close(); // 关闭流
					bis.close();
					inStream.close();
					// Makes the file readable by all apps so the system installer, which runs in
					// another process, can open it.
					file.setReadable(true, false);
					if (isSignedLikeThisApp(file)) {
						installNewApk(file);
					} else {
						file.delete();
					}
					pBar.dismiss(); // 下载完毕结束进度条对话框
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
	 * Both signature arrays are sorted by their character form so that order does not matter;
	 * Arrays.equals then also requires equal lengths. A missing archive, missing signatures,
	 * another package name or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] own = installed.signatures;
			Signature[] other = archive.signatures;
			if (own == null || own.length == 0) {
				return false;
			}
			Arrays.sort(own, new java.util.Comparator<Signature>() {
				public int compare(Signature a, Signature b) {
					return a.toCharsString().compareTo(b.toCharsString());
				}
			});
			Arrays.sort(other, new java.util.Comparator<Signature>() {
				public int compare(Signature a, Signature b) {
					return a.toCharsString().compareTo(b.toCharsString());
				}
			});
			return Arrays.equals(own, other);
		} catch (Exception e) {
			Log.e("LoadActivity.isSignedLikeThisApp()", e.toString());
			return false;
		}
	}

	/**
	 * 安装新的apk
	 */
	protected void installNewApk(File file) {
		// ACTION_VIEW with the APK MIME type hands the file to the system installer, and the
		// launch screen is closed.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:// 网络连接失败
			this.showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:// 跳转到升级页面
			this.showProgressBar();
			break;
		case 2:// 认证失败
			this.showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:// 进入主界面
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Stops the animation, shows a still frame and sets the flag that dispatchKeyEvent reads.
	 */
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(this.getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Until an error is shown, every key takes the normal path; afterwards, centre, back and
		// enter call System.exit(0).
		int keyCode = event.getKeyCode();
		boolean result = true;
		if (errorShowFlag) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENTER:
				System.exit(0);
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
