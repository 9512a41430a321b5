package android.jiuzhou.dtv.install;

/**
 * Satellite LNB and DiSEqC settings; each int is a code listed beside its field, default 0.
 */
public class LnbParams {
	
	 private int nLnbType; //LNB类型; 0 单本振高本振(9750/10600)； 1 单本振(10700)；  
	                               //2 双本振高本振(5150/5750)；  3 双本振(5150/5950)； 4 单本振(10750)； 
	                               //5、单本振(9750),高低本振这里的单本振时，29-32参数没用,可以传0; 
	                               //6、DG59BS2 LNB类型, 以待后续扩充; 
	 
	 private int nLowFrequencyMhz;     // 低本振频率
	 /**
	  * In megahertz; for the single-oscillator types the inline comment says it is unused and may
	  * be 0.
	  */
	 private int nHighFrequencyMhz;    // 高本振频率
	 private int nPositionType;        //单线卫星协议， 0 A 卫位； 1 B 卫位 
	                                           //例如使用 MITSUMI 的 Non-Loop Thru 切换器（单线制切换器）转换 A，B 卫星。 
	 
	                                    
	 private int nLnb12V;                  //LNB 工作电压,DISEQC 切换时候用到；0 12v，1 13v，待扩充 
	 /**
	  * 0 turns LNB power off, 1 turns it on; the default 0 leaves it off.
	  */
	 private int nLnbPower;                //LNB 工作电源； 0 关，1 开 
	 private int nSwitchType;              //DiSeqC 切换器类型： 0 1.1 切换器,  1 1.0 Contactor 切换器,  2 1.0 Commutated 切换器,  3 USAL    B4 DG59BS2 待扩充
	 /**
	  * Only read with a DiSEqC 1.0 switch type; a 1.1 switch ignores it.
	  */
	 private int nSwitchNumber;            //DiSeqC1.0 切换器端口号；0 abcd, 1 1234, 2 5678, 3 9abc, 4 defg 默认DiSeqC1.1切换器，该参数不用使用 
	 
	 /**
	  * Defaults to 0 (22 kHz tone off); set 1 only when the LNB needs the tone.
	  */
	 private int nLnbtoneState;            //22k State（0 Off，1 On）,默认使用0 的，如果磁头需要使用22k 还是用1
	
	
	public int getnLowFrequencyMhz() {
		return nLowFrequencyMhz;
	}
	public void setnLowFrequencyMhz(int nLowFrequencyMhz) {
		this.nLowFrequencyMhz = nLowFrequencyMhz;
	}
	public int getnHighFrequencyMhz() {
		return nHighFrequencyMhz;
	}
	public void setnHighFrequencyMhz(int nHighFrequencyMhz) {
		this.nHighFrequencyMhz = nHighFrequencyMhz;
	}
	public int getnLnbType() {
		return nLnbType;
	}
	public void setnLnbType(int nLnbType) {
		this.nLnbType = nLnbType;
	}
	public int getnSwitchType() {
		return nSwitchType;
	}
	public void setnSwitchType(int nSwitchType) {
		this.nSwitchType = nSwitchType;
	}
	public int getnLnbtoneState() {
		return nLnbtoneState;
	}
	public void setnLnbtoneState(int nLnbtoneState) {
		this.nLnbtoneState = nLnbtoneState;
	}
	public int getnPositionType() {
		return nPositionType;
	}
	public void setnPositionType(int nPositionType) {
		this.nPositionType = nPositionType;
	}
	public int getnLnb12V() {
		return nLnb12V;
	}
	/**
	 * Takes 0 for 12 V and 1 for 13 V, per the field comment.
	 */
	public void setnLnb12V(int nLnb12v) {
		nLnb12V = nLnb12v;
	}
	public int getnLnbPower() {
		return nLnbPower;
	}
	public void setnLnbPower(int nLnbPower) {
		this.nLnbPower = nLnbPower;
	}
	public int getnSwitchNumber() {
		return nSwitchNumber;
	}
	public void setnSwitchNumber(int nSwitchNumber) {
		this.nSwitchNumber = nSwitchNumber;
	}
}
