/*
 * Holds two int fields, but only the second has accessors; hPlayer is reachable only from this
 * package.
 */
package android.jiuzhou.dtv.subtext;

public class SubStopParams {
	int hPlayer;
	int nReservedForFutureUse;
	
	public int getnReservedForFutureUse() {
		return nReservedForFutureUse;
	}
	
	public void setnReservedForFutureUse(int nReservedForFutureUse) {
		this.nReservedForFutureUse = nReservedForFutureUse;
	}
}
