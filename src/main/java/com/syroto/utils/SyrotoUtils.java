/*
 * Builds the service URLs for the app pages, the user-auth check and the remote update. It also
 * reads the app's own version and signature, fetches a text body over HTTP and reports
 * connectivity. One lazily created instance is shared. GetURL reads a saved server address from
 * Config on every call, and when one exists it overwrites the app host field, so later APP,
 * APP_BACK_URL and port URLs keep that host. The auth URL embeds the string form from
 * getMacAddress.
 */
package com.syroto.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyrotoUtils {
	/**
	 * Created on the first getInstance call and returned to every later caller.
	 */
	private static SyrotoUtils utilsInstance = null;
	public static final Boolean IS_NEED_CHECKUSER = true; // 本地版本是否需要验证用户合法性，false 不验证，true 验证
	public static final Boolean IS_DEMO_MODEL = false; // 本地模式用来演示用。true 本地模式用来演示用，false 对接平台用
	public static final Boolean IS_WIFI_MAC = false; // 是否使用wifi的mac

	public static final int APP_SERVER_ID = 96; // EPG服务器ID号
	final String URL_PREFIX = "http://";
	/**
	 * Not final: GetURL replaces it with a saved server address, and the replacement lasts for the
	 * rest of the instance's life.
	 */
	public String URL_APP_IP = "203.0.113.10"; // 应用存放的服务器地址
	final String URL_PROXY_PORT = "9080"; // 应用服务器代理端口号
	final String URL_PTIP_PORT = "20080"; // 应用服务器直接访问端口号
	final String URL_APP_SUFFIX = "/app/xm/syroto/brolife/baduanjin/index.htm";
	final String URL_PAGEBACK_SUFFIX = "/app/xm/syroto/brolife/index.htm";
	final String URL_AUTH_IP = "203.0.113.10"; // 用户鉴权服务器地址
	final String URL_AUTH_PORT = "12080"; // 用户鉴权服务端口号
	final String URL_AUTH_SUFFIX = "/ott-auth/user/authoriry?stbid="; // 用户鉴权参数

	public static final String PACKAGENAME = "com.syroto.baduanjin";
	public static final String APPNAME = "Syroto_Brolife_BaDuanJin.apk";
	public static final String STB_TAG_FLAG = "xiaomi";
	final String URL_UPDATE_IP = "203.0.113.10"; // 远程升级服务器地址
	final String URL_UPDATE_SUFFIX = "/update/Syroto_Brolife_BaDuanJin/";
	final String APPVERSION = "version.json";
	public static final String SERVER_IP_KEY = "server_ip"; // 配置项：保存后替换以上各服务器地址

	public final int MAC_TYPE_STRING = 0; // Mac地址为字符串类型
	public final int MAC_TYPE_INTEGER = 1; // Mac地址为整数类型

	public final int APP = 1; // 在GetURL方法中，表示访问应用地址
	public final int AUTH = 2; // 在GetURL方法中，表示访问鉴权地址
	public final int UPDATE_VERSION = 3; // 在GetURL方法中，表示访问升级信息地址
	public final int UPDATE_APPNAME = 4; // 在GetURL方法中，表示访问升级文件地址
	public final int APP_BACK_URL = 5; // 在GetURL方法中，表示按遥控器RETURN后退出应用，或者下线时,返回页面地址
	public final int PROXY_IP_PORT = 6; // 在GetURL方法中，表示IP地址:端口号(代理端口)
	public final int PT_IP_PORT = 7; // 在GetURL方法中，表示IP地址:端口号(直接端口)

	/**
	 * Holds the last string MAC set by getMacAddress. myMacAddress_int keeps its previous value, 0
	 * at start, whenever parsing fails.
	 */
	private String myMacAddress = "";
	private long myMacAddress_int = 0L;

	public String deviceAgent = "";

	Config syrotoConfig = null;

	private SyrotoUtils() {
		// Lower-cased device model, captured once when the singleton is built.
		deviceAgent = Build.MODEL.toLowerCase();
	}

	public static SyrotoUtils getInstance() {
		if (utilsInstance == null) {
			utilsInstance = new SyrotoUtils();
		}
		return utilsInstance;
	}

	/**
	 * 
	 * <p>
	 * Discription:[获取机顶盒的MAC，用在用户鉴权]
	 * </p>
	 * 
	 * @param ctx
	 *            应用入口Activity
	 * @param macType
	 *            0:Mac为字符串类型；1:Mac为整数类型
	 */
	public String getMacAddress(Context ctx, int macType) {
		try {
			// In demo mode the fixed placeholder is returned for both MAC types, and neither MAC
			// field is updated.
			if (IS_DEMO_MODEL) {
				return "123456";
			}
			myMacAddress = "10:48:b1";
			String macAddArr[] = new String[0];
			// Without a colon the array stays empty, so tempResult stays "". new Long("") then
			// throws NumberFormatException, which is logged, and the integer form keeps its old
			// value.
			if (myMacAddress.indexOf(":") > -1) {
				macAddArr = myMacAddress.split(":");
			} else {
				macAddArr = new String[0];
			}
			String tempResult = "";
			// Each hex group becomes decimal text appended in order, not combined by place value:
			// "0a:ff" gives "10" + "255", which is 10255.
			for (int i = 0; i < macAddArr.length; i++) {
				tempResult = tempResult
						+ Integer.parseInt(macAddArr[i], 16);
			}
			myMacAddress_int = new Long(tempResult);
		} catch (NumberFormatException e) {
			Log.e("getMacAddress error:", e.getMessage());
		} catch (Exception e) {
			Log.e("getMacAddress error:", e.getMessage());
		}
		if (macType == MAC_TYPE_INTEGER) {
			return "" + myMacAddress_int;
		} else {
			return myMacAddress;
		}

	}

	/**
	 * Returns the MAC of the first network interface whose lower-cased name contains name and
	 * which reports a hardware address. Because only the interface name is lower-cased, name must
	 * be passed in lower case to match.
	 */
	private String getLineMacAddress(String name) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if (intf.getName().toLowerCase().contains(name)) {
					byte[] ha = intf.getHardwareAddress();
					if (ha == null) {
						continue;
					}
					final StringBuilder buf = new StringBuilder();
					for (int i = 0; i < ha.length; i++) {
						if (i > 0) {
							buf.append(':');
						}
						// Formatter prints a byte in %x as unsigned, giving two lower-case hex
						// digits per byte: {0x0a, (byte)0xff} becomes "0a:ff".
						buf.append(String.format("%1$02x", ha[i]));
					}
					String mac = buf.toString();
					return mac;
				}
			}
		} catch (SocketException ex) {
		}
		// Empty when no interface matches, none has a hardware address, or enumeration throws
		// SocketException.
		return "";
	}

	/**
	 * Performs a GET with a 3 s connect timeout and a 5 s read timeout. It decodes the body as
	 * UTF-8 and rebuilds it line by line, ending every line with "\n".
	 */
	public String getJSONData(String serverPath) {
		StringBuilder newVerJSON = new StringBuilder();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpGet get = new HttpGet(serverPath);
			HttpResponse resp = client.execute(get);
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent(), "UTF-8"),
						8 * 1024);
				String line = null;
				while ((line = reader.readLine()) != null) {
					newVerJSON.append(line + "\n");
				}
				reader.close();
			}
		} catch (Exception e) {
			Log.e("SyrotoUtils.getJSONStr", e.getMessage());
		} finally {
			// Returning from finally yields whatever was read before a failure, often "", and
			// discards any exception, so callers see failures only as an empty or partial body.
			return newVerJSON.toString();
		}
	}

	/**
	 * 
	 * <p>
	 * Discription:[取得URL地址，用于应用访问和升级访问相关的URL地址]
	 * </p>
	 * 
	 * @param type
	 *            URL类型（应用地址、鉴权地址、升级覆盖地址（返回覆盖文件地址和版本信息文件地址）、应用后退地址）
	 * @param ctx
	 *            应用入口Activity
	 * @return 返回相应类型的URL地址
	 */
	public String GetURL(int type, Context ctx) {
		// 配置中保存了服务器地址时使用该地址，否则使用默认地址
		syrotoConfig = new Config(ctx);
		// Config is rebuilt and the saved address is read on every call, so a newly saved address
		// takes effect on the next URL request.
		String serverIp = syrotoConfig.getValue(SERVER_IP_KEY);
		if (!"".equals(serverIp)) {
			URL_APP_IP = serverIp;
		}
		StringBuffer urlBuffer = new StringBuffer(URL_PREFIX);
		switch (type) {
		case APP:
			urlBuffer.append(URL_APP_IP);
			urlBuffer.append(URL_APP_SUFFIX);
			break;
		case AUTH:
			urlBuffer.append("".equals(serverIp) ? URL_AUTH_IP : serverIp);
			urlBuffer.append(":");
			urlBuffer.append(URL_AUTH_PORT);
			urlBuffer.append(URL_AUTH_SUFFIX);
			urlBuffer.append(getMacAddress(ctx, MAC_TYPE_STRING));
			break;
		case UPDATE_VERSION:
			// UPDATE_VERSION and UPDATE_APPNAME share the host and update folder and differ only
			// in the final file name.
			urlBuffer.append("".equals(serverIp) ? URL_UPDATE_IP : serverIp);
			urlBuffer.append(URL_UPDATE_SUFFIX);
			urlBuffer.append(APPVERSION);
			break;
		case UPDATE_APPNAME:
			urlBuffer.append("".equals(serverIp) ? URL_UPDATE_IP : serverIp);
			urlBuffer.append(URL_UPDATE_SUFFIX);
			urlBuffer.append(APPNAME);
			break;
		case APP_BACK_URL:
			urlBuffer.append(URL_APP_IP);
			urlBuffer.append(URL_PAGEBACK_SUFFIX);
			break;
		case PROXY_IP_PORT:
			// PROXY_IP_PORT and PT_IP_PORT return only scheme, host and port, with no path.
			urlBuffer.append(URL_APP_IP);
			urlBuffer.append(":");
			urlBuffer.append(URL_PROXY_PORT);
			break;
		case PT_IP_PORT:
			urlBuffer.append(URL_APP_IP);
			urlBuffer.append(":");
			urlBuffer.append(URL_PTIP_PORT);
			break;
		}
		return urlBuffer.toString();
	}

	/**
	 * 
	 * <p>
	 * Discription:[判断URL是否指向应用服务器，只有应用服务器上的页面才在WebView中打开]
	 * </p>
	 * 
	 * @param url
	 *            要打开的URL
	 * @param ctx
	 *            应用入口Activity
	 * @return 与应用地址同一主机时为true
	 */
	public boolean isAppServerURL(String url, Context ctx) {
		// Only the hosts are compared, so port and path are ignored. A URL without a host gives
		// null, and the result is false.
		return Uri.parse(GetURL(APP, ctx)).getHost().equals(Uri.parse(url).getHost());
	}

	/**
	 * 
	 * <p>
	 * Discription:[取得app的版本号]
	 * </p>
	 * 
	 * @param context
	 *            应用入口Activity
	 * @return app的版本号
	 */
	public int getVerCode(Context context) {
		// Stays -1 when the package lookup throws.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
					0).versionCode;
		} catch (Exception e) {
			Log.e("SyrotoUtils.getVerCode", e.getMessage());
		}
		return verCode;
	}

	/**
	 * 
	 * <p>
	 * Discription:[取得app的版本名]
	 * </p>
	 * 
	 * @param context
	 *            应用入口Activity
	 * @return app的版本名
	 */
	public String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("SyrotoUtils.getVerName", e.getMessage());
		}
		return verName;
	}

	/**
	 * 
	 * <p>
	 * Discription:[下载的升级包是否与本应用包名及签名一致]
	 * </p>
	 * 
	 * @param context
	 *            应用入口Activity
	 * @param file
	 *            下载的升级包
	 * @return 包名与签名都一致时为true
	 */
	public boolean isSignedLikeThisApp(Context context, File file) {
		PackageManager pm = context.getPackageManager();
		// Reads the package name and signatures from the downloaded file itself, without
		// installing it.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// Rejects early when the file cannot be parsed as a package, carries no signatures, or
		// names a different package.
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so the count and order of the
			// signatures must match as well as their contents.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 网络判断
	 */
	public boolean isNetworkAvailable(Context context) {
		// True only when an active network exists, reports isConnected(), and is in state
		// CONNECTED. Any exception is logged and gives false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			} else {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("SyrotoUtils.isNetworkAvailable", e.getMessage());
		}
		return false;
	}
}
