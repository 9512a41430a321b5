/*
 * Runs the startup screen: it plays a frame animation, optionally switches Wi-Fi on first, then
 * starts a background check thread. The thread tests the network, compares the server's version
 * code with the installed one and, when enabled, asks the server for a license result. It never
 * touches views; instead it posts a code from 0 to 3 to a Handler bound to the UI thread.
 * handleMessage turns each code into an error panel, an APK download or a jump to MainActivity. A
 * downloaded APK is installed only when its package name and signatures match this app's.
 */
package com.syroto.wuweixiong;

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

/**
 * 启动等操作Activity
 * 
 */
public class LoadActivity extends Activity implements Handler.Callback {
    //声明界面控件
    private ProgressDialog pBar;
    /**
     * Version code taken from the first entry of the server's version list; it stays 0 when the
     * list is empty and becomes -1 when its fields can't be parsed. The check thread writes it and
     * compares it with the installed code.
     */
    private int newVerCode = 0;
    private String newVerName ="";
    private SyrotoUtils syrotoUtils = SyrotoUtils.getInstance();
    
    private LinearLayout errorPanel;
    private TextView txtErrorMsg;
    private AnimationDrawable loadAnimation;
    private ImageView imgLoadView;
    /**
     * Set by showErrorMessage; while true, dispatchKeyEvent turns the confirm and back keys into a
     * process exit.
     */
    private boolean errorShowFlag = false;

    //消息处理器
    private Handler handler;
    
    //完成检查线程
    private Thread  checkThread = null;

    //启用WIFI相关变量
    BroadcastReceiver wifiStateReceiver = null;
    WifiManager wifiMgr = null;
      
