/*
 * Runs the launch checks on a worker thread and routes each result back to the UI thread through a
 * Handler whose callback is this activity. When SyrotoUtils.IS_WIFI_MAC is set and Wi-Fi is off,
 * onCreate turns Wi-Fi on and starts CheckThread only after a broadcast reports it enabled;
 * otherwise it starts the thread at once. CheckThread tests the network, compares the server
 * version code with the installed one, optionally checks a license, and posts one of four message
 * codes. handleMessage then shows the error panel, starts an update download, or opens
 * MainActivity. The downloaded APK is installed only if its package name and signing certificates
 * match this app.
 */
package com.syroto.mamashengbing;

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
import java.util.HashSet;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首画面末尾的登陆画面。<br>
 */
public class LoadActivity extends Activity implements Handler.Callback {

	// load 平台错误图与刷新按钮
	private LinearLayout errorPanel;
	// 平台错误信息
	private TextView txtErrorMsg;
	// load图片
	private ImageView imgLoadView;
	// progress
	private ProgressDialog pBar;
	// 最新version code
	private int newVerCode = 0;
	// 最新version name
	private String newVerName = "";

	// load animation
	private AnimationDrawable loadAnimation;
	// error显示标记
	private boolean errorShowFlag = false;
	/**
	 * One shared instance, used from the UI thread, the check thread and the download thread.
	 */
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	// 检测适配器
	private Handler handler;
	// 检测线程
	private Thread checkThread = null;

	// 广播接收器
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		// 适配器初始化
		handler = new Handler(this);

		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// 注册广播接收器，监听wifi变化
		wifiStateReceiver = new BroadcastReceiver() {  
            @Override  
            public void onReceive(Context context, Intent intent) {  
                Bundle bundle = intent.getExtras();
				bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
              // Only the fully enabled state starts the check, so the receiver stays registered
              // through intermediate states. Unregistering before starting keeps a later enable
              // broadcast from launching a second check thread.
              if(wifiState == WifiManager.WIFI_STATE_ENABLED){
              	//当收到WIFI启动完成的广播时，在启动检测线程
              	LoadActivity.this.unregisterReceiver(wifiStateReceiver);
				checkThread = new CheckThread(handler);
            	checkThread.start();
              }
            }  
        };
        
