/*
 * Holds one time zone int and six language strings (EPG, teletext, and primary and secondary
 * subtitle and audio), each with a getter and setter that store values unchecked.
 */
package android.jiuzhou.dtv;

public class SysPreferenceInfo {
	/**
	 * The fields are package-private, so code in this package can read and write them without the
	 * accessors. With no constructor, nTimeZone starts at 0 and every string starts at null, so
	 * the getters return null until a setter runs.
	 */
	int nTimeZone;
	String strEPGLang;
	String strTeletextLang;
	String buffPrimarySubtitleLang;
	String buffSecondarySubtitleLang;
	String buffPrimaryAudioLang;
	String buffSecondaryAudioLang;
	
	public int getnTimeZone() {
		return nTimeZone;
	}
	public void setnTimeZone(int nTimeZone) {
		this.nTimeZone = nTimeZone;
	}
	public String getStrEPGLang() {
		return strEPGLang;
	}
	public void setStrEPGLang(String strEPGLang) {
		this.strEPGLang = strEPGLang;
	}
	public String getStrTeletextLang() {
		return strTeletextLang;
	}
	public void setStrTeletextLang(String strTeletextLang) {
		this.strTeletextLang = strTeletextLang;
	}
	public String getBuffPrimarySubtitleLang() {
		return buffPrimarySubtitleLang;
	}
	public void setBuffPrimarySubtitleLang(String buffPrimarySubtitleLang) {
		this.buffPrimarySubtitleLang = buffPrimarySubtitleLang;
	}
	public String getBuffSecondarySubtitleLang() {
		return buffSecondarySubtitleLang;
	}
	public void setBuffSecondarySubtitleLang(String buffSecondarySubtitleLang) {
		this.buffSecondarySubtitleLang = buffSecondarySubtitleLang;
	}
	public String getBuffPrimaryAudioLang() {
		return buffPrimaryAudioLang;
	}
	public void setBuffPrimaryAudioLang(String buffPrimaryAudioLang) {
		this.buffPrimaryAudioLang = buffPrimaryAudioLang;
	}
	public String getBuffSecondaryAudioLang() {
		return buffSecondaryAudioLang;
	}
	public void setBuffSecondaryAudioLang(String buffSecondaryAudioLang) {
		this.buffSecondaryAudioLang = buffSecondaryAudioLang;
	}
	
}
