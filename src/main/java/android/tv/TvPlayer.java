/*
 * Static initialization loads the tv_jni library and runs native_init once, before any instance
 * exists. Each instance then registers itself with native_setup. getEpgEventPf hands a
 * JzTvServiceInfo to native code and returns its string.
 */
package android.tv;

import java.lang.ref.WeakReference;

public class TvPlayer {
	static {
		System.loadLibrary("tv_jni");

	    native_init();
	}

    private int mNativeContext; // accessed by native methods  供native方法使用
    
    public TvPlayer() {
        // A weak reference lets native code refer back to this player without keeping it from
        // being collected.
        native_setup(new WeakReference<TvPlayer>(this));
    }

  	public String getEpgEventPf(JzTvServiceInfo serviceInfo)
  	{
  		return native_getEpgEventPf(serviceInfo);
  	}
    private final native void native_setup(Object playerObj);
    private final native void native_prepareAsync();
    private final native String native_getEpgEventPf(Object serviceInfo);
    private static final native void native_init();
}
