/*
 * Splash screen that shows a loading animation while a background CheckThread decides what happens
 * next. It checks the network, compares the server's version code with the installed one, and can
 * verify a license. The outcome comes back as a Message code from 0 to 3 to handleMessage on the
 * UI thread, which shows an error panel, starts an update download, or opens MainActivity. When
 * Wi-Fi is off and SyrotoUtils.IS_WIFI_MAC is set, the check waits for a broadcast saying Wi-Fi is
 * enabled. The update runs on its own thread, checks the APK's signature and hands it to the
 * system installer; if that path throws an IOException, the entry checks run instead.
 */
package com.syroto.dahuanghua;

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

public class LoadActivity extends Activity implements Handler.Callback{
	/**
	 * Compared with the installed code in checkToUpdate; it stays 0 when the server sends an empty
	 * array and becomes -1 when the fields cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	/**
	 * Set once an error panel is shown; from then on dispatchKeyEvent turns OK, Back and Enter
	 * into a process exit.
	 */
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private ImageView imgLoadView;
	//错误信息
	private TextView txtErrorMsg;
	private LinearLayout errorPanel;
	private AnimationDrawable loadAnimation;
	/**
	 * Created on the UI thread, so messages that CheckThread sends from its own thread are handled
	 * there by handleMessage.
	 */
	private Handler handler;
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		findViewsById();
		handler = new Handler(this);
		//获取WifiManager
        wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// On ENABLED the receiver unregisters itself before starting the check, so a later state
		// change cannot start a second CheckThread.
		wifiStateReceiver = new BroadcastReceiver(){
		
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				int prev=extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
				int wifistate=extras.getInt(WifiManager.EXTRA_WIFI_STATE);
				if(wifistate==WifiManager.WIFI_STATE_ENABLED){
					unregisterReceiver(wifiStateReceiver);
					checkThread = new CheckThread(handler);
					checkThread.start();
				}
			}
		};
		// Wi-Fi is only switched on and awaited when the flag asks for it; otherwise the check
		// starts at once and its own network test reports any failure.
		if(wifiMgr.isWifiEnabled()==false&&SyrotoUtils.IS_WIFI_MAC){
			registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		}
		else{
			checkThread = new CheckThread(handler);
			checkThread.start();
		}
	}
	private void findViewsById(){
		errorPanel = (LinearLayout)findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView)findViewById(R.id.errorText);
		imgLoadView = (ImageView)findViewById(R.id.load_imgView);
		loadAnimation = (AnimationDrawable) imgLoadView.getBackground();
		// Starting the frame animation is posted to the view's queue rather than called directly,
		// so it runs after the view is attached.
		imgLoadView.post(new Runnable() {  
			@Override  
			public void run() {  
				loadAnimation.start();  
			}});  
	}
	@Override  
	protected void onStop() {  
	    super.onStop();  
	    // Leaving the screen in any way ends this activity, so it is not kept in the back stack.
	    this.finish();  
	}
	//更新应用程序
	protected void showProgressBar(){
		pBar = new ProgressDialog(LoadActivity.this);
		pBar.setTitle(getString(R.string.load_update_bar_tit));
		pBar.setMessage(getString(R.string.load_update_bar_content));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//正式地址
		downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this));
	}
	private ProgressDialog pBar;
	protected void downAppFile(final String path) {		
		pBar.show();
		new Thread() {
			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5 * 1000);		
					long fileSize=conn.getContentLength();//根据响应获取文件大小
                    pBar.setMax(conn.getContentLength());
                    Log.isLoggable("DownTag", (int)fileSize);
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("isStream is null");
					}
					File file = new File(LoadActivity.this.getFilesDir(),
							"Syroto_Book01_dahuanghua.apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buffer = new byte[1024];
					int len = 0,downLoadFileSize=0;
					// Copies in 1024-byte chunks and moves the bar by total bytes written; for
					// example, a 3000-byte file steps through 1024, 2048, then 3000.
					while ((len = bis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
						downLoadFileSize+=len;
						pBar.setProgress(downLoadFileSize);
					}
					conn.disconnect();
					fos.close();
					bis.close();
					is.close();
					// The APK sits in the private files directory, so it is made readable by
					// everyone for the package installer to open it.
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
					// Neither a failed download nor a rejected signature stops the user: the entry
					// checks run directly on this download thread and lead to ENTER_MAIN or
					// AUTH_FAIL.
					new CheckThread(handler).enterMain();
				}
			}
		}.start();
    }
	//安装新版本应用程序
	protected void installNewApk(File file) {	
		// ACTION_VIEW with the APK MIME type opens the system installer, and the activity then
		// finishes so it does not stay behind it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
	//显示错误信息
	private void showErrorMessage(int errId){
		txtErrorMsg.setText(getString(errId));
		errorPanel.setVisibility(View.VISIBLE);
		//加载图像停止
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean result = false;
		// Once an error is showing, these three keys end the whole process; every other key, and
		// these keys before an error, get normal dispatch.
		if(errorShowFlag&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||
				keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_ENTER)){
			System.exit(0);
			result = true;
		}
		else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	@Override
	public boolean handleMessage(Message msg) {
		// The codes match CheckThread's constants: 0 no network, 1 newer version, 2 license
		// refused, 3 go on to the player.
		switch (msg.what){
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
			//直接进入播放页面
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return false;
	}
	/**
	 * Runs the startup checks off the UI thread; each path through run sends exactly one outcome
	 * code to the handler.
	 */
	private class CheckThread extends Thread{
		private Handler handler; 
		private final int INTERNET_CONN_FAIL = 0;
		private final int TO_UPDATE = 1;
		private final int AUTH_FAIL = 2;
		private final int ENTER_MAIN = 3;
		public CheckThread(Handler hand){
			handler = hand;
		}
		public void run() {
			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this))
				handlerMessage(INTERNET_CONN_FAIL);
			else
				checkToUpdate();
		};
		private void checkToUpdate(){
			if(getServerVersion()){
				int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
				// An update is offered only when the server code is strictly greater; for example,
				// server 5 against installed 5 goes straight to enterMain.
				if(newVerCode > currentCode){
					handlerMessage(TO_UPDATE);
				} else {
					enterMain();
				}
			} else {
				enterMain();
			}
		}
		private void handlerMessage(int msgWhat){
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}
		/**
		 * Expects a JSON array whose first object holds verCode as a numeric string plus verName.
		 * An empty array still counts as success. Bad fields return false with the code set to -1,
		 * and fetch or array-parse errors also return false; in every false case checkToUpdate
		 * skips the update.
		 */
		private boolean getServerVersion(){
			boolean success = false;
			try{
				String newVerJSON = syrotoUtils.getJSONData(
						syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
				JSONArray jsonArray = new JSONArray(newVerJSON);
				if(jsonArray.length() > 0){
					JSONObject obj = jsonArray.getJSONObject(0);
					try{
						newVerCode = Integer.parseInt(obj.getString("verCode"));  
						newVerName = obj.getString("verName");
				    }
				    catch(Exception e) {  
				    	Log.e("LoadActivity.getServerVersion()",e.toString()); 
				    	newVerCode = -1;
						newVerName = "";
				        return success; 
				    }
				}
				success = true;
			}
			catch (Exception e) {
				Log.e("LoadActivity.getServerVersion()",e.toString());                   
	        }			
			return success;
		}
		/**
		 * The server is only asked when a MAC address is available. The reply must be an object
		 * whose dataArea array begins with an entry whose result is 0; any other reply, or any
		 * exception, counts as unlicensed.
		 */
		private boolean checkLicense(){
			boolean licensed = false;
			try{
				if(syrotoUtils.getMacAddress(LoadActivity.this, 0)!=""){
					String newVerJSON = syrotoUtils.getJSONData(
							syrotoUtils.GetURL(2, LoadActivity.this));
					JSONObject jobj = new JSONObject(newVerJSON);
					JSONArray jsonArray = jobj.getJSONArray("dataArea");
					if(jsonArray.length() > 0){
						JSONObject obj = jsonArray.getJSONObject(0);				
						int result = Integer.parseInt(obj.getString("result"));
						if(result==0){
							licensed = true;
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("LoadActivity.checkLicense()",e.toString());
	        }	
			return licensed;
		}
		/**
		 * When the build does not require a user check, this always reports ENTER_MAIN.
		 */
		private void enterMain(){
			if (SyrotoUtils.IS_NEED_CHECKUSER){
				if(checkLicense()){
					handlerMessage(ENTER_MAIN);
				}
				else{
					handlerMessage(AUTH_FAIL);
				}
			}
			else{
				handlerMessage(ENTER_MAIN);
			}
		}
	} 
}
