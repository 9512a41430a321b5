/*
 * Holds five int tuner readings (locked, snr, cnr, strength and quality), each starting at 0 and
 * exposed through a getter and setter that store any value unchecked.
 */
package android.jiuzhou.dtv;

public class TunerInfo {
	private int locked = 0;
	private int snr = 0;
	private int cnr = 0;
	private int strength = 0;
	private int quality = 0;
	
	public int getLocked() {
		return locked;
	}
	public void setLocked(int locked) {
		this.locked = locked;
	}
	public int getSnr() {
		return snr;
	}
	public void setSnr(int snr) {
		this.snr = snr;
	}
	public int getCnr() {
		return cnr;
	}
	public void setCnr(int cnr) {
		this.cnr = cnr;
	}
	public int getStrength() {
		return strength;
	}
	public void setStrength(int strength) {
		this.strength = strength;
	}
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}
	
	
}
