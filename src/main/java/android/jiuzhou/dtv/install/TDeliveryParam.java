/*
 * Holds terrestrial tuning values: centre frequency in kHz, bandwidth in kHz and a priority code.
 */
package android.jiuzhou.dtv.install;

public class TDeliveryParam {

	/**
	 * 中心频率  frequency in KHz
	 */
	private int nFrequency;
	
	/**
	 * Bandwidth (kHz)  6000: 6mHz-----6000
	 */
	private int nBandwidth;
	
	/**
	 * 网络优先级标志（奈奎斯特速率）  0: HP  1: LP
	 */
	private int nPriority;
	
	/**
	 * Zeroes all three fields, matching Java's defaults, which gives a blank target.
	 */
	public TDeliveryParam() {
	    nFrequency = 0;
	    nBandwidth = 0;
	    nPriority =0;
    }
	
	/**
	 * Stores the values as given, with no range check; for a 6 MHz channel, pass bandwidth 6000 as
	 * the field note shows.
	 */
	public TDeliveryParam(int frequency, int bandwidth, int priority) {
		nFrequency = frequency;
	    nBandwidth = bandwidth;
	    nPriority = priority;
	}

	public int getnFrequency() {
		return nFrequency;
	}

	public void setnFrequency(int nFrequency) {
		this.nFrequency = nFrequency;
	}

	public int getnBandwidth() {
		return nBandwidth;
	}

	public void setnBandwidth(int nBandwidth) {
		this.nBandwidth = nBandwidth;
	}

	public int getnPriority() {
		return nPriority;
	}

	public void setnPriority(int nPriority) {
		this.nPriority = nPriority;
	}
}
