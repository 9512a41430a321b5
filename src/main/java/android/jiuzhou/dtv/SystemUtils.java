/*
 * Bridges Java callers to the systemUtils native library. setNetworkInfo picks one native upgrade
 * setup call from the interface name and config type. setUpgradeServerInfo splits a URL into
 * protocol, host, port and path. The other methods forward arguments or results unchanged.
 */
package android.jiuzhou.dtv;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public class SystemUtils {	
    
    static {
        // The library must be loaded before native_ledInit is called, or the call fails with
        // UnsatisfiedLinkError. Running this in the static block means both steps finish before
        // any method of the class runs, and the init's result is dropped.
        System.loadLibrary("systemUtils");
        native_ledInit();
    }
    
	private static String mServerPath = "";
	private native static int native_ledInit();
	private native static int native_setUpgradePPPoe(int ifType, int configType, String username, String passwd);
	private native static int native_setUpgradeOta(int fre, int symbol, int qam, int pid, int table);
	private native static int native_setUpgradeEth(int ifType, int configType, int ipAddress, int netmask, int gateway);
	private native static int native_setUpgradeWifi(int wifiType, int encrypt, int authmode, String essid, String key);
	private native static int native_setUpgradeServerInfo(int protocol, String host, int port, int fileSize, String path, String userName, String psw); 
	private native static void native_setLedDisplayContent(String content);
	private native static void native_setWakeupReplace(int flag);
	private native static void native_getStbInfomation(StbInfomation stbInfomation);
	private native static int native_checkUpgradeInfo(int mauFacture, int hardwareVer, int modelCode, int softwareVer, int upgradeModel);
	private native static int native_getSTBHardwareVersion();
	private native static int native_getSTBModelCode();
	private native static int native_getSTBManuFactureCode();
	private native static int native_getSTBCurrentSoftwareVersion();
	
	/**
	 * setNetworkInfo matches IFNAME_ETH and IFNAME_OTA as substrings, so a name such as eth0 takes
	 * the wired branch.
	 */
	public static String IFNAME_ETH = "eth";
	public static String IFNAME_OTA = "ota";
	public static String IFNAME_WIFI = "wlan";
	
	/**
	 * WIRED is passed as the interface type for the wired "eth" paths, and WIRELESS for Wi-Fi.
	 */
	private static int WIRED = 0x00;
	private static int WIRELESS = 0x01;
	
	public static int CONFIG_STATIC = 0x00;
    public static int CONFIG_DHCP   = 0x01;
    public static int CONFIG_PPPOE  = 0x02;
	
	public static void setNetworkInfo(NetworkInfomation info) {
		// The eth test runs first, so a name containing both eth and ota goes the wired way. Any
		// name matching neither falls to the Wi-Fi call. Any config type other than CONFIG_STATIC
		// or CONFIG_DHCP is sent as PPPoE, and the native results are all dropped.
		if (info.ifname.contains(IFNAME_ETH)) {
			if (info.configtype == CONFIG_STATIC) {
				native_setUpgradeEth(WIRED, CONFIG_STATIC, info.ipAddress, info.netmask, info.gateway);
			} else if (info.configtype == CONFIG_DHCP) {
				native_setUpgradeEth(WIRED, CONFIG_DHCP, info.ipAddress, info.netmask, info.gateway);
			} else {
				native_setUpgradePPPoe(WIRED, CONFIG_PPPOE, info.username, info.passwd);
			}
		} else if (info.ifname.contains(IFNAME_OTA)) {
			native_setUpgradeOta(info.fre, info.symbol, info.qam, info.pid, info.table);
		} else {
			native_setUpgradeWifi(WIRELESS, info.encrypt, info.authmode, info.essid, info.key);
		}
	}
	
	/**
	 * Returns the native status, or -1 when serverPath is no URL with a server host (nothing is
	 * then handed to the box).
	 */
	public static int setUpgradeServerInfo(String serverPath, int fileSize, String userName, String psw) {
        
		int protocol = 2;	//http
		
		if (serverPath.contains("http://")) {
			protocol = 2;
		} else if(serverPath.contains("tftp://")) {
			protocol = 0;
		} else if(serverPath.contains("ftp://")) {
			protocol = 1;
		}
		
		try {
			URI url = new URI(serverPath);
			if (url.getHost() == null) {
				return -1;
			}
			int ipServerPort = url.getPort();
			String path = url.getRawPath();
			Log.d("SystemUtils",url.getHost()+" "+ipServerPort+" "+path+" "+fileSize);
			return native_setUpgradeServerInfo(protocol, url.getHost(), ipServerPort, fileSize, path, userName, psw);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void setLedDisplayContent(String content) {
	    native_setLedDisplayContent(content);
	}
	
	public static void setWakeupReplace(int flag) {
        native_setWakeupReplace(flag);
    }
	
	
	public static int checkUpgradeInfo(int mauFacture, int hardwareVer, int modelCode, int softwareVer, int upgradeModel){
		return  native_checkUpgradeInfo(mauFacture, hardwareVer, modelCode, softwareVer, upgradeModel);
	}
	
	
	public static int getSTBHardwareVersion(){
	      return  native_getSTBHardwareVersion();
	}
	
	public static int getSTBModelCode(){
	      return  native_getSTBModelCode();
	}

	public static int getSTBManuFactureCode(){
	      return  native_getSTBManuFactureCode();
	}
	
	public static int getSTBCurrentSoftwareVersion(){
	      return  native_getSTBCurrentSoftwareVersion();
	}
	
	/**
	 * The instance is created once and then reused. Each call refills the same object, so a
	 * reference kept from an earlier call changes as well.
	 */
	private static StbInfomation mStbInfomation = null;
    public static StbInfomation getStbInfomation(){
        if (mStbInfomation == null) {
            mStbInfomation = new StbInfomation();
        }
        native_getStbInfomation(mStbInfomation);
        return mStbInfomation;
    }
}
