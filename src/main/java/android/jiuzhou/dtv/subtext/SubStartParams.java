/*
 * Plain mutable holder for one int and four short values, each read and written through a getter
 * and setter pair with no validation, so unset fields stay 0.
 */
package android.jiuzhou.dtv.subtext;

public class SubStartParams {
	private int hPrc;
	/**
	 * The setters take short, so a caller holding an int must narrow it first; values above 32767
	 * wrap to negatives.
	 */
	private short nPID;
	private short nCompositionPageID;
	private short nAncillaryPageID;
	private short nReserved;
	
	public int gethPrc() {
		return hPrc;
	}
	
	public void sethPrc(int hPrc) {
		this.hPrc = hPrc;
	}
	
	public short getnPID() {
		return nPID;
	}
	
	public void setnPID(short nPID) {
		this.nPID = nPID;
	}
	
	public short getnCompositionPageID() {
		return nCompositionPageID;
	}
	
	public void setnCompositionPageID(short nCompositionPageID) {
		this.nCompositionPageID = nCompositionPageID;
	}
	
	public short getnAncillaryPageID() {
		return nAncillaryPageID;
	}
	
	public void setnAncillaryPageID(short nAncillaryPageID) {
		this.nAncillaryPageID = nAncillaryPageID;
	}
	
	public short getnReserved() {
		return nReserved;
	}
	
	public void setnReserved(short nReserved) {
		this.nReserved = nReserved;
	}
}
