/*
 * Shows a loading animation while a background CheckThread checks network access, compares the
 * server's version code with the installed one and, when enabled, checks a license. It then posts
 * one of four message codes to this activity's Handler. handleMessage turns code 0 or 2 into an
 * error panel, code 1 into an APK download followed by an install request, and code 3 into a
 * switch to MainActivity. When Wi-Fi is off and SyrotoUtils.IS_WIFI_MAC is set, the check waits
 * until a broadcast reports Wi-Fi enabled.
 */
package com.syroto.xiaoyanshu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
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
	private Handler handler;
	private AnimationDrawable loadAnimation;
	private ImageView imgLoadView;
	private LinearLayout errorPanel;
	private TextView txtErrorMsg;
	/**
	 * Filled by getServerVersion from the server's verCode. It stays at its prior value when the
	 * server's array is empty and is set to -1 when verCode cannot be parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private ProgressDialog pBar;
	private boolean errorShowFlag = false;
	private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
	private Thread checkThread = null;
	BroadcastReceiver wifiStateReceiver = null;
	WifiManager wifiMgr = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		//寻找控件的资源Id
		findViewsById();
		//绑定逻辑处理句柄
		handler = new Handler(this);
 		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
  		//在开启wifi开关的过程中，如果程序没有关闭，则该程序会一直轮寻wifi的开启 
  		//初始化动态广播,轮询获取wifi连接的状态
 		wifiStateReceiver = new BroadcastReceiver() {
  			@Override
  			public void onReceive(Context context, Intent intent) {
   				Bundle b = intent.getExtras();
   				@SuppressWarnings("unused")
				int preWifiState = b.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
   				int curWifiState = b.getInt(WifiManager.EXTRA_WIFI_STATE);
   				// Only the enabled state starts the check. The receiver unregisters itself first,
   				// so later Wi-Fi broadcasts cannot start a second CheckThread.
   				if (curWifiState == WifiManager.WIFI_STATE_ENABLED) { 
    				unregisterReceiver(wifiStateReceiver);
    				checkThread = new CheckThread(handler);
    				checkThread.start();
   				}
  			}
 		};	
  		//若wifi被关闭，则开启
 		if (!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC){
			// 先注册receiver
			registerReceiver(wifiStateReceiver, new IntentFilter(
					WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiMgr.setWifiEnabled(true);
		} else { 
  			// Wi-Fi is already on, or the Wi-Fi branch is not in use, so the check starts
  			// immediately.
  			checkThread = new CheckThread(handler);
   			checkThread.start();
		}
	}
	
	private void findViewsById() {
		errorPanel = (LinearLayout)this.findViewById(R.id.errorPanel);
		txtErrorMsg = (TextView)this.findViewById(R.id.errorText);
		imgLoadView = (ImageView)this.findViewById(R.id.load_imgView);
		loadAnimation = (AnimationDrawable)imgLoadView.getBackground();
		// Starting the AnimationDrawable is posted to the view, so it runs after the view is
		// attached rather than during onCreate.
		imgLoadView.post(new Runnable(){

			public void run() {
				loadAnimation.start();
			}
		});
	}

	/**
	 * Finishing on stop means that leaving this screen, including for the installer or
	 * MainActivity, ends the activity instead of keeping it in the back stack.
	 */
	protected void onStop(){
		super.onStop();
		finish();
	}

	/**
	 * Runs for message code 1. It configures a horizontal progress dialog, and the download
	 * started here is what shows it.
	 */
	protected void showProgressBar() 
	{ 
	    pBar = new ProgressDialog(this);
	    pBar.setTitle(getString(R.string.load_update_bar_tit)); 
	    pBar.setMessage(getString(R.string.load_update_bar_content)); 
	    pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME, this));
	}
	
	protected void downAppFile(final String url) 
	{ 
	    pBar.show(); 

	    // The download runs off the UI thread and measures progress in bytes. The bar's max is the
	    // Content-Length and each chunk adds its size, so a 3000-byte file reports 1024, 2048,
	    // then 3000.
	    new Thread(){ 
	        public void run(){ 
 				HttpURLConnection con =null;
	  			try 
	            { 
  					URL myFileUrl = new URL(url);
					con = (HttpURLConnection) myFileUrl.openConnection();
  					con.setConnectTimeout(5* 1000);
					long length = con.getContentLength();
					pBar.setMax(con.getContentLength());
					Log.isLoggable("DownTag", (int) length);
					InputStream is = con.getInputStream();
					if(is == null){
						throw new RuntimeException("isStream is null");
					}
					// The APK is written to the app's private files directory under a fixed name,
					// and FileOutputStream overwrites any earlier download there.
					File file = new File(LoadActivity.this.getFilesDir(), "Syroto_Book01_xiaoyanshu.apk");
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buffer = new byte[1024];
					int len;
					int total = 0;
					while((len = bis.read(buffer))>0){
						fos.write(buffer, 0, len);
						total +=len;
						pBar.setProgress(total);
					}
					con.disconnect();
					fos.close();
					bis.close();
					is.close();
					// The file is made readable by all users so the separate package installer can
					// open a file kept in private storage.
					file.setReadable(true, false);
					// Only an archive whose package name equals this app's is handed to the
					// installer; any other file is deleted.
					if (LoadActivity.this.isOwnPackage(file)) {
						installNewApk(file);
					} else {
						file.delete();
					}
					pBar.dismiss();
	            } 
	  			catch(ClientProtocolException e){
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
	 * Returns false when the archive cannot be parsed (null PackageInfo) or when it declares a
	 * different package name.
	 */
	private boolean isOwnPackage(File file){
		PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
		return info != null && getPackageName().equals(info.packageName);
	}
	
	/**
	 * Opens the system installer through ACTION_VIEW with the APK MIME type, then finishes this
	 * activity.
	 */
	protected void installNewApk(File file){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		LoadActivity.this.finish();
	}
	
	/**
	 * Runs the startup checks off the UI thread, and each run ends in one result code sent through
	 * the Handler. The four codes below must match the cases in handleMessage.
	 */
	private class CheckThread extends Thread{
		// 定义需要使用的变量
		// internet connection test fail
		private final int INTERNET_CONN_FAIL = 0;
		// to update version
		private final int TO_UPDATE = 1;
		// license valid fail
		private final int AUTH_FAIL = 2;
		// enter main program
		private final int ENTER_MAIN = 3;
		
		private Handler handler;
		
		public CheckThread(Handler hand){
			this.handler = hand;
		}
		
		@Override
		public void run(){
 			if(!syrotoUtils.isNetworkAvailable(LoadActivity.this)){
				this.handlerMessage(INTERNET_CONN_FAIL);
			}
			else{
				this.checkToUpdate();
			}
		}
		
		/**
		 * A failure to read the server version does not block startup and falls through to
		 * enterMain, just like an up-to-date version. For example, server verCode 5 against
		 * installed 4 posts TO_UPDATE, while 4 against 4 enters main.
		 */
		private void checkToUpdate(){
			if(this.getServerVersion()){//服务器版本号获取成功
				int currentCode = syrotoUtils.getInstance().getVerCode(LoadActivity.this);
				if (newVerCode > currentCode){//有新的APK文件时
 					this.handlerMessage(TO_UPDATE);
				}else {
					this.enterMain();
				}
			} else {
				this.enterMain();
			}
		}
		
		private void handlerMessage(int msgWhat){
			Message msg = new Message();
			msg.what = msgWhat;
			handler.sendMessage(msg);
			super.run();
		}
		
		/**
		 * Expects a JSON array whose first object holds verCode and verName strings. It returns
		 * true for an empty array, leaving newVerCode unchanged. It returns false on a network or
		 * JSON error, and also when verCode is not an integer, which additionally resets both
		 * fields.
		 */
		private boolean getServerVersion(){
			boolean isSucFlag = false;
			try{
 				String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION, LoadActivity.this));
 				JSONArray jsonArray = new JSONArray(newVerJSON);
				if(jsonArray.length() > 0){
					JSONObject obj = jsonArray.getJSONObject(0);
					try{
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					}catch(Exception e){
						Log.e("LoadActivity.getServerVersion()",e.toString());
						newVerCode = -1;
						newVerName = "";
						return isSucFlag;
					}
				}
				isSucFlag = true;
			} catch(Exception e){
				Log.e("LoadActivity.getServerVersion()",e.toString());
			} 
			return isSucFlag;
		}
		
		/**
		 * Counts as licensed only when a MAC address is available and the response object's
		 * dataArea array starts with an entry whose result is 0. Any exception counts as
		 * unlicensed.
		 */
		private boolean checkLicense(){
			boolean isLicensedFlag = false;
			try{
				if(syrotoUtils.getMacAddress(LoadActivity.this, 0)!="")
				{
  					String newVerJSON = syrotoUtils.getJSONData(syrotoUtils.GetURL(2, LoadActivity.this));
  					JSONArray jsonArray = new JSONObject(newVerJSON).getJSONArray("dataArea");
 					if(jsonArray.length() > 0){
						int result = Integer.parseInt(jsonArray.getJSONObject(0).getString("result"));
						if(result==0){isLicensedFlag = true;}
					}
				}
			} catch(Exception e){
				Log.e("LoadActivity.checkLicense()",e.toString());
			}
			return isLicensedFlag;
		}
		
		/**
		 * The license is checked only when SyrotoUtils.IS_NEED_CHECKUSER is set; otherwise the
		 * main screen is entered unconditionally.
		 */
		private void enterMain(){
			if(SyrotoUtils.IS_NEED_CHECKUSER){
				if(this.checkLicense()){
					this.handlerMessage(ENTER_MAIN);
				} else{
					this.handlerMessage(AUTH_FAIL);
				}
			}
			else {
				this.handlerMessage(ENTER_MAIN);
			}
		}
	}
	
	/**
	 * Replaces the running animation with a static first frame and sets errorShowFlag, which makes
	 * dispatchKeyEvent treat the confirm and back keys as exit.
	 */
	private void showErrorMessage(int txtResId){
		txtErrorMsg.setText(getString(txtResId));
		errorPanel.setVisibility(View.VISIBLE);
		loadAnimation.stop();
		imgLoadView.setBackgroundResource(R.drawable.loading0);
		errorShowFlag = true;
	}
	
	/**
	 * Before an error is shown every key is dispatched normally. Afterwards DPAD_CENTER, BACK and
	 * ENTER terminate the process, and other keys pass through.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isHaveEvent = false;
		int keyCode = event.getKeyCode(); 
		if ((!errorShowFlag))
			isHaveEvent = super.dispatchKeyEvent(event);
		else {
			switch (keyCode) {
 			case KeyEvent.KEYCODE_DPAD_CENTER:
 			case KeyEvent.KEYCODE_BACK:
 			case KeyEvent.KEYCODE_ENTER:
 				System.exit(0);
 				isHaveEvent = true;
 				break;
			default:
				isHaveEvent = super.dispatchKeyEvent(event);
				break;
			}
		}
		return isHaveEvent;
	}
	
	/**
	 * Runs on the UI thread through the Handler built in onCreate. Cases 0 to 3 are CheckThread's
	 * INTERNET_CONN_FAIL, TO_UPDATE, AUTH_FAIL and ENTER_MAIN. Returning false lets the Handler's
	 * own handleMessage run as well.
	 */
	public boolean handleMessage(Message msg) {
		Intent intent = null;
		switch (msg.what){
		case 0:
			this.showErrorMessage(R.string.load_internet_fail);
			break;
		case 1:
			this.showProgressBar();
			break;
		case 2:
			this.showErrorMessage(R.string.load_auth_fail);
			break;
		case 3:
			intent = new Intent(LoadActivity.this, com.syroto.xiaoyanshu.MainActivity.class);
			startActivity(intent);
			LoadActivity.this.finish();
			break;
		default:
			break;
		}
		return false;
	}
}
