package android.jiuzhou.dtv.install;

/**
 * Plain holder of cable tuning values; every field defaults to 0 until set, and no setter checks
 * its range.
 */
public class CableDeliveryParam {
    /**
     * Frequency in KHz
     */
    private int nFrequency;

    /**
     * symbol rate
     */
    private int nSymbolRate;

    /**
     * Annex Type of cable ATSC lib ,JzAnnexType: C is value 1,B is value0
     */
    private int nAnnex;

    /**
     * Modulation Type of cabel.
     * 0: ATSC(8VSB,QAM)
     * 1: 16QAM   
     * 2: 32 QAM  
     * 3: 64 QAM  
     * 4: 128 QAM 
     * 5: 256 QAM 
     */
    private int nModulation;
	
	public static final String TAG = "CableDeliveryParam";
	
	
	public int getnFrequency() {
		return nFrequency;
	}

	/**
	 * Stored as given; the field comment states kilohertz, unlike the megahertz used by
	 * SatelliteDeliveryParam.
	 */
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

	public int getnAnnex() {
		return nAnnex;
	}

	/**
	 * Per the field comment, 1 selects annex C and 0 annex B, which is also the default.
	 */
	public void setnAnnex(int nAnnex) {
		this.nAnnex = nAnnex;
	}
}
