/*
 * Startup screen that decides whether the app updates itself, shows an error, or opens
 * MainActivity. A CheckThread checks connectivity, fetches the server's version JSON and, when
 * required, a license result. It then posts one of four message codes to a Handler bound to this
 * activity, and handleMessage switches on the same numbers on the UI thread. When Wi-Fi must be on
 * to read the MAC address, the check waits for a Wi-Fi-enabled broadcast. An update downloads the
 * APK on another thread, checks its signature and hands it to the package installer; an I/O
 * failure falls back to the normal entry path.
 */
package com.syroto.mmsgd;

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

public class LoadActivity extends Activity implements Handler.Callback {

	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	private AnimationDrawable loadAnimation;
	private ImageView imgLoadView;
	/**
	 * Written by getServerVersion on the check thread: 0 until a version is parsed, -1 after a
	 * parse failure.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	/**
	 * Set once the error panel is shown; from then on the centre, back and enter keys end the
	 * process.
	 */
	private boolean errorShowFlag = false;
	private ProgressDialog pBar;
	private Handler handler;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	// 需要根据MacAddress登录时，需先打开wifi，以读取到macAddress
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		handler = new Handler(this);
		wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		// Waits for Wi-Fi to reach ENABLED, then unregisters itself before starting the check, so
		// later state broadcasts cannot start a second CheckThread.
		wifiStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle extras = intent.getExtras();

				extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifiState = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

					LoadActivity.this.unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}

			}
		};

		// wifi未打开时，先打开wifi，打开后再开始检测
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			// The receiver is registered before Wi-Fi is switched on so the ENABLED transition is
			// not missed; in every other case the check starts at once.
			registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}

	}

	private void findViewsById() {

		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The view's background must be an AnimationDrawable or this cast fails; starting it is
		// posted so it runs once the view is attached.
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
		// Finishes the loader whenever it stops being visible, so it is not kept on the back stack
		// behind the installer or MainActivity.
		finish();
	}

	/**
	 * Builds the horizontal dialog but leaves showing it to downAppFile, whose thread sets its max
	 * and progress, so pBar must be non-null first.
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		String path = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this);
		downAppFile(path);
	}

	/**
	 * Streams the APK in 1024-byte chunks into the app's private files directory and advances the
	 * dialog by bytes written. The dialog's max is the Content-Length, which is -1 when the server
	 * does not send one.
	 */
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			public void run() {

				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Only connecting is limited to 5 seconds; no read timeout is set here.
					conn.setConnectTimeout(5 * 1000);

					long contentLength = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) contentLength);

					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}

					// The fixed name means each download overwrites the previous file.
					File file = new File(LoadActivity.this.getFilesDir(),
							"Syroto_Book01_mmsgd.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);

					int len = 0;
					byte[] buf = new byte[1024];
					int downLen = 0;
					BufferedInputStream bis = new BufferedInputStream(is);

					while ((len = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, len);
						downLen += len;
						pBar.setProgress(downLen);
					}

					conn.disconnect();
					fileOutputStream.close();
					bis.close();
					is.close();
					// Made world-readable so the package installer, running as another app, can
					// open a file in this app's private directory.
					file.setReadable(true, false);
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						file.delete();
						// Throwing here routes into the IOException branch below, which carries on
						// startup as if there were no update.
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

			};
		}.start();
	}

	/**
	 * Hands the file to the activity that views the APK MIME type, normally the system installer,
	 * and closes the loader.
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
	 * Stops the animation, shows a static image and arms errorShowFlag, so the next confirm or
	 * back key exits.
	 */
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		boolean flag = false;

		// Until an error is shown all keys get default handling; afterwards centre, back and enter
		// kill the process, and other keys pass through.
		if (errorShowFlag) {
			switch (key) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENTER:
				System.exit(0);
				flag = true;
				break;
			default:
				flag = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * Runs the startup checks off the UI thread; its constants are the msg.what values that
	 * handleMessage switches on, so the two must stay in step.
	 */
	private class CheckThread extends Thread {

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

			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {

				handlerMessage(INTERNET_CONN_FAIL);
			} else {

				checkToUpdate();
			}

		};

		private void checkToUpdate() {
			// An update is offered only when the server version parsed and is strictly greater
			// than the installed one, e.g. server 5 against installed 4 gives TO_UPDATE. Equal
			// versions, parse failures and network errors all go to enterMain.
			if (getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance().getVerCode(
						LoadActivity.this);
				if (newVerCode > currentCode) {
					// 去更新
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
			handler.sendMessage(msg);
			super.run();
		}

		// 读取服务器app信息.
		private boolean getServerVersion() {
			boolean isSuccessful = false;
			try {

				String newVerJSON = syrotoUtils
						.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION,
								LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array skips parsing but still counts as success, leaving newVerCode at
				// 0 on a fresh activity for the comparison in checkToUpdate.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {

						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						newVerCode = -1;
						newVerName = "";
						return isSuccessful;
					}
				}
				isSuccessful = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return isSuccessful;

		}

		// 监测是否认证
		private boolean checkLicense() {

			// Authorisation needs the first dataArea entry of the license response to have result
			// 0; any exception, or an empty array, leaves it false.
			boolean authResult = false;

			try {

				if (syrotoUtils.getMacAddress(LoadActivity.this, 0) != "") {

					String newVerJSON = syrotoUtils.getJSONData(syrotoUtils
							.GetURL(2, LoadActivity.this));
					JSONArray jsonArray = (new JSONObject(newVerJSON))
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						int resultCode = Integer.parseInt(jsonArray
								.getJSONObject(0).getString("result"));
						if (resultCode == 0) {
							authResult = true;
						}
					}
				}

			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}

			return authResult;
		}

		private void enterMain() {

			// With user checks off, the license request is skipped and the main screen opens
			// directly.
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

	/**
	 * Runs on the UI thread because the Handler was created in onCreate; cases 0 to 3 mirror
	 * CheckThread's constants.
	 */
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

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;

		}
		// Returning false also passes the message to Handler.handleMessage, which does nothing by
		// default.
		return false;
	}
}
