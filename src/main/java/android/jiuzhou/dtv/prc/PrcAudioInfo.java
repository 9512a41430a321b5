/*
 * Describes one audio stream: its PID, a stream type code and a language string.
 */
package android.jiuzhou.dtv.prc;

public class PrcAudioInfo {
	
	private short nAudioPid;
	   
	   	   
	/**
	 * 数字音频的编码格式
	 * 48 AC3
	 * 49 DTS
	 * 50 SDDS
	 * 1  MPEG or MPEG2 audio
	 */
	private short nAudioStreamType;
	
	/**
     *   音频语言
     */
	private String cAudioLanguage;
	public short getnAudioPid() {
		return nAudioPid;
	}
	public void setnAudioPid(short nAudioPid) {
		this.nAudioPid = nAudioPid;
	}
	public short getnAudioStreamType() {
		return nAudioStreamType;
	}
	public void setnAudioStreamType(short nAudioStreamType) {
		this.nAudioStreamType = nAudioStreamType;
	}
	/**
	 * The language has no default and stays null until setcAudioLanguage is called.
	 */
	public String getcAudioLanguage() {
		return this.cAudioLanguage;
	}
	public void setcAudioLanguage(String cAudioLanguage) {
		this.cAudioLanguage = cAudioLanguage;
	}

}
