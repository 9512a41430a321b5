/*
 * Splash screen that decides, before the app opens, whether to update, show an error or go to
 * MainActivity. onCreate may first switch Wi-Fi on and wait for its broadcast, then starts
 * CheckThread, which checks the network, compares the server's version code with the installed one
 * and, if required, checks the license. The thread never touches views; it sends codes 0 to 3 to
 * the Handler, and handleMessage acts on them on the UI thread. The update path downloads an APK
 * on another thread, verifies its signature and hands it to the installer, falling back to the
 * license/main step on I/O failure.
 */
package com.syroto.wtymm;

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
import com.syroto.wgznl.R;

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

//加载页面
public class LoadActivity extends Activity implements Handler.Callback {

	// 声明变量
	private AnimationDrawable loadAnimation;
	private ImageView imgLoadView; // 读取进度条
	private Handler handler;
	/**
	 * Written by getServerVersion on the checker thread and read by checkToUpdate; stays 0 until
	 * the server answers and becomes -1 when its fields cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private LinearLayout errorPanel;
	/**
	 * Set only by showErrorMessage; once true, dispatchKeyEvent turns confirm, back and enter keys
	 * into a process exit.
	 */
	private boolean errorShowFlag = false;
	private TextView txtErrorMsg;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		handler = new Handler(this);
		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		// Waits for Wi-Fi to report ENABLED, then unregisters itself so the check thread is
		// started once, not on every later state change.
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// With Wi-Fi off and the IS_WIFI_MAC flag set, the check is deferred until the receiver
		// sees Wi-Fi come up; otherwise it starts at once.
		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			registerReceiver(wifiStateReceiver,new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
		
	}

	// 根据ID获取控件
	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The layout must give this view an animation-list background, or the cast throws
		// ClassCastException.
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground(); 

		// 在视图就绪后启动加载动画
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
		// Finishing on stop means returning to the app never lands on this loader again.
		finish();
	}

	private ProgressDialog pBar;

	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		String path = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,this);
		
		downAppFile(path);

	}

	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				BufferedInputStream bis = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					
					// The size in bytes becomes the bar's maximum, so the byte counter below fills
					// it exactly when the whole body has been read.
					long filelength = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					
					Log.isLoggable("DownTag", (int) filelength);
					
					// Read InputStream
					inputStream = conn.getInputStream();
					if (inputStream == null) {
						throw new RuntimeException("isStream is null");
					}
					// 新建一个apk文件
					File file = new File(LoadActivity.this.getFilesDir(),"Syroto_Book01_wtymm.apk");
					fos = new FileOutputStream(file);
					bis = new BufferedInputStream(inputStream);
					byte[] buffer = new byte[1024];
					int byteRead = 0;
					int byteCount = 0;
					
					
				
					while ((byteRead = bis.read(buffer)) > 0) {
						fos.write(buffer, 0, byteRead);
						
						byteCount += byteRead;
						pBar.setProgress(byteCount);
					}
					//关闭http链接
					conn.disconnect();
					fos.close();
					bis.close();
					inputStream.close();
					// The file lives in the app's private directory; making it readable by all
					// lets the separate installer open it through the file Uri.
					file.setReadable(true, false);
					// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
					if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
						file.delete();
						throw new IOException("update not signed like this app");
					}
					installNewApk(file);
					pBar.dismiss();// 结束掉进度条对话框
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

	// 安装一个新的apk文件
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// Ends the loader so it is not left behind the installer screen.
		finish();
	}

	// 显示错误提示,之后按确认、返回或回车键退出程序
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true; // 作提示标志
	}

	// 得到并判断页按键是什么键,如是确认,返回,或回车,就退出
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (errorShowFlag
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER // 按遥控器的确认键
						|| keyCode == KeyEvent.KEYCODE_BACK // 按手机上的后退键
				|| keyCode == KeyEvent.KEYCODE_ENTER)) {

			// Exits the whole process rather than only this activity, since there is nothing left
			// to do after an error.
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The cases match CheckThread's constants: 0 no network, 1 update available, 2 license
		// refused, 3 open the main screen.
		switch (msg.what) {
		// 显示网络连接错误消息
		case 0:
			showErrorMessage(R.string.load_internet_fail);
			break;

		case 1:
			showProgressBar();
			break;
		case 2:// 显示授权失败错误消息
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

	// 检查授权或获取网络数据线程
	private class CheckThread extends Thread {
		private Handler handler;
		/**
		 * Message codes sent to handleMessage; their values must stay in step with the switch
		 * there.
		 */
		private final int INTERNET_CONN_FAIL = 0x00;
		private final int TO_UPDATE = 0x01;
		private final int AUTH_FAIL = 0x02;
		private final int ENTER_MAIN = 0x03;
		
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

		private void checkToUpdate() {
			// Example: server verCode "5" and installed code 3 gives 5 > 3, so TO_UPDATE is sent;
			// equal or lower codes, or a failed lookup, go straight to enterMain.
			if (getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else
				enterMain();
		}

		// 向handler发送消息
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		/**
		 * 通过json方式获取服务器端的版本号和版本名
		 */
		private boolean getServerVersion() {
			boolean isSuccess = false;
			try {
				String responseJson = syrotoUtils.getJSONData(syrotoUtils
						.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(responseJson);
				// An empty array still counts as success, leaving newVerCode at 0 so no update is
				// offered unless the installed code is below 0.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						// A malformed entry resets both fields and reports failure, which
						// checkToUpdate treats like an unreachable server.
						newVerCode = -1;
						newVerName = "";
						return isSuccess;
					}
				}
				isSuccess = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return isSuccess;
		}

		// 向服务器校验授权,结果为0表示授权通过
		private boolean checkLicense() {
			boolean isSuccess = false;
			try {
				String macAddr = syrotoUtils.getMacAddress(LoadActivity.this,0);
				if (macAddr != "") {
					// The reply must be an object whose dataArea array's first element has a
					// numeric result; missing keys or bad numbers end in the catch and count as
					// refused.
					String responseJson = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject obResult = new JSONObject(responseJson);
					JSONArray jsonArray = obResult.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						String strResultCode = jsonArray.getJSONObject(0)
								.getString("result");
						int intResultCode = Integer.parseInt(strResultCode);
						if (intResultCode == 0)
							isSuccess = true;
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return isSuccess;
		}

		private void enterMain() {
			// When the IS_NEED_CHECKUSER flag is off, every path reaching here opens the main
			// screen without contacting the license service.
			if (SyrotoUtils.IS_NEED_CHECKUSER) {
				if (checkLicense())
					handlerMessage(ENTER_MAIN);
				else
					handlerMessage(AUTH_FAIL);
			} else {
				handlerMessage(ENTER_MAIN);
			}
		}
	}

}
