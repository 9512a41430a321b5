/*
 * Runs the startup screen. It plays a looping load animation and, if needed, turns Wi-Fi on first.
 * It then starts CheckThread off the UI thread to test the network, compare the server's newest
 * version code with the installed one and, when SyrotoUtils.IS_NEED_CHECKUSER is set, validate the
 * user with the server. CheckThread reports each outcome as a Message whose what value, 0 to 3,
 * handleMessage turns into an error panel, an APK download or a start of MainActivity. A
 * downloaded package is installed only if its package name and signatures match this app;
 * otherwise startup goes on through enterMain.
 */
package com.syroto.xiaociwei;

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

	/** 错误控件所在容器 */
	private LinearLayout errorPanel;
	/** 错误信息提示 */
	private TextView txtErrorMsg;
	/** 加动画的图片容器 */

	private ImageView imgLoadView;
	/** 加载动画 */

	private AnimationDrawable loadAnimation;

	/**
	 * Bound to this activity in onCreate, so messages that CheckThread sends from its worker
	 * thread reach handleMessage on the UI thread.
	 */
	private Handler handler;

	/**
	 * Set by getServerVersion from the first JSON entry. It stays 0 when the server list is empty,
	 * so with a positive installed code no update is offered.
	 */
	private int newVerCode = 0;

	private String newVerName = "";

	private ProgressDialog pBar;

	/**
	 * Set only by showErrorMessage; once true, dispatchKeyEvent treats the centre, back and enter
	 * keys as a request to end the process.
	 */
	private boolean errorShowFlag = false;

	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();

	private Thread checkThread = null;

	// WIFI状态监听
	BroadcastReceiver wifiStateReceiver = null;

	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		this.findViewsById();
		this.handler = new Handler(this);

		this.wifiMgr = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// wifi广播事件
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bd = intent.getExtras();
				bd.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int state_now = bd.getInt(WifiManager.EXTRA_WIFI_STATE);
				// Only the ENABLED state starts the check, and intermediate states are ignored.
				if (state_now == WifiManager.WIFI_STATE_ENABLED) {
					// 停止WifiReceiver的监听，避免重复监听
					LoadActivity.this.unregisterReceiver(wifiStateReceiver);
					// 启动CheckThread的run线程
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// WIFI未开启时先打开WIFI，开启后再执行检查
		if (!this.wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
			// Registering before setWifiEnabled means the state-change broadcast that reports
			// ENABLED cannot arrive before the receiver is listening.
			this.registerReceiver(this.wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			this.wifiMgr.setWifiEnabled(true);
		} else {
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}

	/*
	 * 初始化的所有控件
	 */
	private void findViewsById() {
		this.errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		this.txtErrorMsg = (TextView) findViewById(R.id.errorText);
		this.imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The cast needs the load_imgView background in activity_load to be an animation-list.
		// Posting start() delays it until the view is attached, because starting an
		// AnimationDrawable during onCreate can show only the first frame.
		this.loadAnimation = (AnimationDrawable) this.imgLoadView
				.getBackground();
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
		// Finishing here means that leaving this screen for any reason, including the install or
		// MainActivity intents, removes it from the back stack.
		finish();
	}

	/**
	 * Sets up a horizontal dialog from string resources, then gets the package URL from
	 * SyrotoUtils and passes it to downAppFile, which shows the dialog.
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(this.getString(R.string.load_update_bar_tit));
		pBar.setMessage(this.getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 4: 安装包下载地址
		String url = this.syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,
				this);
		downAppFile(url);
	}

	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					// The content length is the bar's maximum and count adds the bytes read, so a
					// 2048-byte body read in 1024-byte chunks reports progress 1024 and then 2048.
					long length = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					// Each download overwrites the same name in the app's private files directory.
					// setReadable(true, false) later makes the file readable by all users, so the
					// separate installer process can open it.
					File file = new File(
							LoadActivity.this.getFilesDir(),
							"Syroto_Book01_xiaociwei.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);

					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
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
					// A file that fails the signature check is deleted and startup goes on as if
					// there were no update; an IOException also falls through to enterMain.
					if (isSignedLikeThisApp(file)) {
						installNewApk(file);
						pBar.dismiss();
					} else {
						file.delete();
						pBar.dismiss();
						new CheckThread(handler).enterMain();
					}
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
	 * True only when the archive parses, carries signatures, has this app's package name, and its
	 * signature array equals the installed one element by element in order; anything else, or a
	 * failed lookup, gives false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Passes the file to the system package installer with an ACTION_VIEW intent and the APK MIME
	 * type, then closes this screen.
	 */
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	/**
	 * 显示错误信息并提示用户
	 * 
	 * @param msgResId
	 */
	private void showErrorMessage(int msgResId) {
		// After stop(), setting the static loading0 frame as background leaves a still image where
		// the animation was.
		this.txtErrorMsg.setText(this.getString(msgResId));
		this.errorPanel.setVisibility(View.VISIBLE);
		this.loadAnimation.stop();
		this.imgLoadView.setBackgroundResource(R.drawable.loading0);
		this.errorShowFlag = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();
		// Other keys, and every key before an error is shown, go through the normal dispatch.
		if (this.errorShowFlag
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
			// 当错误提示信息显示时，如果按确定键或者退出键则退出
			System.exit(0);
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Runs the startup checks off the UI thread; its what constants match the case labels in
	 * handleMessage.
	 */
	private class CheckThread extends Thread {

		private final int INTERNET_CONN_FAIL = 0;

		private final int TO_UPDATE = 1;

		private final int AUTH_FAIL = 2;

		private final int ENTER_MAIN = 3;

		private Handler handler;

		public CheckThread(Handler hand) {
			this.handler = hand;
		}

		@Override
		public void run() {
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				// 网络不可用，提示用户“网络异常”
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				checkToUpdate();
			}

		}

		/**
		 * An update is offered only when the version was read and its code is strictly greater
		 * than the installed code; equal codes, such as 5 and 5, go to enterMain.
		 */
		private void checkToUpdate() {
			// 有新版本则下载整个安装包更新，否则（或获取版本失败时）进入首页
			if (this.getServerVersion()) {
				int currentCode = SyrotoUtils.getInstance()
						.getVerCode(LoadActivity.this);
				if (newVerCode > currentCode) {
					handlerMessage(TO_UPDATE);
				} else {
					this.enterMain();
				}
			} else {
				this.enterMain();
			}

		}

		/**
		 * 进入首页之前的校验和设置
		 */
		private void enterMain() {
			// With user checking off, no server call is made here and the main screen is entered
			// directly.
			if(SyrotoUtils.IS_NEED_CHECKUSER){
				//做用户验证
				if (checkLicense()) {
					// 条码合法进入主页
					handlerMessage(ENTER_MAIN);
				} else {
					handlerMessage(AUTH_FAIL);
				}
			}
			else{
				//直接跳转主页
				handlerMessage(ENTER_MAIN);
			}
			
		}

		/**
		 * Sends a fresh Message with only what set; the handler delivers it to
		 * LoadActivity.handleMessage on the UI thread.
		 */
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			this.handler.sendMessage(msg);
			super.run();
		}

		/*
		 * 从服务器获取Json数据，取最新的一条做升级用
		 */
		private boolean getServerVersion() {
			// True for any readable JSON array, even an empty one. False if the request or the
			// array parse throws, or if the first entry has no numeric verCode or no verName, in
			// which case the code becomes -1.
			boolean isHave = false;
			try {
				// 3: 版本信息地址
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
						newVerCode = -1;
						newVerName = "";
						return isHave;
					}
				}
				isHave = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
			}
			return isHave;
		}
		
		/**
		 * Succeeds only when a MAC string is returned, the reply is an object whose dataArea array
		 * has a first entry, and that entry's result parses to 0; any exception is logged and
		 * counts as failure.
		 */
		private boolean checkLicense(){
			boolean isHave = false;
			try {
				String macStr = syrotoUtils.getMacAddress(LoadActivity.this,0);
				if(macStr != ""){
					// 2: 用户验证地址
					String newVerJSON = syrotoUtils
							.getJSONData(syrotoUtils.GetURL(
									2, LoadActivity.this));
					JSONObject objJson = new JSONObject(newVerJSON);
					JSONArray jsonArray = objJson.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						int result = Integer.parseInt(obj.getString("result"));
						if(result == 0){
							isHave = true;
						}					
					}
				}
				
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return isHave;
		}
	}

	/**
	 * Returning false marks the message as not consumed, so the Handler's own handleMessage also
	 * runs; what values outside 0 to 3 are ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:// 连接服务器失败
			this.showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:// 有新版本，下载更新
			this.showProgressBar();
			break;
		case 2:// 用户验证失败
			this.showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:// 进入系统首页
			// Starting MainActivity and then finishing keeps the loading screen off the back
			// stack.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return false;
	}

}