    /**
     * 主体方法
     */
    public void onCreate(Bundle savedInstanceState) {
        //调用父类
        super.onCreate(savedInstanceState);
        //画面初始化
        setContentView(R.layout.activity_load);
        //精灵画面初始化
        findViewsById();

        //消息处理器初始化
        handler = new Handler(this);
        
        //启动WIFI相关变量初始化
        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
        // Waits for Wi-Fi to reach the enabled state; intermediate states such as enabling are
        // ignored. It unregisters itself before starting the check, so later state changes can't
        // start a second check thread.
        wifiStateReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();  
                int previousState = bundle.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);   
                int currentState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);  
                        
                if (currentState == WifiManager.WIFI_STATE_ENABLED) {
                    //注销广播接受者并启动心跳检查
                    unregisterReceiver(wifiStateReceiver);
                    //启动线程处理
                    checkThread = new CheckThread(handler);
                    checkThread.start();
                }
            }
        };
        
        //若WIFI没开启，则启动广播接受者并打开WIFI功能
        if(!wifiMgr.isWifiEnabled() && SyrotoUtils.IS_WIFI_MAC){
            // The receiver is registered before Wi-Fi is switched on so that the change to the
            // enabled state is caught.
            registerReceiver(wifiStateReceiver,new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION));
            wifiMgr.setWifiEnabled(true);
        }else {
            //启动线程处理
            checkThread = new CheckThread(handler);
            checkThread.start();
        }
    }

    private void findViewsById(){
        //读取画面主件一览
        errorPanel = (LinearLayout)findViewById(R.id.errorPanel);    
        txtErrorMsg = (TextView)findViewById(R.id.errorText);    
        imgLoadView = (ImageView)findViewById(R.id.load_imgView);
        //将背景图设为帧动画，并进行帧动画演示
        loadAnimation =  (AnimationDrawable)imgLoadView.getBackground();
        // Starting the animation is posted to the view's queue, so it runs once the view is
        // attached rather than inside onCreate.
        imgLoadView.post(new Runnable() {
            @Override
            public void run() {
                loadAnimation.start();
            }
        });
    }
 
    /**
     * 重载父类，关闭画面
     */
    @Override
    protected void onStop(){
        //调用父类
        super.onStop();
        //关闭画面
        finish();
    }

    /**
     * 显示需要更新进度条
     */
    protected void showProgressBar() {
        //生成进度显示
        pBar = new ProgressDialog(LoadActivity.this);
        pBar.setTitle(LoadActivity.this.getString(R.string.load_update_bar_tit));
        pBar.setMessage(LoadActivity.this.getString(R.string.load_update_bar_content));
        // Only builds the dialog here; downAppFile shows it and feeds it the download progress.
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        //开始下载应用程序
        downAppFile(syrotoUtils.GetURL(syrotoUtils.UPDATE_APPNAME,LoadActivity.this));
    }

    /**
     * 自动更新APK程序
     */
    protected void downAppFile(final String path) {
        //显示进度条
        pBar.show();
        // The download runs on its own thread and copies 1 KB chunks, using the running total as
        // the progress value. With a Content-Length of 3072, the bar steps through 1024, 2048 and
        // 3072.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 1.创建统一资源定位符对象，并传递下载路径
                    URL  url = new URL(path);
                    // 2.获取HttpUrlConnection对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 5.设置连接超时时间
                    conn.setConnectTimeout(5000);
                    // 6.获取服务器下载内容的总大小
                    long total = conn.getContentLength();
                    // 7.设置进度条的最大值
                    pBar.setMax(conn.getContentLength());
                    Log.isLoggable("DownTag", (int) total);
                    // 8.获取输入流，输入流中包含了下载内容
                    InputStream is = conn.getInputStream();
                    if (is == null) {
                        throw new RuntimeException("isStream is null");
                    }
                    //保存到应用自己的文件目录内
                    File apkFile = new File(LoadActivity.this.getFilesDir(),"Syroto_Book01_wuweixiong.apk");// 文件保存在应用的私有目录里,其他应用不能替换,安装程序可读。
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    // 9.创建BufferedInputStream对象，用bis读取输入流的内容
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[1024];
                    // 10.判断读取是否完毕,ch为读取到的数据长度
                    int count = 0;
                    int ch;
                    while ((ch = bis.read(buffer)) > 0) {
                        fos.write(buffer, 0, ch);
                        count += ch;
                        // 11.把已下载的长度送给进度条
                        pBar.setProgress(count);
                    }
                    // 12.关闭所有的流
                    conn.disconnect();
                    fos.close();
                    bis.close();
                    is.close();
                    // Readable by all (the second argument is false), so the package installer,
                    // which runs as another app, can open the file.
                    apkFile.setReadable(true, false);
                    // 13.安装新应用程序
                    installNewApk(apkFile);
                    // 14.关闭进度条
                    pBar.dismiss();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure the update is skipped and the dialog closes. enterMain is
                    // then called directly on this download thread, and it still reports back
                    // through the UI handler.
                    pBar.dismiss();
                    new CheckThread(handler).enterMain();
                }
            }
        }.start();
    }


    /** 
    * 安装新应用
     * @param file 
     */  
    protected void installNewApk(File file) {  
        // A file that fails the check is deleted and nothing is installed. The caller still
        // dismisses the dialog afterwards, and the activity stays open.
        if (!isSignedAsThisApp(file)) {
            Log.e("LoadActivity.installNewApk()", "package check failed");
            file.delete();
            return;
        }
        Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_VIEW);  
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer,
        // and the activity then finishes.
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);  
        finish();  
    }

    /**
     * 校验安装包的包名与签名是否与当前应用一致
     */
    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        // Reads the archive's package name and signatures without installing it; a null result
        // means the file could not be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element and in order, so both
            // packages need the same signers in the same order.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
     * 显示错误信息
     */
    private void showErrorMessage(int txtResId){
        //显示错误信息
        txtErrorMsg.setText(LoadActivity.this.getString(txtResId));
        errorPanel.setVisibility(View.VISIBLE);
        //停止图片演示
        loadAnimation.stop();
        // After the animation stops, a still frame replaces the animated background.
        imgLoadView.setBackgroundResource(R.drawable.loading0);
        errorShowFlag = true;
    }
    
    /**
     * 按键处理，显示错误信息时按确定或返回键退出
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until an error is shown, every key takes the normal path.
        if (errorShowFlag) {
            int keyValue = event.getKeyCode();
            switch (keyValue) {
                case KeyEvent.KEYCODE_DPAD_CENTER: // 中央按键
                case KeyEvent.KEYCODE_ENTER: // 回车按键
                case KeyEvent.KEYCODE_BACK: // 返回按键
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                    return true;

            }
        }
        //让系统处理其他没有被拦截的按键
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * 画面事件处理器
     */
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the UI thread that created the handler in onCreate, so the view changes below
		// are allowed here. The codes match the constants in CheckThread.
		switch (msg.what) {
            //0:网络异常
			case 0:
			    //异常信息提示
			    showErrorMessage(R.string.load_internet_fail);
			    break;
            //1:版本更新
            case 1:
                //版本更新,显示进度条
                showProgressBar();
                break;
            //2:心跳异常
            case 2:
                //异常信息提示
                showErrorMessage(R.string.load_auth_fail);
                break;
            //3:进入首页
            case 3:
                //生成Intent
                Intent intent = new Intent(LoadActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
		return false ;
	}	
    
    /**
     * 检查线程
     */
    private class CheckThread extends Thread {
        //隐藏变量,线程运行处理所用消息处理器
        private Handler handler;
        //定义处理消息
        private final int INTERNET_CONN_FAIL = 0;
        private final int TO_UPDATE = 1;
        private final int AUTH_FAIL=2;
        private final int ENTER_MAIN = 3;
        
        //初始化线程，传入画面的参数
        public CheckThread(Handler hand) {
             handler = hand;
        }

        /*
         * 线程执行函数
         */
        public void run() {
             //检测网络是否有效
             if (!syrotoUtils.isNetworkAvailable(LoadActivity.this)) {
                   // With no network, the error is reported and both the version check and the
                   // license check are skipped.
                   handlerMessage(INTERNET_CONN_FAIL);
             } else {
                 //检测新版本
                 checkToUpdate();
             }
        }
        

        /**
         * 检测版本
         */
        private void checkToUpdate() {
            // 获取服务器当前版本
            if (getServerVersion()) {
                //本地版本
                int currentCode = SyrotoUtils.getInstance().getVerCode(LoadActivity.this);
                //当线上版本比本地版本高时，进入更新
                if (newVerCode > currentCode) {
                    // Example: a server verCode of 5 against an installed 4 leads to the update;
                    // equal or lower codes go on to enterMain.
                    handlerMessage(TO_UPDATE);
                } else {
                    // 进入主页面界面
                    enterMain();
                }
            } else {
                // A failed version lookup does not block start-up; the app carries on as if no
                // update existed.
                enterMain();
            }
        }

        private void handlerMessage(int msgWhat){
            // Builds a message carrying only the what code and queues it on the UI handler.
            Message msg = new Message();
            msg.what = msgWhat;
            handler.sendMessage(msg);
            super.run();
        }

        /**
         * 获取服务器当前版本
         * @return 检索结果
         */
        private boolean getServerVersion() {
            // Expects a JSON array whose first object has verCode as a digit string and verName.
            // An empty array still returns true and leaves newVerCode unchanged. A verCode of "7"
            // parses to 7, while a non-numeric value sets the code to -1 and returns false.
            try {
                // 从服务器获取版本信息
                String newVerJSON = syrotoUtils.getJSONData(
                        syrotoUtils.GetURL(syrotoUtils.UPDATE_VERSION,LoadActivity.this));
                JSONArray jsonArray;
                jsonArray = new JSONArray(newVerJSON);
                if (jsonArray.length() > 0) {
                    //获取线上版本
                    JSONObject obj = jsonArray.getJSONObject(0);
                    try {
                        newVerCode = Integer.parseInt(obj.getString("verCode"));
                        newVerName = obj.getString("verName");
                    } catch (Exception e) {
                        Log.e("LoadActivity.getServerVersion()", e.toString());
                        newVerCode = -1;
                        newVerName = "";
                        return false;
                    }
                }
            } catch (Exception e) {
                // Network or JSON errors, including a reply that isn't an array, return false and
                // leave the version fields as they were.
                Log.e("LoadActivity.getServerVersion()", e.toString());
                return false;
            }
            return true;
        }
        
        /**
         * Counts as licensed only when a MAC address is available and the reply's dataArea array
         * has a first entry whose result is 0. Any other result, an empty array or any exception
         * counts as unlicensed.
         */
        private boolean checkLicense(){
            int result;
            try {
                if(syrotoUtils.getMacAddress(
                        LoadActivity.this,0) != "") {
                    String newVerJSON = syrotoUtils.getJSONData(
                            syrotoUtils.GetURL(2,LoadActivity.this));
                    JSONObject obj = new JSONObject(newVerJSON);
                    JSONArray jsonArray = obj.getJSONArray("dataArea");
                    if (jsonArray.length() > 0) {
                        //获取心跳信号
                        JSONObject objHeart = jsonArray.getJSONObject(0);
                        // result arrives as a string; a non-numeric value throws and falls into
                        // the catch, which returns false.
                        result = Integer.parseInt(objHeart.getString("result"));
                        if (result == 0){
                            return true;
                        }else {
                            return false;
                        }
                    }else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e){
                Log.e("LoadActivity.checkLicense()",e.toString());
                return false;
            }
        }

        /**
         * 转向应用主页面画面
         */
        private void enterMain() {
            //判断是否需要验证MAC地址，不需要则直接进入首页
            if (SyrotoUtils.IS_NEED_CHECKUSER){
                if (checkLicense()){
                    handlerMessage(ENTER_MAIN);
                }else {
                    handlerMessage(AUTH_FAIL);
                }
            } else {
                // With the user check switched off, start-up goes straight to the main screen.
                handlerMessage(ENTER_MAIN);
            }
        }
    }
}
