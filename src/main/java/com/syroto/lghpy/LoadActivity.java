/*
 * Runs the startup loading screen. It shows a looping load animation and, when Wi-Fi is off and
 * IS_WIFI_MAC is set, turns Wi-Fi on first. A background CheckThread then tests the network,
 * fetches the server version and, if required, a license result, and posts one of four outcome
 * codes to the UI-thread handler. handleMessage shows an error panel for code 0 or 2, downloads
 * and installs an APK with a progress dialog for code 1, and opens MainActivity for code 3. Once
 * an error is shown, the center, back or enter key exits the process.
 */
package com.syroto.lghpy;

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
 * 程序加载
 * 
 */
public class LoadActivity extends Activity implements Handler.Callback {
	private LinearLayout errorPanel;
	private ImageView imgLoadView;
	private TextView txtErrorMsg;
	private AnimationDrawable loadAnimation;

	private ProgressDialog pBar;
	/**
	 * Filled by getServerVersion. It stays 0 when the server returns an empty array, so a
	 * non-negative installed code is never exceeded. It is set to -1 when the fields can't be
	 * parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";

	private Handler handler;

	/**
	 * Set only by showErrorMessage; it gates the exit keys in dispatchKeyEvent.
	 */
	private boolean errorShowFlag = false;

	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private Thread checkThread = null;

	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);

		findViewsById();

		// The handler is created on the UI thread, so messages sent from CheckThread run
		// handleMessage there, where views may be touched.
		handler = new Handler(this);

		// 当wifi未打开并且IS_WIFI_MAC为真时，先开启wifi，再通过监听wifi_state_changed广播进行数据访问及处理工作
		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifi_state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
				if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
					// Unregistering first stops a later ENABLED broadcast from starting a second
					// check thread.
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// When Wi-Fi is off and the flag is set, the check waits until the broadcast reports
		// WIFI_STATE_ENABLED; otherwise it starts at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}

	}

	private class CheckThread extends Thread {
		private Handler handler;
		/**
		 * These codes must match the case labels in handleMessage: 0 network error, 1 update, 2
		 * auth failure, 3 open main screen.
		 */
		private final int INTERNET_CONN_FAIL = 0, TO_UPDATE = 1, AUTH_FAIL = 2, ENTER_MAIN = 3;

		public CheckThread(Handler hand) {
			handler = hand;
		}

		@Override
		public void run() {
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}
		}

		/**
		 * An update is offered only when the server call succeeded and its code is strictly
		 * greater. For example, server 5 against installed 4 posts TO_UPDATE, while 4 against 4
		 * goes on to enterMain. A failed version fetch also falls through to enterMain rather than
		 * stopping startup.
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
			// 发送消息
			handler.sendMessage(msg);
			super.run();
		}

		/**
		 * Expects a JSON array whose first object holds verCode, a string parsed to int, and
		 * verName. Returns true for a parsed entry or an empty array. Returns false when fetching
		 * or parsing throws or the fields are missing or non-numeric.
		 */
		private boolean getServerVersion() {
			boolean result = false;
			try {
				// 3: 版本检查地址
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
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
		 * Skips the server call when the MAC address lookup gives an empty string, which leaves
		 * the result false. Otherwise it reads dataArea[0].result from the JSON object; only 0
		 * counts as valid, and any exception also yields false.
		 */
		private boolean checkLicense() {
			boolean result = false;
			try {
				int syrotoVerCode = 0;
				// 检查是否需要验证，未填写mac地址时，不进行验证
				if (syrotoUtils.getMacAddress(
						LoadActivity.this, syrotoVerCode) != "") {
					// 2: 用户验证地址
					String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject newObjent = new JSONObject(newVerJSON);
					JSONArray jsonArray = newObjent
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						int res = Integer.parseInt(jsonArray
								.getJSONObject(0).getString("result"));
						// 返回结果0代表有效用户，其它则无效
						if (res == 0) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return result;
		}

		/**
		 * With IS_NEED_CHECKUSER off, every path reaches ENTER_MAIN without a license call.
		 */
		private void enterMain() {
			if (SyrotoUtils.IS_NEED_CHECKUSER) {
				if (checkLicense())
					handlerMessage(ENTER_MAIN);
				else
					handlerMessage(AUTH_FAIL);
			} else
				handlerMessage(ENTER_MAIN);
		}// end of enterMain
	}// end of checkThread

	private void findViewsById() {
		// ---UI
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// Starting the animation in a posted Runnable defers it until after onCreate has finished
		// and the view is set up.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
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
		// Finishing on stop means this screen is never resumed from the back stack; leaving during
		// loading discards it.
		finish();
	}

	/**
	 * 进度条
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// 4: 更新APK下载地址
		final String path = syrotoUtils.GetURL(
				syrotoUtils.UPDATE_APPNAME, LoadActivity.this);
		// downAppFile shows the dialog and then downloads on its own thread.
		downAppFile(path);
	}

	/**
	 * 从服务器中下载APK
	 */
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					long length = conn.getContentLength();
					// The max is the server's Content-Length in bytes, so setProgress with the
					// running byte total fills the bar. For example, a 2048-byte file reaches max
					// after two full 1024-byte reads.
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					File file = new File(LoadActivity.this.getFilesDir(), "Syroto_Book01_lghpy.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int total = 0;
					int ch = 0;
					while ((ch = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, ch);
						total += ch;
						pBar.setProgress(total);
					}
					conn.disconnect();
					fileOutputStream.close();
					bis.close();
					is.close();
					// The file is made readable by all so the package installer, a separate
					// process, can open it from app-private storage.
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

	/**
	 * 安装新的APK
	 */
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// finish removes this loading screen once the installer has been requested.
		finish();
	}

	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		// Replaces the animated background with the loading0 drawable so the error panel shows a
		// still image.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (errorShowFlag
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
			// System.exit ends the whole process, not just this activity.
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Intent intent;
		switch (msg.what) {
		case 1:
			// 提示需要更新
			showProgressBar();
			break;
		case 0:
			// 提示网络不正常
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 2:
			// 提示授权失败
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// Returning false also passes the message to the Handler's own handleMessage, which this
		// plain Handler does not override.
		return false;
	}
}// end of class
