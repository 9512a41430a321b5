/*
 * Runs the startup checks behind a looping loading animation, then opens MainActivity, shows an
 * error panel, or downloads and installs a newer build. onCreate starts a CheckThread right away,
 * or first turns wifi on and waits for the enabled broadcast. The thread checks the network, the
 * server version and, when required, the license, and reports one of four codes through the
 * Handler. handleMessage receives these on the main thread and acts on them. An update is saved to
 * private storage and handed to the system installer only when its package name and signatures
 * match the running app.
 */
package com.syroto.yldqw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

	private LinearLayout errorPanel = null;
	private TextView txtErrorMsg = null;
	private ImageView imgLoadView = null;
	private AnimationDrawable loadAnimation = null;

	/**
	 * Built in onCreate with this activity as its callback, so messages sent from CheckThread
	 * reach handleMessage on the main thread, where views may be changed.
	 */
	private Handler handler;

	/**
	 * Written by getServerVersion on the check thread: it stays 0 when the server list is empty
	 * and becomes -1 when the first entry cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	/**
	 * Once true, dispatchKeyEvent ends the process on center, back or enter instead of passing
	 * those keys on.
	 */
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private ProgressDialog pBar;
	private Thread checkThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		this.findViewsById();
		handler = new Handler(this);

		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Start the checks once wifi has been switched on
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				// getInt returns 0 when the extra is absent, which does not equal
				// WIFI_STATE_ENABLED, so such a broadcast is ignored.
				int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					// The receiver unregisters itself before starting the thread, so a later
					// ENABLED broadcast cannot start a second check.
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};

		// The receiver is registered before setWifiEnabled so the enabled broadcast cannot be
		// missed; in this branch the checks wait for that broadcast.
		if (!wifiMgr.isWifiEnabled()&& syrotoUtils.IS_WIFI_MAC) {
			this.registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		}else{
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The cast requires the layout to give this view an animation-list background; any other
		// drawable throws here.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// The animation is started from a posted Runnable rather than directly, so it begins after
		// the view is attached and laid out.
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
		// The activity finishes whenever it leaves the screen, including when the installer or
		// MainActivity is started.
		finish();
	}

	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	/**
	 * Runs network, version and license checks off the main thread and reports exactly one code
	 * per path; the constants 0 to 3 must match the cases in handleMessage.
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

			if (syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				checkToUpdate();
			} else {
				this.handlerMessage(INTERNET_CONN_FAIL);
			}
		}

		private void checkToUpdate() {
			if (getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// For example, a server verCode of 12 against an installed code of 11 triggers an
				// update; 11 or lower, or -1 after a parse error, moves on to enterMain.
				if (newVerCode > currentCode) {
					this.handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				enterMain();
			}

		}

		/**
		 * Only what is set; handleMessage reads nothing else from the message.
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		private boolean getServerVersion() {
			boolean success = false;
			try {
				// request type 3: server version info
				String newVerJSON = syrotoUtils
						.getJSONData(syrotoUtils.GetURL(
								syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array still counts as success with newVerCode left at 0, which is never
				// higher than the installed code, so startup continues.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// Reset so no half-parsed value is kept; returning false sends
						// checkToUpdate straight to enterMain.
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
		 * Check if the user is a valid user
		 */
		private boolean checkLicense() {
			boolean licensed = false;

			try {

				// request type 2: license check, MAC address type 0
				if (!"".equals(syrotoUtils.getMacAddress(LoadActivity.this,
						0))) {
					// With an empty MAC address no request is made and licensed stays false, so
					// startup reports an authentication failure.
					String licenseJSON = syrotoUtils.getJSONData(syrotoUtils
							.GetURL(2,
									LoadActivity.this));
					JSONArray jsonArray = new JSONObject(licenseJSON)
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						// The response must be an object whose dataArea array holds a numeric
						// result string; a missing key or non-numeric value lands in the catch and
						// counts as unlicensed.
						int result = Integer.parseInt(jsonArray
								.getJSONObject(0).getString("result"));
						if (result == 0) {// 成功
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

			// When user checks are off, the license request is never sent.
			if (SyrotoUtils.IS_NEED_CHECKUSER) {
				if (checkLicense()) {
					this.handlerMessage(ENTER_MAIN);
				} else {
					this.handlerMessage(AUTH_FAIL);
				}
			} else {
				this.handlerMessage(ENTER_MAIN);
			}
		}
	}

	protected void showProgressBar() {

		// The dialog is configured here but shown by downAppFile just before the worker thread
		// starts.
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// request type 4: APK download
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,
				LoadActivity.this)
		);

	}

	protected void downAppFile(final String path) {
		pBar.show();

		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					// 取得inputStream，并进行读取
					long file_size = conn.getContentLength();// 根据响应获取文件大小
					// getContentLength returns -1 when the server sends no length, in which case
					// the bar has no usable maximum.
					pBar.setMax(conn.getContentLength());

					Log.isLoggable("DownTag", (int) file_size);

					InputStream is = conn.getInputStream();
					if (is != null) {
						File file = new File(
								LoadActivity.this.getFilesDir(),
								"Syroto_Book01_yldqw.apk");
						FileOutputStream fileOutputStream = new FileOutputStream(
								file);
						byte[] buf = new byte[1024];

						BufferedInputStream bis = new BufferedInputStream(is);
						int len = -1;
						int total = 0;
						// read returns -1 at end of stream; each chunk of up to 1024 bytes is
						// written and the running byte total drives the bar.
						while ((len = bis.read(buf)) > 0) {
							fileOutputStream.write(buf, 0, len);
							total += len;
							pBar.setProgress(total);
						}
						conn.disconnect();
						fileOutputStream.close();
						bis.close();
						is.close();
						// The APK lives in this app's private files directory; making it readable
						// by all lets the system installer, running as another app, open it.
						file.setReadable(true, false);

						// A file whose package name or signatures differ from this app is deleted
						// rather than installed.
						if (isSignedAsThisApp(file)) {
							installNewApk(file);
						} else {
							file.delete();
						}
						pBar.dismiss();
					} else {
						throw new RuntimeException("isStream is null");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.dismiss();
					// After a failed download the thread falls back to the normal license and
					// entry path; enterMain is called directly on this worker thread and posts its
					// result through the shared handler.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	private boolean isSignedAsThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// A file that cannot be parsed as a package yields null and is rejected, as is one with
		// another package name.
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures element by element in order, so the archive
			// must carry at least one signature and exactly the installed set.
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// The intent opens the file with the package-archive MIME type, which the system resolves
		// to its installer, and this activity then finishes.
		startActivity(intent);
		finish();
	}

	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		// The animation is stopped and a single still frame is shown so the error panel does not
		// appear over a moving spinner.
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean flag = true;

		if (errorShowFlag) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENTER:
				// System.exit ends the whole process, not just this activity.
				System.exit(0);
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

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0 to 3 come from CheckThread: network failure, update available, license failure,
		// and enter main.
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
			this.startActivity(intent);
			this.finish();
			break;
		}
		return false;
	}
}
