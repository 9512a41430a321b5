/*
 * Wraps a native library for system control (reboot, standby, factory reset, local time,
 * preferences, update URL and flag, pipeline hand-off between Android and DVB) and for the UDRM
 * module's sectors, PINs, view levels, wallets and pay events. Each public method passes its
 * arguments unchanged to the private native method of matching name and returns that method's
 * result, so all behaviour and return codes live in native code. The class keeps no Java state of
 * its own. The nested classes are plain holders with public fields.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.SysPreferenceInfo;
import android.text.format.Time;

public class DtvSystem {
	/**
	 * Fields start at zero or an empty string rather than null, so a freshly built holder can be
	 * read without null checks.
	 */
	public static class UdrmMail {
		public int mDisplayType = 0;
		public long mUtc = 0;
		public String mTitle = "";
		public String mContent = "";
	}
	
	public static class UdrmOsd {
		public int mDisplayType = 0;
		public long mUtc = 0;
		public int mDuring = 0;
		public String mContent = "";
	}
	


	public static class UdrmFinger {
		public int mTunerId = 0;
		public int	mFingerId = 0;
	}
	
	public static class UdrmService {
		public int mTunerId = 0;
		public int mServiceId = 0;
		public int mSectorIndex = 0;
		public int mStringErrorIndex = 0;
	}
	public static class UdrmIppv {
		public int mTunerId = 0;
		public int mServiceId = 0;
		public int mSectorIndex = 0;
		public int mEventId = 0;
		public String mEventInfo = "";
		public int mPrice = 0;
		public long mUtcStartTime = 0;
		public long mUtcEndTime = 0;
	}
	
	public static class UdrmPpt {
		public int mTunerId = 0;
		public int mServiceId = 0;
		public int mSectorIndex = 0;
		public int mEventId = 0;
		public String mEventInfo = "";
		public int mPrice = 0;
		public int mPayUnit = 0;
		public long mUtcStartTime = 0;
		public long mUtcEndTime = 0;
	}
	
	//udrm event type
	public static int UDRM_OSD_EVENT_MAIL=1;
	public static int UDRM_OSD_EVENT_OSD=2;
	public static int UDRM_OSD_EVENT_IPPV=3;
	public static int UDRM_OSD_EVENT_PPT=4;
	public static int UDRM_OSD_EVENT_SERVICE_STATUS=5;
	public static int UDRM_OSD_EVENT_FINGER=6;
	
	public static class UdrmEventPPVInfo {
		public int mEventId = 0;
		public String mEventName = "";
		public long mUTCStartTime = 0;
		public long mUTCEndTime = 0;
	}
	public static class UdrmEventIPPVInfo {
		public int mEventId = 0;
		public int mPrice = 0;
		public long mUTCStartTime = 0;
		public long mUTCEndTime = 0;
	}
	public static class UdrmEventPPTInfo {
		public int mEventId = 0;
		public int mPrice = 0;
		public int mPayUnit = 0;
		public long mUTCStartTime = 0;
		public long mUTCEndTime = 0;
	}

	
	public int JzSysReboot(){
		return native_JzSysReboot();
	}
	
	/**
	 * All three standby arguments, including the display string, reach native code untouched; Java
	 * does no range or null check.
	 */
	public int JzSysStandby(int nStandbyMode, int nDisplayMode,
			String strDisplay){
		return native_JzSysStandby(nStandbyMode,nDisplayMode,strDisplay);
	}
	
	public int JzSysResetFactoryDefault(){
		return native_JzSysResetFactoryDefault();
	}
	
	
	//获取系统当前时间
	public int JzSysGetLocalTime(int nTunerId, int nTimeZone, Time time){
		// The caller's Time instance is handed to native code together with the tuner id and time
		// zone; the int native result is returned as is.
		return native_JzSysGetLocalTime(nTunerId,nTimeZone,time);
	}
	
	//保存参数配置
	public int JzSysSetPreference(SysPreferenceInfo sSysPreferenceInfo){
		return native_JzSysSetPreference(sSysPreferenceInfo);
	}
	
	//保存升级地址
	public int JzSysSaveUpdateURL(String strURL){
		return native_JzSysSaveUpdateURL(strURL);
	}
	
	/**
	 * The URL string comes straight from native code; this wrapper adds no default or null
	 * handling.
	 */
	public String JzSysGetUpdateURL(){
		return native_JzSysGetUpdateURL();
	}
	
	public int JzSysSaveUpdateFlag(int nFlag){
		return native_JzSysSaveUpdateFlag(nFlag);
	}	
	
	public int JzSysUpdateOrNot(String strFileName){
		return native_JzSysUpdateOrNot(strFileName);
	}
	
	public int JzFreePipelineForAndroid(){
		return native_JzFreePipelineForAndroid();
	}
	
	public int JzAcquirePipelineForDvb(){
		return native_JzAcquirePipelineForDvb();
	}
	
	public String JZGetUDRMSeialNumber(){
		return native_JZGetUDRMSeialNumber();
	}
	
	public String JZGetUDRMVersionNumber(){
		return native_JZGetUDRMVersionNumber();
	}
	
	/**
	 * The native result is typed Object, so the caller must cast it to whatever type matches the
	 * requested udrmEvent.
	 */
	public Object JZGetUDRMInformation(int udrmEvent){
		return native_JZ_GetUDRMInformation(udrmEvent);
	}
	
	public int JZUDRMGetSectorNumber(){
		return native_JZUDRMGetSectorNumber();
	}
	
	/**
	 * This overload takes a sector index and calls native_JZUDRMProductGetNumber, unlike the
	 * no-argument overload above, which calls native_JZUDRMGetSectorNumber.
	 */
	public int JZUDRMGetSectorNumber(int sectorIndex){
		return 	native_JZUDRMProductGetNumber(sectorIndex);
	}
	
	public int JZUDRMProductGetInfo(int sectorIndex,int productIndex ){
		return 	native_JZUDRMProductGetInfo(sectorIndex,productIndex);
	}

	public int JZUDRMEventPPVGetNumber(int sectorIndex){
		return native_JZUDRMEventPPVGetNumber(sectorIndex);
	}
	
	/**
	 * PPVIndex is passed through without any Java-side check against the count from
	 * JZUDRMEventPPVGetNumber, and the Object result must be cast by the caller.
	 */
	public Object JZUDRMEventPPVGetInfo(int sectorIndex,int PPVIndex){
		return native_JZUDRMEventPPVGetInfo(sectorIndex,PPVIndex);
	}
	
	public int JZUDRMEventIPPVGetNumber(int sectorIndex){
		return native_JZUDRMEventIPPVGetNumber(sectorIndex);
	}
	
	/**
	 * As with PPV, IPPVIndex is not range-checked here and the result is an untyped Object.
	 */
	public Object JZUDRMEventIPPVGetInfo(int sectorIndex,int IPPVIndex){
		return native_JZUDRMEventIPPVGetInfo(sectorIndex,IPPVIndex);
	}
	
	/**
	 * The native order call is void, so nothing about success or failure comes back to Java
	 * through this method.
	 */
	public void JZUDRMEventIPPVOrder(int sectorIndex,int eventId){
		native_JZUDRMEventIPPVOrder(sectorIndex,eventId);
	}

	public int JZUDRMEventPPTGetNumber(int sectorIndex){
		return native_JZUDRMEventPPTGetNumber(sectorIndex);
	}
	
	public Object JZUDRMEventPPTGetInfo(int sectorIndex,int PPTIndex){
		return native_JZUDRMEventPPTGetInfo(sectorIndex,PPTIndex);
	}
	
	/**
	 * Void like the IPPV order, so no outcome is reported back to the caller.
	 */
	public void JZUDRMEventPPTOrder(int sectorIndex,int eventId){
		native_JZUDRMEventPPTOrder(sectorIndex,eventId);
	}
	
	/**
	 * The PIN string goes to native code as given; the int result is whatever the native check
	 * returns.
	 */
	public int JZUDRMSectorPinCheck(int sectorIndex, String pin){
		return 	native_JZUDRMSectorPinCheck(sectorIndex, pin);
	}
	
	/*修改属于某sector的IC卡的密码
	 * */
	public int JZUDRMSectorPinSet(int sectorIndex, String oldPin, String newPin){
	 	return native_JZUDRMSectorPinSet(sectorIndex, oldPin, newPin);
	}
	
	/*获取属于某sector的IC卡的观看级别
	 * * */
	public int JZUDRMSectorViewLevelGet(int sectorIndex){
		return native_JZUDRMSectorViewLevelGet(sectorIndex);
	}
	
	/**
	 * The level change carries a PIN, which native code receives alongside the sector and level.
	 */
	public int JZUDRMSectorViewLevelSet(int sectorIndex, int level, String pin){
		return native_JZUDRMSectorViewLevelSet(sectorIndex, level, pin);
	}
	
	public int JZUDRMWalletGet(int sectorIndex){
		return native_JZUDRMWalletGet(sectorIndex);
	}

	/**
	 * The alpha value is forwarded without clamping, so any range limit is enforced, if at all, in
	 * native code.
	 */
	public int JZOSSetAlpha(int alpha){
		return native_JZOSSetAlpha(alpha);
	}
	
	
	
	
	
	
	/**
	 * These natives resolve only after the library that provides them is loaded into the process;
	 * calling any wrapper before then throws UnsatisfiedLinkError.
	 */
	private native int native_JzSysReboot();
	private native int native_JzSysStandby(int nStandbyMode, int nDisplayMode,
			String strDisplay);
	private native int native_JzSysResetFactoryDefault();
	private native int native_JzSysGetLocalTime(int nTunerId, int nTimeZone, Time time);
	private native int native_JzSysSetPreference(SysPreferenceInfo sSysPreferenceInfo);
	private native int native_JzSysSaveUpdateURL(String strURL);
	private native String native_JzSysGetUpdateURL();
	private native int native_JzSysSaveUpdateFlag(int nFlag);
	private native int native_JzSysUpdateOrNot(String strFileName);
	private native int native_JzFreePipelineForAndroid();
	private native int native_JzAcquirePipelineForDvb();
	private native String native_JZGetUDRMSeialNumber();
	private native String native_JZGetUDRMVersionNumber();
	private native Object native_JZ_GetUDRMInformation(int udrmEvent);
	private native int native_JZUDRMGetSectorNumber();
	private native int native_JZUDRMProductGetNumber(int sectorIndex);
	private native int native_JZUDRMProductGetInfo(int sectorIndex, int productIndex);
	private native int native_JZUDRMEventPPVGetNumber(int sectorIndex);
	private native Object native_JZUDRMEventPPVGetInfo(int sectorIndex, int PPVIndex);
	private native int native_JZUDRMEventIPPVGetNumber(int sectorIndex);
	private native Object native_JZUDRMEventIPPVGetInfo(int sectorIndex, int IPPVIndex);
	private native void native_JZUDRMEventIPPVOrder(int sectorIndex, int eventId);
	private native int native_JZUDRMEventPPTGetNumber(int sectorIndex);
	private native Object native_JZUDRMEventPPTGetInfo(int sectorIndex, int PPTIndex);
	private native void native_JZUDRMEventPPTOrder(int sectorIndex, int eventId);
	private native int native_JZUDRMSectorPinCheck(int sectorIndex, String pin);
	private native int native_JZUDRMSectorPinSet(int sectorIndex, String oldPin, String newPin);
	private native int native_JZUDRMSectorViewLevelGet(int sectorIndex);
	private native int native_JZUDRMSectorViewLevelSet(int sectorIndex, int level, String  pin);
	private native int native_JZUDRMWalletGet(int sectorIndex);
	private native int native_JZOSSetAlpha(int alpha);


	
}
