/*
 * Carries one reserved int that must be zero, which a new instance already is.
 */
package android.jiuzhou.dtv.prc;

public class PrcPlayOpenParams {
	/*
	 此成员保留将来扩充，需初始化为0
	*/
	private int nReservedForFutureUse;

	
	public int getnReservedForFutureUse() {
		return nReservedForFutureUse;
	}

	
	public void setnReservedForFutureUse(int nReservedForFutureUse) {
		this.nReservedForFutureUse = nReservedForFutureUse;
	}
}
