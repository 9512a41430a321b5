/*
 * Runs the splash screen: it shows a loading animation, checks the network, compares the server's
 * version with the installed one, and can download and install an update package before opening
 * the main screen. CheckThread does the network and JSON work off the UI thread and reports one of
 * four status codes through the Handler built in onCreate. handleMessage turns those codes into an
 * error panel, the download dialog, or a switch to MainActivity. When Wi-Fi is off and
 * SyrotoUtils.IS_WIFI_MAC is set, the check waits until a Wi-Fi broadcast reports the radio
 * enabled.
 */
package com.syroto.buwobu;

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
	/**
	 * Written by getServerVersion on the check thread and read by checkToUpdate. It stays 0 when
	 * the server array is empty, so no update is offered, and it becomes -1 when the fields cannot
	 * be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private LinearLayout errorPanel;
	private ImageView imgLoadView;
	private TextView txtErrorMsg;
	private AnimationDrawable loadAnimation;
	private Handler handler;
	/**
	 * Set only by showErrorMessage. Once it is true, dispatchKeyEvent turns the confirm and back
	 * keys into a process exit.
	 */
	private boolean errorShowFlag = false;
	private ProgressDialog pBar;

	// 定义一个类对象
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
    BroadcastReceiver  wifiStateReceiver = null;
    WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		handler = new Handler(this);
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE); //获得Wifi服务

        // Waits for Wi-Fi to come up before starting the version check. It is registered only on
        // the branch that switches Wi-Fi on.
        wifiStateReceiver = new BroadcastReceiver() {
        	@Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = intent.getExtras();
                bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
                int curState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
                if(curState == WifiManager.WIFI_STATE_ENABLED) {               
                	// Unregistering before starting the thread means later state broadcasts cannot
                	// start a second CheckThread.
                	unregisterReceiver(wifiStateReceiver);
                	checkThread = new CheckThread(handler);
            		checkThread.start();
                }
            }
        }; 
        
        // If Wi-Fi is already on, or the flag is off, the check starts at once. Otherwise it waits
        // for the receiver above.
        if(!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC) {
        	registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        	wifiMgr.setWifiEnabled(true);
        }
        else {
        	checkThread = new CheckThread(handler);
        	checkThread.start();    
        }
       
	}

	private void findViewsById() {
		errorPanel = (LinearLayout) findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView) findViewById(R.id.errorText);		
		imgLoadView = (ImageView) findViewById(R.id.load_imgView);
		// The layout must give the image view an AnimationDrawable background. Starting it through
		// post() defers start() until the view has been attached and laid out.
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
		// Leaving the screen ends it, so returning to the app never shows a half-finished splash.
		// installNewApk and the ENTER_MAIN case also finish explicitly.
		finish();
	}

	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// pBar must be built before downAppFile runs, because downAppFile shows it and the
		// download thread updates and dismisses it.
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, LoadActivity.this));
	}

	/**
	 * Streams the update from path into the app's private files directory, advancing the dialog by
	 * the bytes read so far. It then checks the package signature and hands the file to the system
	 * installer. Any IOException, including a signature mismatch, dismisses the dialog and falls
	 * back to the normal entry check.
	 */
	protected void downAppFile(final String path) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				BufferedInputStream bis = null;
				File file = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);

					long size = conn.getContentLength();
					pBar.setMax(conn.getContentLength());// 设置进度条的最大值

					Log.isLoggable("DownTag", (int) size);
					is = conn.getInputStream();
					if (is != null) {
						file = new File(
								LoadActivity.this.getFilesDir(),
								"Syroto_Book01_buwobu.apk");
						fos = new FileOutputStream(file);
						bis = new BufferedInputStream(is);
						byte[] buffer = new byte[1024];
						int len;
						int total = 0;// 每次叠加的总大小
						// read returns -1 at end of stream, which ends the loop. The running total
						// drives the progress bar, whose maximum is the reported content length.
						while ((len = bis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
							total += len;
							pBar.setProgress(total);// 设置进度条当前的值
						}
						conn.disconnect();
						fos.close();
						bis.close();
						is.close();
						// The file sits in private storage, so it is made world-readable for the
						// package installer to open it.
						file.setReadable(true, false);
						// 下载的升级包须与本应用包名及签名一致，否则删除并按下载失败处理
						if (!syrotoUtils.isSignedLikeThisApp(LoadActivity.this, file)) {
							file.delete();
							throw new IOException("update not signed like this app");
						}
						installNewApk(file);
						pBar.dismiss();//关闭进度条
					} else {
						throw new RuntimeException("isStream is null");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.dismiss();
					// This CheckThread is never started. enterMain runs on this download thread
					// and still reaches the UI only through the handler.
					new CheckThread(handler).enterMain();
				}

				return;
			}
		}.start();
	}

	protected void installNewApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	/**
	 * The four constants match cases 0 to 3 in handleMessage. Results travel only as Message.what
	 * values, never as method calls into the activity.
	 */
	private class CheckThread extends Thread {
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		private Handler handler;
		public CheckThread(Handler messageHandler) {
			handler = messageHandler;
		}

		@Override
		public void run() {
			// With no network, no version or license request is made and the user sees the
			// connection error.
			if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
				//不联网状态
				handlerMessage(INTERNET_CONN_FAIL);
			} else {
				//联网检查逻辑
				checkToUpdate();
			}
		}

		private void checkToUpdate() {
			if (getServerVersion()) {
				int currVersionCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// An update is offered only for a strictly higher code. For example, server 5
				// against installed 4 triggers TO_UPDATE, while 4 against 4, or -1, goes to
				// enterMain.
				if (newVerCode > currVersionCode) {
					handlerMessage(TO_UPDATE);
				} else {
					
					enterMain();
				}
			} else {
				enterMain();
			}
		}

		// 发送状态消息
		private void handlerMessage(int msgWhat) {
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}

		/**
		 * Fetches the version JSON and reads verCode and verName from the first array element. It
		 * returns false on a network or JSON error or an unparsable field, and checkToUpdate
		 * treats any false as "no update".
		 */
		private boolean getServerVersion() {
			boolean result = false;
			try {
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
		//后端监控发售许可授权
		private boolean checkLicense() {
			boolean result = false;
			try {
				if (syrotoUtils.getMacAddress(LoadActivity.this, 0) != "") {
					String checkUserJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject jsonObject = new JSONObject(checkUserJSON);
					JSONArray jsonArray = jsonObject.getJSONArray("dataArea");
					if (jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						int resultCode = Integer.parseInt(obj.getString("result"));
						if (resultCode == 0) {
							result = true;
						} else {
							result = false;
						}
					}
				}
			} catch (Exception e) {
				Log.e("LoadActivity.checkLicense()", e.toString());
			}
			return result;
		}

		//是否进入主页面
		private void enterMain() {
			// When user checking is off, the license request is skipped entirely and the main
			// screen always opens.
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
	 * Replaces the animation with the static first frame, reveals the error text and arms the exit
	 * keys.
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
		int keyCode = event.getKeyCode();
		boolean isUsedProcess = false;
		// Keys are taken over only while an error is showing. Otherwise every key goes through
		// normal dispatch.
		if (errorShowFlag) {
			switch (keyCode) {
			// exit
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				System.exit(0);
				isUsedProcess = true;
			}
		}
		if (!isUsedProcess) {
			return super.dispatchKeyEvent(event);
		}
		return isUsedProcess;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The handler was created on the main thread in onCreate, so these UI changes run there
		// even though CheckThread posts them.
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
			Intent intent = new Intent(LoadActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

}
