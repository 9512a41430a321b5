/*
 * Forwards teletext start, stop and key control to native code. Start sends the init params' mode
 * as its enum ordinal, and control turns an Android key code into a teletext key ordinal, so
 * native code receives plain ints for both.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.subtext.TtxControlParams;
import android.jiuzhou.dtv.subtext.TtxInitParams;
import android.jiuzhou.dtv.subtext.TtxStartParams;
import android.jiuzhou.dtv.subtext.TtxStopParams;

public class DtvTeletext {
	
	
	
	//ttx start and stop	
	public int JzTtxStart(TtxStartParams startParam, TtxInitParams initParam)
	{
		// The ordinal depends on the mode enum's declaration order, so reordering that enum
		// changes the value native code receives; a null initParam throws NullPointerException
		// here.
		return native_JzTtxStart(startParam,initParam.getTtxMode().ordinal());
	}
	
	public int JzTtxStop(TtxStopParams stopParam) {
		return native_JzTtxStop(stopParam);

	}
	
	//ttx control: maps the Android key code to the teletext key index
	public int JzTtxControl(TtxControlParams controlParam,int nKeyCode){
		controlParam.getTtxKey();
		// The key's ordinal is sent, so its value follows the TtxKey declaration order; if the
		// lookup returns null for an unmapped key code, calling ordinal throws
		// NullPointerException.
		int nTTXKeyCode = TtxControlParams.TtxKey.findByMappedKeyValue(nKeyCode).ordinal();
		return native_JzTtxControl(nTTXKeyCode);
	}
	
	private native int native_JzTtxStart(TtxStartParams startParam,int nMode);
	
	private native int native_JzTtxStop(TtxStopParams stopParam);

	private native int native_JzTtxControl(int keycode);
	
	
	
}
