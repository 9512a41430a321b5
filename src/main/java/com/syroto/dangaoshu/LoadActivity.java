/*
 * Runs the start-up screen: it checks the network, asks a server for the newest version, and
 * either downloads and installs an update or goes on to MainActivity. Checking happens on
 * CheckThread, which reports an outcome code through the Handler so handleMessage can react on the
 * UI thread. The codes are 0 for no network, 1 for an update, 2 for a failed licence check and 3
 * for entering the main screen. If WiFi is off and IS_WIFI_MAC is set, the check waits for a
 * WiFi-enabled broadcast first. Errors show a panel, and the centre, Enter or Back key then ends
 * the process.
 */
package com.syroto.dangaoshu;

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
 * 启动版面
 * 
 */
public class LoadActivity extends Activity implements Handler.Callback {

	/**
	 * Built in onCreate with this activity as its callback, so messages sent from CheckThread or
	 * the download thread are handled by handleMessage on the main thread.
	 */
	private Handler handler;

	/** 新版本编号 **/
	private int newVerCode = 0;

	/** 新版本名称 **/
	private String newVerName = "";

	/** 出错时显示的绑定元素 **/
	private LinearLayout errorPanel;

	/** 错误信息显示区 **/
	private TextView txtErrorMsg;

	private ImageView imgLoadView;
	/**
	 * Taken from the ImageView background in findViewsById; showErrorMessage stops it and swaps in
	 * a still frame.
	 */
	private AnimationDrawable loadAnimation;

	/** 异常出现显示标志 **/
	private boolean errorShowFlag = false;
	/** 进度条对象 **/
	private ProgressDialog pBar;
	/** 工具类 **/
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	/**
	 * Listens for WiFi state changes only while waiting for WiFi to come on, and removes itself
	 * once it has seen the enabled state.
	 */
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		// The handler must exist before either branch below creates a CheckThread with it.
		handler = new Handler(this);

		wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

				if (state == WifiManager.WIFI_STATE_ENABLED) {
					// The receiver is unregistered before the thread starts, so a repeated enabled
					// broadcast cannot start a second check.
					unregisterReceiver(wifiStateReceiver);
					
					// WiFi启用后，再创建CheckThread线程
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};

		// With WiFi off and IS_WIFI_MAC set, the receiver is registered before WiFi is switched on
		// so the enabled broadcast is not missed; otherwise the check starts at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			// 先注册
			registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));

			wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	/**
	 * 绑定各UI元素
	 */
	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);

		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// 开始播放动画
		imgLoadView.post(new Runnable() {
			@Override
			public void run() {
				// Started from a posted Runnable so it runs after the view is attached to its
				// window, since an AnimationDrawable started during onCreate may not animate.
				loadAnimation.start();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing here means that leaving this screen ends the start-up activity instead of
		// keeping it on the back stack.
		finish();
	}

	/**
	 * Builds a horizontal progress dialog; downAppFile shows it and fills it while the download
	 * runs.
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		String downloadUrl = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this);
		downAppFile(downloadUrl);
	}

	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					long length = conn.getContentLength();
					// The bar's maximum is the byte count the server reports, and the loop below
					// advances it by bytes written.
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					File file = new File(LoadActivity.this.getFilesDir(),
							"Syroto_Book01_dangaoshu.apk");
					fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buffer = new byte[1024];
					int len = 0;
					int total = 0;
					// Progress is a running byte total; for a 3000-byte file read as 1024, 1024
					// and 952 bytes, the bar reads 1024, 2048 and then 3000.
					while ((len = bis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
						total += len;
						pBar.setProgress(total);
					}
					conn.disconnect();
					fos.close();
					bis.close();
					is.close();
					// Makes the file in the private files directory readable by every app, so the
					// system installer can open it.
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
					// On failure the update is skipped and the licence-or-enter logic runs on this
					// download thread, sending its message through the same handler.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	/**
	 * Hands the APK to the system package installer and closes this screen.
	 */
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	/**
	 * 显示异常发生时的消息
	 */
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);

		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);

		// Makes dispatchKeyEvent treat the centre, Back and Enter keys as a request to quit.
		errorShowFlag = true;
	}

	// 当出错显示时，单击中央、Enter或者Back键时结束程序
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int keyCode = event.getKeyCode();

		// Keys that arrive before an error is shown, and other keys at any time, get normal
		// handling.
		if (errorShowFlag
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
			System.exit(0);
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * 更新检查处理线程
	 * 
	 */
	private class CheckThread extends Thread {
		/**
		 * These values must match the case labels in handleMessage.
		 */
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler = null;

		public CheckThread(Handler hand) {
			this.handler = hand;
		}

		public void run() {
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}
		}

		// 检查需要更新
		private void checkToUpdate() {
			if (getServerVersion()) {
				SyrotoUtils netUtils = SyrotoUtils.getInstance();
				int curVerCode = netUtils.getVerCode(LoadActivity.this);

				// A server code of 5 against an installed code of 4 asks for an update, while 4
				// against 4 goes on to enterMain.
				if (newVerCode > curVerCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				enterMain();
			}

		}

		/**
		 * Posts the outcome to the UI thread; each path through run sends exactly one such
		 * message.
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		// 获取服务器中最新的版本信息
		private boolean getServerVersion() {
			String newVerJSON = "";

			try {
				String url = syrotoUtils
						.GetURL(
								syrotoUtils.UPDATE_VERSION,
								LoadActivity.this);
				// 获得版本信息JSON
				newVerJSON = syrotoUtils
						.getJSONData(url);
				// 解析JSON
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array still returns true and leaves newVerCode as it was.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// A missing or non-numeric verCode returns false, and checkToUpdate then
						// skips the update.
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
		 * 检查授权是否有效
		 */
		private boolean checkLicense() {
			boolean lic = false;
			try {
				String macAddress = syrotoUtils.getMacAddress(
						LoadActivity.this, 0);
				// The licence is only checked when a MAC address is obtained; otherwise lic stays
				// false and enterMain reports an authorisation failure.
				if (macAddress != "") {// 能获取MacAddress时才检查授权
					String url = syrotoUtils.GetURL(
							2,
							LoadActivity.this);
					String authJSON = syrotoUtils.getJSONData(url);
					JSONObject jsonObj = new JSONObject(authJSON);
					JSONArray jsonArray = jsonObj
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						int i = Integer.parseInt(jsonArray.getJSONObject(0)
								.getString("result"));
						// The licence is valid only when the first dataArea entry has a result of
						// 0; an empty array or any exception leaves it false.
						lic = (i == 0);
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());

			}

			return lic;
		}

		private void enterMain() {
			// When IS_NEED_CHECKUSER is off, the licence check is skipped and the main screen is
			// always entered.
			if (SyrotoUtils.IS_NEED_CHECKUSER) {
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

	@Override
	public boolean handleMessage(Message msg) {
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
			// Starts the main screen and finishes this one, so Back from MainActivity does not
			// return here.
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		return false;
	}

}
