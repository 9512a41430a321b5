/*
 * Describes one teletext stream, and instances fill the teletext list of PrcServiceInfo. Every
 * field is a plain value set through its setter, starting at 0, or null for the language.
 */
package android.jiuzhou.dtv.prc;

public class PrcTeletextInfo {

	private short nTeletextPid;				//文本pid
	private byte cTeletextType;			//文本类型
	/**
	 * Java bytes are signed, so a stored type, magazine or page value above 127 reads back
	 * negative; mask it with 0xFF to get 0 to 255.
	 */
	private byte cTeletextMagNum;			//Magazine Number
	private byte cTeletextPageNum;			//Page Number
	private String cTeletextLanguage;		//文本语言信息转换成三码字符表示
	
	public short getnTeletextPid() {
		return nTeletextPid;
	}
	public void setnTeletextPid(short nTeletextPid) {
		this.nTeletextPid = nTeletextPid;
	}
	public byte getcTeletextType() {
		return cTeletextType;
	}
	public void setcTeletextType(byte cTeletextType) {
		this.cTeletextType = cTeletextType;
	}
	public byte getcTeletextMagNum() {
		return cTeletextMagNum;
	}
	public void setcTeletextMagNum(byte cTeletextMagNum) {
		this.cTeletextMagNum = cTeletextMagNum;
	}
	public byte getcTeletextPageNum() {
		return cTeletextPageNum;
	}
	public void setcTeletextPageNum(byte cTeletextPageNum) {
		this.cTeletextPageNum = cTeletextPageNum;
	}
	public String getcTeletextLanguage() {
		return cTeletextLanguage;
	}
	public void setcTeletextLanguage(String cTeletextLanguage) {
		this.cTeletextLanguage = cTeletextLanguage;
	}
}
