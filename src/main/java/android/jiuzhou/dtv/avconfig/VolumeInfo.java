/*
 * Holds four byte values (current, total, mutestatus and reserved) with plain accessors. Each
 * starts at 0, and because Java bytes are signed, values above 127 read back as negative.
 */
package android.jiuzhou.dtv.avconfig;

public class VolumeInfo {
	private byte current;
	private byte total;
	private byte mutestatus;
	private byte reserved;
	
	public byte getCurrent() {
		return current;
	}
	public void setCurrent(byte current) {
		this.current = current;
	}
	public byte getTotal() {
		return total;
	}
	public void setTotal(byte total) {
		this.total = total;
	}
	public byte getMutestatus() {
		return mutestatus;
	}
	public void setMutestatus(byte mutestatus) {
		this.mutestatus = mutestatus;
	}
	public byte getReserved() {
		return reserved;
	}
	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}

}
