/*
 * Holds satellite tuning values: frequency, symbol rate, a modulation code and a polarization
 * code. All are plain ints left at Java's zero until set, so a new instance reads as QPSK and
 * horizontal.
 */
package android.jiuzhou.dtv.install;

public class SatelliteDeliveryParam {
	/**
	 * frequency in MHz
	 */
	private int nFrequency;
	 /**
     * symbol rate
     */
    private int nSymbolRate;
    /**
     * modulation type .
     * 0：QPSK，
     * 1：8PSK
     */
    private int nModulation;
    /**
     * polarization . 0：Horizontal 水平；    1：Vertical 垂直；
     */
    private int nPolarization;
    
    
	/**
	 * Frequency here is in MHz, while the cable and terrestrial classes document kHz, so convert
	 * when copying between them.
	 */
	public int getnFrequency() {
		return nFrequency;
	}
	public void setnFrequency(int nFrequency) {
		this.nFrequency = nFrequency;
	}
	public int getnSymbolRate() {
		return nSymbolRate;
	}
	public void setnSymbolRate(int nSymbolRate) {
		this.nSymbolRate = nSymbolRate;
	}
	public int getnModulation() {
		return nModulation;
	}
	public void setnModulation(int nModulation) {
		this.nModulation = nModulation;
	}
	public int getnPolarization() {
		return nPolarization;
	}
	public void setnPolarization(int nPolarization) {
		this.nPolarization = nPolarization;
	}
}
