/*
 * Splash screen that checks the network, the server's version and, when enabled, a license, then
 * opens the main screen, downloads an update or shows an error. onCreate starts a CheckThread,
 * first waiting for Wi-Fi to come on if required. The thread reports its outcome as a message code
 * to the activity's Handler, whose handleMessage runs on the UI thread and acts on it. newVerCode
 * and newVerName are written by the check thread and read by it when deciding whether to update.
 */
package com.syroto.xueyouyong;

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
import com.syroto.xiongbichu.R;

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
 * 功能<br>
 * 1、显示等待画面<br>
 * 2、联网校验，并检查版本号<br>
 * 3、升级<br>
 */
public class LoadActivity extends Activity implements Handler.Callback {

	/**
	 * Server version code; stays 0 when the server returns an empty array and becomes -1 when its
	 * fields cannot be parsed.
	 */
	private int newVerCode = 0;
	/** 新版本 名称 **/
	private String newVerName = "";

	private ImageView imgLoadView;
	private TextView txtErrorMsg;
	private LinearLayout errorPanel;
	/** 是否显示错误面板标志 **/
	private boolean errorShowFlag = false;
	private AnimationDrawable loadAnimation;

	// 工具
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private ProgressDialog pBar;

	// 线程
	private Thread checkThread = null;
	private Handler handler;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);

		findViewsById();

		// The activity is its own Handler.Callback, so CheckThread messages end up in
		// handleMessage on the main thread.
		handler = new Handler(this);
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				int previous_wifi_state = bundle
						.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifi_state = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
				switch (wifi_state) {
				case WifiManager.WIFI_STATE_ENABLING:
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					// The receiver unregisters itself before starting the check, so a later
					// ENABLED broadcast cannot start a second CheckThread.
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					break;
				}
			}
		};

		// Only when Wi-Fi is off and IS_WIFI_MAC is set does the check wait for the Wi-Fi
		// broadcast; in every other case it starts at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC == true) {
			// 注册服务监听器
			registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			// 启动wifi
			wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}

	}

	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);

		// 开始加载特效
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The load_imgView background must be an AnimationDrawable, or this cast throws.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// Posting defers start() until the view is attached and laid out.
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
		// Leaving the screen ends it, so returning to the app does not show this screen again.
		finish();
	}

	/**
	 * 功能<br>
	 * 显示等待进度条<br>
	 * 内部调用方法 downAppFile();
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Only builds the dialog; downAppFile shows it and does the download.
		String path = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this);// 下载路径
		downAppFile(path);// 调用download方法
	}

	/**
	 * 功能<br>
	 * 下载新的apk，并替换<br>
	 * 内部调用 installNewApk()
	 */
	protected void downAppFile(final String path) {
		pBar.show();// 显示进度条
		new Thread() {
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					// 获取文件的总长度--->header.Content-Length
					long length = conn.getContentLength();
					// Content-Length sets the bar's maximum; for a 2048-byte file, two full
					// 1024-byte reads take progress to 2048.
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					// The package is written into the app's private files directory;
					// setReadable(true, false) below lets another process read it for
					// installation.
					File file = new File(
							LoadActivity.this.getFilesDir(),
							"Syroto_Book01_xueyouyong.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// 读取网络数据并保存到本地文件
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int ch = -1;
					int process = 0;
					while ((ch = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, ch);
						process += ch;
						pBar.setProgress(process);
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
					// On failure the app still starts: the license check and the move to the main
					// screen run on this download thread.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	/**
	 * 功能<br>
	 * 安装新的apk，并退出LoadActivity<br>
	 */
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// The activity closes once the package installer has been launched.
		finish();
	}

	/**
	 * 根据参数显示错误信息
	 * 
	 * @param txtResId
	 */
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(this.getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		// Stops the animation and shows a single static frame while the error panel is visible.
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean retFlag;
		int keyCode = event.getKeyCode();
		// Center, back and enter quit the whole process once an error is showing; any other key is
		// handled normally.
		if (errorShowFlag
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
			System.exit(0);
			retFlag = true;
		} else {
			retFlag = super.dispatchKeyEvent(event);
		}
		return retFlag;
	}

	/**
	 * 功能<br>
	 * 内部线程，启动检查功能<br>
	 * 联网检查升级<br>
	 * 1、检查版本号
	 */
	private class CheckThread extends Thread {
		/**
		 * These codes must match the cases in handleMessage: 0 network failure, 1 update, 2
		 * license failure, 3 main screen.
		 */
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler;

		public CheckThread(Handler hand) {

			handler = hand;
		}

		/**
		 * 干活
		 */
		@Override
		public void run() {
			// 检查网络
			if (syrotoUtils.isNetworkAvailable(LoadActivity.this) == false) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}
		}

		/** 检查版本号 **/
		private void checkToUpdate() {
			// Example: the server reports verCode "5" while the installed code is 4, so 5 > 4 and
			// an update starts. If the version lookup fails, the update is skipped and the license
			// step runs.
			if (getServerVersion()) {
				// 获取当前版本号
				int currentCode = SyrotoUtils.getInstance().getVerCode(
						LoadActivity.this);
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					// 进入下面的权限判定
					enterMain();
				}
			} else {
				// 进入下面的权限判定
				enterMain();
			}
		}

		/**
		 * 功能<br>
		 * 发送实体消息<br>
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		/**
		 * 功能<br>
		 * 获取服务器上的versionCode，versionName<br>
		 * 并保存在newVerCode newVerName 中<br>
		 * 
		 * @return 是否成功<br>
		 **/
		private boolean getServerVersion() {
			boolean retFlag = false;
			try {
				// 获取服务器信息
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils
						.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array still counts as success; newVerCode keeps its current value,
				// which is 0 on the first check.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// Unparsable version fields reset both values and return false, so
						// checkToUpdate skips the update.
						newVerCode = -1;
						newVerName = "";
						return retFlag;
					}
				}
				retFlag = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return retFlag;
		}

		/**
		 * 功能<br>
		 * 向服务器传送MAC地址，并获得返回结果是否合法用户<br>
		 * 
		 * @return 合法用户<true>;非法用户<false>，检测通信权限<br>
		 */
		private boolean checkLicense() {
			boolean retFlag = false;
			// 检测通信权限
			try {
				// An empty MAC address fails the check without contacting the server.
				if (!"".equals(syrotoUtils.getMacAddress(LoadActivity.this, 0))) {
					// 发送校验信息
					String jsonStr = syrotoUtils.getJSONData(syrotoUtils
							.GetURL(2, LoadActivity.this));
					// 解析返回结果
					JSONArray jsonArray = new JSONObject(jsonStr)
							.getJSONArray("dataArea");
					// The first element of "dataArea" must have "result" equal to "0" for the user
					// to pass. Any parse or network exception also counts as failure.
					if (jsonArray.length() > 0) {
						int result = Integer.parseInt(jsonArray.getJSONObject(0)
								.getString("result"));
						if (result == 0) {
							retFlag = true;
						}
					}
				}
			} catch (Exception ioError) {
				Log.e("LoadActivity.checkLicense()", ioError.toString());
			}
			return retFlag;
		}

		/**
		 * 功能<br>
		 * 合法权限判定<br>
		 */
		private void enterMain() {
			// 权限判定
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
			// 网络连接失败
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:
			// 版本不一致更新
			showProgressBar();
			break;
		case 2:
			// 获取MAC失败或者MAC非法
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			// 进入应用程序
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// Returning false lets the Handler's own handleMessage run afterwards, which does nothing
		// for a plain Handler.
		return false;
	}
}
