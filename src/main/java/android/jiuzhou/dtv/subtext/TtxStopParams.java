/*
 * Mutable holder for two int values with plain getters and setters; both start at 0 and are never
 * validated.
 */
package android.jiuzhou.dtv.subtext;

public class TtxStopParams {
	private int hPlayer;
	private int nReservedForFutureUse;
	
	public int getnReservedForFutureUse() {
		return nReservedForFutureUse;
	}

	public void setnReservedForFutureUse(int nReservedForFutureUse) {
		this.nReservedForFutureUse = nReservedForFutureUse;
	}

	public int gethPlayer() {
		return hPlayer;
	}

	public void sethPlayer(int hPlayer) {
		this.hPlayer = hPlayer;
	}
}