		// MAC地址的取得（先开启WIFI）
        if ( (!wifiMgr.isWifiEnabled()) && SyrotoUtils.IS_WIFI_MAC){
        	// wifi未开启则打开后启动检测线程
        	registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));   
        	// The check is started from the receiver rather than here because this call returns
        	// before Wi-Fi is actually up.
        	wifiMgr.setWifiEnabled(true);
        } else{
        	checkThread = new CheckThread(handler);
        	checkThread.start();
        }

	}
	
	private void findViewsById() {
		// 平台错误显示
		errorPanel = (LinearLayout)findViewById(R.id.errorPanel);
		// 平台错误信息
		txtErrorMsg = (TextView)findViewById(R.id.errorText);
		imgLoadView = (ImageView)findViewById(R.id.load_imgView);
		
		//将滚动图片加入到动画中
		loadAnimation = (AnimationDrawable)imgLoadView.getBackground();
		// 为了等activity运行起来之后再运行动画
		imgLoadView.post(new Runnable() {
			public void run() {
				loadAnimation.start(); // 开始动画播放
			}
		});
		
		
	}


	
	
	// activity检查线程
	private class CheckThread extends Thread{
		// 检测结果定义
		private final int INTERNET_CONN_FAIL = 0;
		/**
		 * These values must stay equal to the literal case labels 0 to 3 in handleMessage, which
		 * switches on raw numbers.
		 */
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler;

		public CheckThread(Handler hand)
		{
			handler = hand;
		}
		
		/**
		 * Every path through run ends in exactly one handlerMessage call, so the UI thread gets
		 * exactly one of the four codes per check.
		 */
		@Override
        public void run() {
			// 1. 检测网络 
			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this))
			{
				handlerMessage(INTERNET_CONN_FAIL);
			}
			else
			{
				checkToUpdate();
			}

	    }
		private void checkToUpdate() {
			// 2. 检测版本
			if(getServerVersion())
			{
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// For example, server verCode 5 against installed 4 posts TO_UPDATE, while 4 or
				// lower goes on to enterMain.
				if(newVerCode > currentCode)
				{
					handlerMessage(TO_UPDATE);
				}
				else
				{
					enterMain();
				}
			}
			else	// 没取到服务器版本就直接进系统
			{
				// A failed version fetch or parse does not block startup.
				enterMain();
			}
		}

		// 适配器处理
		private void handlerMessage(int msgWhat) {
			// The Handler was created on the UI thread in onCreate, so handleMessage for this
			// message runs there.
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}
		
		// 3. 取得URL版本
		private boolean getServerVersion() {
			boolean res = false;
			try {
				// The response must be a JSON array whose first element carries verCode and
				// verName as strings.
				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION,LoadActivity.this));
				/*
				 * 解析获取得JSON字符串
				 */
				JSONArray jsonArray = new JSONArray(newVerJSON);
				// An empty array leaves newVerCode and newVerName unchanged but still returns
				// true, so the comparison uses the previous value, initially 0, which never counts
				// as newer.
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);

					try {
						// Non-numeric text such as "abc" throws here, giving -1 and false, so
						// startup continues without an update.
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						Log.e("LoadActivity.getServerVersion()", e.toString());
						newVerCode = -1;
						newVerName = "";
						return false;
					}
				}
				res = true;
			} catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()", e.toString());
				res = false;
			}
			return res;
		}
		// 4. 检测使用权
		private boolean checkLicense() {
			boolean res = false;

			try {
				// MAC地址取得
				if (syrotoUtils.getMacAddress(LoadActivity.this, 0) != "") {
					// The response must be an object whose dataArea array holds a first element
					// with a numeric result string.
					String thumbJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2,LoadActivity.this));
					JSONObject mapResult = new JSONObject(thumbJSON);
					JSONArray jsonArray = mapResult.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						// Any value other than 0, a missing key, an empty array or any exception
						// leaves res false, which leads to AUTH_FAIL.
						int result = Integer.parseInt(jsonArray.getJSONObject(0).getString("result"));
						//result = 0时使用权才通过（其他返回值都为取得失败，默认为fail）
						if (result == 0) {
							res = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
	
			return res;
		}
		// 5. 进入System
		private void enterMain() {
			// When the flag is off, the license request is never made.
			if (SyrotoUtils.IS_NEED_CHECKUSER) {	// 需要验证用户时才去验证使用权
				if(checkLicense()){
					handlerMessage(ENTER_MAIN);
				}else {
					handlerMessage(AUTH_FAIL);
				}
			}else{
				handlerMessage(ENTER_MAIN);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The activity finishes as soon as it is hidden, for example behind the installer, so it
		// is never resumed.
		finish();
	}

	/**
	 * 显示一个包含进度条的对话框。
	 * 
	 */
	protected void showProgressBar() {
		// 创建一个ProgressDialog
		pBar = new ProgressDialog(this);
		// 设置标题
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		// 设置提示信息
		pBar.setMessage(getString(R.string.load_update_bar_content));
		// 设置进度条样式
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog is only configured here; downAppFile shows it.
		String updateurl = syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,LoadActivity.this);
		downAppFile(updateurl);
	}

	// 下载文件
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					// getContentLength is -1 when the server sends no length, and that value
					// becomes the bar's maximum.
					long length = conn.getContentLength();
					pBar.setMax(conn.getContentLength());
					Log.isLoggable("DownTag", (int)length);
					InputStream stream = conn.getInputStream();
					if (stream == null)
						throw new RuntimeException("isStream is null");
					// 下载的apk保存路径
					File file = new File(LoadActivity.this.getFilesDir(),
							"Syroto_Book01_mamashengbing.apk");
					FileOutputStream fileOutputStream = new FileOutputStream(file);

					// 缓冲字节流
					BufferedInputStream bis = new BufferedInputStream(stream);

					byte[] buf = new byte[1024];
					int len = 0;
					int count = 0;
					// Progress advances one chunk of up to 1024 bytes at a time; a 2500-byte file
					// reports 1024, 2048, then 2500.
					while ((len = bis.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, len);
						count += len;
						pBar.setProgress(count);

					}
					conn.disconnect();
					fileOutputStream.close();
					bis.close();
					stream.close();
					// The file lives in the app's private files directory and is made
					// world-readable so the package installer, a separate app, can open it through
					// the file Uri.
					file.setReadable(true, false);
					// On a mismatch the file is deleted and no further message is posted.
					if (isSignedLikeThisApp(file)) {
						installNewApk(file);
					} else {
						file.delete();
					}
					pBar.dismiss();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.dismiss();
					// On an I/O failure the update is abandoned and enterMain runs on this
					// download thread, posting ENTER_MAIN or AUTH_FAIL through the same handler.
					new CheckThread(handler).enterMain();
				}

			}

		}.start();
	}

	// 下载的apk须与本应用包名及签名一致
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			// Returns null when the file is not a parseable APK.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// Comparing sets ignores certificate order, but an archive signed by a subset or
			// superset of this app's signers is rejected.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装生成的apk文件
	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// Finishing keeps Back from returning to the loading screen.
		finish();
	}
	// 显示错误信息
	private void showErrorMessage(int txtResId) {
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		// Replaces the animated background with a single still frame behind the error panel.
		imgLoadView.setBackgroundResource(R.drawable.loading0);	
		errorShowFlag = true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		int keyCode = event.getKeyCode();
		// Only while an error is shown do center, Back and Enter end the process; other keys keep
		// normal handling.
		if (errorShowFlag) {
			if ( (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					|| (keyCode == KeyEvent.KEYCODE_BACK)
					|| (keyCode == KeyEvent.KEYCODE_ENTER) ) {
				System.exit(0);
				res = true;
			} else{
				res = super.dispatchKeyEvent(event);
			}
		}else{
			res = super.dispatchKeyEvent(event);
		}
		
		return res;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:	// 网络连接失败
			showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:	// 版本需要更新
			showProgressBar();
			break;
		case 2:	// 取使用权失败
			showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:	// 所有检查完成，进入System
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		default:
			break;
		}
		// Returning false also lets the Handler's own handleMessage run, and the plain Handler
		// built in onCreate does nothing there.
		return false;
	}
}
