/*
 * Carries the format of the current video: size, frame rate, scan type and aspect ratio, together
 * with the int handle of the manager that reported them. Every field starts at 0 and has a plain
 * getter and setter.
 */
package android.jiuzhou.dtv.prc;

public class PrcVideoParams 
{
	private int hPRC;				//视音频管理器的句柄
	private int AspectRatio;       		 //宽高比
	private int nWidth;				//宽
	private int nHeight;			//高
	private int nFrameRate;			//帧率
	private int nScanType;			//扫描方式
	
	public int gethPRC() {
		return hPRC;
	}
	public void sethPRC(int hPRC) {
		this.hPRC = hPRC;
	}
	public int getAspectRatio() {
		return AspectRatio;
	}
	/**
	 * The parameter name differs in case from the field, so the field is assigned without "this.".
	 */
	public void setAspectRatio(int aspectRatio) {
		AspectRatio = aspectRatio;
	}
	public int getnWidth() {
		return nWidth;
	}
	public void setnWidth(int nWidth) {
		this.nWidth = nWidth;
	}
	public int getnHeight() {
		return nHeight;
	}
	public void setnHeight(int nHeight) {
		this.nHeight = nHeight;
	}
	public int getnFrameRate() {
		return nFrameRate;
	}
	public void setnFrameRate(int nFrameRate) {
		this.nFrameRate = nFrameRate;
	}
	public int getnScanType() {
		return nScanType;
	}
	public void setnScanType(int nScanType) {
		this.nScanType = nScanType;
	}
}
