/*
 * Runs the startup screen: it loops a load animation, optionally turns Wi-Fi on, then a background
 * CheckThread tests the network, fetches the server's version record and, if needed, a license
 * result, and posts one of four integer codes to a Handler. handleMessage, on the main thread,
 * turns each code into an error panel, an APK download or a launch of MainActivity. The download
 * runs on its own thread, checks the file's signature and starts the package installer; a failed
 * download falls back to the license step.
 */
package com.syroto.nanguawu;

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
	private ProgressDialog pBar;// 下载进度条提示

	/**
	 * Set by CheckThread.getServerVersion from the server's "verCode"; stays 0 when the server
	 * returns an empty array, and becomes -1 when the field cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private Handler handler;
	/**
	 * Becomes true only in showErrorMessage; dispatchKeyEvent uses it to decide whether select,
	 * enter or back exits the process.
	 */
	private boolean errorShowFlag = false;

	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private ImageView imgLoadView;
	private AnimationDrawable loadAnimation;

	// 检测线程
	private Thread checkThread = null;

	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		// Built on the main thread with this activity as callback, so codes sent from CheckThread
		// or the download thread are handled in handleMessage on the UI thread.
		handler = new Handler(this);
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				int previous_wifi_state = extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifi_state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
				// wifi已开启，请求网络连接
				if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
					// 停止广播监听
					LoadActivity.this.unregisterReceiver(wifiStateReceiver);
					// 开始检测更新
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// Wi-Fi is switched on only when it is off and IS_WIFI_MAC is set; otherwise the check
		// starts at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) { // 当wifi未开启
			// 注册广播监听
			this.registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			// 启动wifi
			wifiMgr.setWifiEnabled(true);
		} else {
			// 开始检测更新
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The load_imgView background must be an AnimationDrawable or this cast fails; posting the
		// start defers it until the view is attached.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		imgLoadView.post(new Runnable() {
			@Override
			public void run() {
				loadAnimation.start();
			}
		});
	}

	/**
	 * 检测用户是否已经激活并且当前网络已经保持连接
	 * 
	 */
	private class CheckThread extends Thread {
		/**
		 * These values must match the literal case labels 0 to 3 in handleMessage.
		 */
		private final int INTERNET_CONN_FAIL = 0;// 用户设备网络连接失败
		private final int TO_UPDATE = 1;// 进入升级
		private final int AUTH_FAIL = 2;// 用户授权失败
		private final int ENTER_MAIN = 3;// 进入主程序
		private Handler handler;

		public CheckThread(Handler hand) {
			handler = hand;
		}

		@Override
		public void run() {
			// 检测用户网络连接
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				// 网络通畅需检测用户书籍是否过期，并且检测是否有新版本
				checkToUpdate();
			}
		}

		/**
		 * 检测用户版本决定升级还是服务器检测用户
		 * 
		 */
		private void checkToUpdate() {
			// 返回真说明已经有过版本检测
			if (getServerVersion()) {
				// Example: server verCode "12" against installed code 11 leads to TO_UPDATE; an
				// equal or lower server code goes to enterMain.
				int currentCode = SyrotoUtils.getInstance().getVerCode(
						LoadActivity.this);
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				// When the version record cannot be fetched or parsed, startup still proceeds to
				// the license step instead of showing an error.
				enterMain();
			}
		}

		/**
		 * 向handler加入一条消息
		 * 
		 * @param msgTag
		 */
		private void handlerMessage(int msgTag) {
			Message msg = new Message();
			msg.what = msgTag;
			handler.sendMessage(msg);
			super.run();
		}

		/**
		 * 返回真表示已经获取到线上新版本数据，否则失败
		 * 
		 * @return
		 */
		private boolean getServerVersion() {
			// Returns true once the JSON array is parsed, even if it is empty; any exception while
			// fetching or parsing returns false and leaves the version fields untouched.
			boolean tag = false;
			try {
				// 返回json字符串（3：版本信息地址）
				String newVerJSON = syrotoUtils
						.getJSONData(syrotoUtils.GetURL(
								syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// A bad verCode resets both fields and returns false, so checkToUpdate
						// skips the version comparison.
						newVerCode = -1;
						newVerName = "";
						return tag;
					}
				}
				tag = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return tag;
		}

		/**
		 * 通过设备获取MAC地址检测线上用户状态
		 * 
		 * @return
		 */
		private boolean checkLicense() {
			// Passes only when getMacAddress returns a non-empty string, the response has a
			// non-empty "dataArea" array, and its first "result" parses to 0; every other case,
			// exceptions included, returns false.
			boolean tag = false;
			try {
				// 通过获取的mac地址判断用户跳转页面
				if (!"".equals(syrotoUtils.getMacAddress(LoadActivity.this,
						0))) {
					// 2：用户授权检测地址
					String newVerJSON = syrotoUtils
							.getJSONData(syrotoUtils.GetURL(
									2,
									LoadActivity.this));
					JSONArray jsonArray = (new JSONObject(newVerJSON))
							.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						// 0表示授权通过
						int result = Integer.parseInt(jsonArray.getJSONObject(
								0).getString("result"));
						if (result == 0) {
							tag = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return tag;
		}

		/**
		 * 需要用户授权，并且用户检测通过则进入首页，否则给出错误提示
		 * 
		 */
		private void enterMain() {
			// With IS_NEED_CHECKUSER off, no license request is made and the main screen is always
			// opened.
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
	 * 跳转到下载阶段
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 4：新版本apk下载地址
		String path = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,
				LoadActivity.this);
		downAppFile(path);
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
					long total = conn.getContentLength();
					// The content length becomes the progress maximum; progress then advances by
					// the byte count of each read of up to 1024 bytes.
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) total);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					String apkName = "Syroto_Book01_nanguawu.apk";
					// getFileStreamPath and openFileOutput use the same name, so this File points
					// at the app-private file written below.
					File file = LoadActivity.this.getFileStreamPath(apkName);
					FileOutputStream fileOutputStream = LoadActivity.this
							.openFileOutput(apkName,
									Context.MODE_WORLD_READABLE);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int len = 0;
					int process = 0;
					while ((len = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, len);
						process += len;
						pBar.setProgress(process);
					}
					// 关闭http连接
					conn.disconnect();
					// 关闭文件
					fileOutputStream.close();
					bis.close();
					is.close();
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						// A package whose signature differs is deleted and reported as an
						// IOException, taking the same fallback as a network error.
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
					// On an IO failure the update is skipped: a new CheckThread's enterMain runs
					// on this download thread and posts ENTER_MAIN or AUTH_FAIL to the handler.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
	}

	// 安装下载好的文件
	protected void installNewApk(File file) {
		// The package-archive MIME type routes the file to the system installer; this screen then
		// finishes.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		// Stopping the animation and resetting the background to loading0 leaves a still image
		// behind the error text.
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing here means this screen is not kept once another activity, such as MainActivity
		// or the installer, covers it.
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean tag = false;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// 错误页面才需要直接退出
			if (errorShowFlag) {
				System.exit(0);
				tag = true;
			}
		// DPAD_CENTER has no break and falls through to here; when no error is shown it only
		// breaks.
		case KeyEvent.KEYCODE_DPAD_UP:
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_ENTER:
			// 错误页面才需要直接退出
			if (errorShowFlag) {
				System.exit(0);
				tag = true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// 错误页面才需要直接退出
			if (errorShowFlag) {
				System.exit(0);
				tag = true;
			}
			break;
		case KeyEvent.KEYCODE_DEL:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;

		default:
			break;
		}
		// Only the exit paths report the key as consumed; every other key goes through normal
		// dispatch.
		return tag ? tag : super.dispatchKeyEvent(event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// 网络连接失败
		case 0:
			showErrorMessage(R.string.load_internet_fail);
			break;
		// 进入升级
		case 1:
			showProgressBar();
			break;
		// 用户授权失败
		case 2:
			showErrorMessage(R.string.load_auth_fail);
			break;
		// 进入主页面
		case 3:
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this one.
		return false;
	}
}
