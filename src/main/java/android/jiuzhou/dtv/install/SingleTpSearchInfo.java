/*
 * Describes one service found by a search: its ServiceInfo, a channel name and a one-byte service
 * type code.
 */
package android.jiuzhou.dtv.install;

import android.jiuzhou.dtv.ServiceInfo;

public class SingleTpSearchInfo {
	
	private ServiceInfo sServiceInfo;
	
	private String cChannelName;
	/**
	 *    0: TV
	 *    1: Radio
	 */
	private byte cServiceType;
	
	/**
	 * Starts with an empty ServiceInfo, an empty name and type 0 (TV), so the getters return
	 * non-null values until a setter stores null.
	 */
	public SingleTpSearchInfo(){
		sServiceInfo = new ServiceInfo();
		cChannelName = "";
		cServiceType = 0;
	}
	
	public ServiceInfo getsServiceInfo() {
		return sServiceInfo;
	}

	public void setsServiceInfo(ServiceInfo sServiceInfo) {
		this.sServiceInfo = sServiceInfo;
	}

	public String getcChannelName() {
		return cChannelName;
	}

	public void setcChannelName(String cChannelName) {
		this.cChannelName = cChannelName;
	}

	public byte getcServiceType() {
		return cServiceType;
	}

	public void setcServiceType(byte cServiceType) {
		this.cServiceType = cServiceType;
	}
	
}
