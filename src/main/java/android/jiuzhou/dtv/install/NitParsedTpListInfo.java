/*
 * Holds a network ID, a transport stream ID and delivery settings for one entry. The constructor
 * zeroes both IDs and attaches a fresh DeliveryParams, which defaults to cable. getDeliveryparam
 * is therefore non-null unless a setter passes null.
 */
package android.jiuzhou.dtv.install;

public class NitParsedTpListInfo {
   
	private int nNetID;
    private int nTSID;
    private DeliveryParams deliveryparam;
    
    public NitParsedTpListInfo(){
    	nNetID = 0;
    	nTSID = 0;
    	deliveryparam = new DeliveryParams();
    }
    
	public int getnTSID() {
		return nTSID;
	}
	public void setnTSID(int nTSID) {
		this.nTSID = nTSID;
	}
	public DeliveryParams getDeliveryparam() {
		return deliveryparam;
	}
	public void setDeliveryparam(DeliveryParams deliveryparam) {
		this.deliveryparam = deliveryparam;
	}
	public int getnNetID() {
		return nNetID;
	}
	public void setnNetID(int nNetID) {
		this.nNetID = nNetID;
	}
}
