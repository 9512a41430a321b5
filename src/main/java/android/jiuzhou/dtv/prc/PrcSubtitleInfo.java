/*
 * Describes one subtitle stream, and instances fill the subtitle lists of PrcServiceInfo. Numeric
 * fields start at 0 and the language starts as null until set. The language is kept as a String
 * here, unlike the int language field in PrcServiceInfo.
 */
package android.jiuzhou.dtv.prc;

public class PrcSubtitleInfo {
	private short nSubtitlePid;//子字幕的pid
	private byte cSubType;//字幕类型
	/**
	 * Page IDs are signed shorts, so values above 32767 read negative; mask them with 0xFFFF.
	 */
	private short nCompID;//Composition_Page_ID
	private short nAnciID;//Ancillary_Page_ID
	private String cSubtitleLanguage;//字幕语言信息
	
	public short getnSubtitlePid() {
		return nSubtitlePid;
	}
	public void setnSubtitlePid(short nSubtitlePid) {
		this.nSubtitlePid = nSubtitlePid;
	}
	public byte getcSubType() {
		return cSubType;
	}
	public void setcSubType(byte cSubType) {
		this.cSubType = cSubType;
	}
	public short getnCompID() {
		return nCompID;
	}
	public void setnCompID(short nCompID) {
		this.nCompID = nCompID;
	}
	public short getnAnciID() {
		return nAnciID;
	}
	public void setnAnciID(short nAnciID) {
		this.nAnciID = nAnciID;
	}
	public String getcSubtitleLanguage() {
		return cSubtitleLanguage;
	}
	public void setcSubtitleLanguage(String cSubtitleLanguage) {
		this.cSubtitleLanguage = cSubtitleLanguage;
	}
}
