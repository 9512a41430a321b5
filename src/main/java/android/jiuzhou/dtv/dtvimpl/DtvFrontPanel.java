/*
 * Drives the front-panel display through thin wrappers around native calls, each returning the
 * native int status.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.SystemUtils;
import android.text.format.Time;

public class DtvFrontPanel {
    
	private native int native_JzFpDisplayText(String strUTF8);
	private native int native_JzFpDisplayTime(Time time);
	private native int native_JzFpDisplaySpecialCharacters(short[] buff);
	private native int native_JzFpSetTime(Time sTime);
	private native int native_JzFpSetAutoStart(Time sCurTime,Time sStartTime);
	private native int native_JzFpSetLumina(int nLumina);
	
	public int JzFpDisplayText(String strUTF8)
	{
	    // Text bypasses native_JzFpDisplayText and goes through SystemUtils instead, so this
	    // method reports 0 whatever the display does.
	    SystemUtils.setLedDisplayContent(strUTF8);
	    return 0;
	}
	
	public int JzFpDisplayTime(Time time)
	{
		return native_JzFpDisplayTime(time);
	}
	
	public int JzFpDisplaySpecialCharacters(short[] buff)
	{
		return native_JzFpDisplaySpecialCharacters(buff);
	}
	
	public int JzFpSetTime( Time sTime )
	{
		return native_JzFpSetTime(sTime);
	}
	
	public int JzFpSetAutoStart( Time sCurTime , Time sStartTime)
	{
		// Both Time objects are passed by reference, current time first and then start time.
		return native_JzFpSetAutoStart(sCurTime , sStartTime);
	}
	
	public int JzFpSetLumina( int nLumina )
	{
		return native_JzFpSetLumina(nLumina);
	}
}
