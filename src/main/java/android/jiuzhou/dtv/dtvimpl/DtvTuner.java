/*
 * Exposes tuner locking and tuner status by passing the tuner id and the caller's parameter
 * objects straight to two native methods and returning their int results.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.TunerInfo;
import android.jiuzhou.dtv.install.DeliveryParams;
import android.jiuzhou.dtv.install.LnbParams;

public class DtvTuner {
	//tuner lock
	public int JzTunerLock(int nTunerId, DeliveryParams deliveryParam,LnbParams lnbParam){
		return native_JzTunerLock(nTunerId,deliveryParam,lnbParam);
	}
	
	/**
	 * The caller supplies the TunerInfo object, which native code receives as is.
	 */
	public int JzTunerGetInfo(int nTunerId ,TunerInfo tunerInfo){
		return native_JzTunerGetInfo(nTunerId,tunerInfo);
	}
	
	
	
	
	
	private final native int native_JzTunerLock(int nTunerId, DeliveryParams deliveryParam,LnbParams lnbParam);
	private final native int native_JzTunerGetInfo(int nTunerId, TunerInfo tunerInfo);
	
	

}
