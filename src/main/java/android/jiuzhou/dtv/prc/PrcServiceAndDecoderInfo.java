/*
 * Pairs service details with decoder details for one stream. The constructor creates both, and the
 * package-private fields let code in this package reach them without the getters.
 */
package android.jiuzhou.dtv.prc;

public class PrcServiceAndDecoderInfo {

	
	PrcServiceInfo channelInfo;
	PrcDecoderInfo decoderInfo;
	
	public PrcServiceAndDecoderInfo(){
		channelInfo = new PrcServiceInfo();
		decoderInfo = new PrcDecoderInfo();
	}

	public PrcServiceInfo getChannelInfo() {
		return channelInfo;
	}

	public void setChannelInfo(PrcServiceInfo channelInfo) {
		this.channelInfo = channelInfo;
	}

	public PrcDecoderInfo getDecoderInfo() {
		return decoderInfo;
	}

	public void setDecoderInfo(PrcDecoderInfo decoderInfo) {
		this.decoderInfo = decoderInfo;
	}
	
	

}
