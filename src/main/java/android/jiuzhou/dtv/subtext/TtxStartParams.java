/*
 * Mutable holder for four int values and one boolean, each with a plain getter and setter. Fields
 * start at 0 and false. Nothing checks ranges or the order in which setters are called.
 */
package android.jiuzhou.dtv.subtext;

public class TtxStartParams {
	private int hPlayer;
	private int nPID;
	private boolean bSubtitle;
	private int nMagzineNumber;
	private int nPageNumber;
	
	public int gethPlayer() {
		return hPlayer;
	}
	
	public void sethPlayer(int hPlayer) {
		this.hPlayer = hPlayer;
	}
	
	public int getnPID() {
		return nPID;
	}
	
	public void setnPID(int nPID) {
		this.nPID = nPID;
	}
	
	public boolean isbSubtitle() {
		return bSubtitle;
	}
	
	public void setbSubtitle(boolean bSubtitle) {
		this.bSubtitle = bSubtitle;
	}
	
	public int getnMagzineNumber() {
		return nMagzineNumber;
	}
	
	public void setnMagzineNumber(int nMagzineNumber) {
		this.nMagzineNumber = nMagzineNumber;
	}
	
	public int getnPageNumber() {
		return nPageNumber;
	}
	
	public void setnPageNumber(int nPageNumber) {
		this.nPageNumber = nPageNumber;
	}
}
