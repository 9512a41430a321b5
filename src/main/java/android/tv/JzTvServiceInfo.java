/*
 * Pairs a block of public short fields with native state. The constructor creates that state
 * through init(), and destroy() runs when the object is finalized.
 */
package android.tv;

public class JzTvServiceInfo {

	/**
	 * Set and read only by native code; Java code never touches it.
	 */
	private int mNativeContext; // accessed by native methods

	public JzTvServiceInfo() {
		init();
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroy();
	}
	public short mNetworkID = 1;
	public short mTSID = 2;
	public short mServiceID = 4;
	public short mAudioPid = 3;  
	public short mVideoPid = 6;
	public short mPcrPid = 5;
	public short mPmtPid = 7;
	public short mCaFlag = 8;
	public short mVideoStreamType = 9;
	public short mAudioStreamType = 10;
	
	private native void init();
	private native void destroy();
	public native void kill();
}
