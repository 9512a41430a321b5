/*
 * Holds the stream layout of one service as plain fields: the PIDs and identifiers of the service
 * and its video, plus five lists of audio, subtitle and teletext entries, two of them for
 * audio-description and DHH tracks. Every list starts empty and every number starts at 0. Getters
 * and setters read and write the fields directly, with no checks and no required call order.
 */
package android.jiuzhou.dtv.prc;

import java.util.ArrayList;

public class PrcServiceInfo {
	
	/**
	 * PID fields are Java shorts; transport-stream PIDs are 13 bits (at most 8191), so they fit
	 * without turning negative.
	 */
	private short nVideoPid = 0;//视频pid
	private short nVideoStreamType = 0;//视频的流类型
	/**
	 * Each count is stored apart from its list, and nothing here keeps nAudioCount equal to
	 * arrAudioInfo.size(). A caller that fills a list must also set the matching count.
	 */
	private int nAudioCount = 0;//音频节目个数
	private ArrayList<PrcAudioInfo> arrAudioInfo = new ArrayList<PrcAudioInfo>();//音频结构体信息
	private int nSubtitleCount = 0;//字幕个数
	private ArrayList<PrcSubtitleInfo> arrSubtitleInfo = new ArrayList<PrcSubtitleInfo>();//字幕结构体信息
	private int nTeletextCount = 0;//文本个数
	private ArrayList<PrcTeletextInfo> arrTeletextInfo = new ArrayList<PrcTeletextInfo>();//文本结构体信息
	private short nPmtPid = 0;// PMT PID
	private short nPcrPid = 0;//PCR PID
	private int nLanguage = 0;//语言，是一个三字码
	/**
	 * A short is signed, so a service ID above 32767 reads back negative; apply & 0xFFFF to
	 * recover 0 to 65535.
	 */
	private short nServiceID = 0;//ServiceID
	private short nVersion = 0;//version
	private short nLcn = 0;
	private byte nCaFlag = 0;//表明所查找服务的ca信息
	/**
	 * These two counts are shorts, unlike the int counts above, so their setters take a short.
	 */
	private short nAdAudioCount=0;//ad audio count
	private short nDhhSubtitleCount=0;//dhh subtitle count
	/**
	 * AD audio and DHH subtitles are kept in lists of their own, reusing PrcAudioInfo and
	 * PrcSubtitleInfo, rather than being mixed into arrAudioInfo and arrSubtitleInfo.
	 */
	private ArrayList<PrcAudioInfo> arrAdAudioInfo = new ArrayList<PrcAudioInfo>();//audio info (包含AD pid)
	private ArrayList<PrcSubtitleInfo> arrDhhSubtitleInfo = new ArrayList<PrcSubtitleInfo>();//dhh subtitle info (包含DHH pid)
	   
	public short getnVideoPid() {
		return nVideoPid;
	}
	public void setnVideoPid(short nVideoPid) {
		this.nVideoPid = nVideoPid;
	}
	public short getnVideoStreamType() {
		return nVideoStreamType;
	}
	public void setnVideoStreamType(short nVideoStreamType) {
		this.nVideoStreamType = nVideoStreamType;
	}
	public int getnAudioCount() {
		return nAudioCount;
	}
	public void setnAudioCount(int nAudioCount) {
		this.nAudioCount = nAudioCount;
	}
	/**
	 * Returns the live list, so adding to it changes this object. The list setters store the
	 * caller's reference as is, and passing null replaces the empty default with null.
	 */
	public ArrayList<PrcAudioInfo> getArrAudioInfo() {
		return arrAudioInfo;
	}
	public void setArrAudioInfo(ArrayList<PrcAudioInfo> arrAudioInfo) {
		this.arrAudioInfo = arrAudioInfo;
	}
	public int getnSubtitleCount() {
		return nSubtitleCount;
	}
	public void setnSubtitleCount(int nSubtitleCount) {
		this.nSubtitleCount = nSubtitleCount;
	}
	public ArrayList<PrcSubtitleInfo> getArrSubtitleInfo() {
		return arrSubtitleInfo;
	}
	public void setArrSubtitleInfo(ArrayList<PrcSubtitleInfo> arrSubtitleInfo) {
		this.arrSubtitleInfo = arrSubtitleInfo;
	}
	public int getnTeletextCount() {
		return nTeletextCount;
	}
	public void setnTeletextCount(int nTeletextCount) {
		this.nTeletextCount = nTeletextCount;
	}
	public ArrayList<PrcTeletextInfo> getArrTeletextInfo() {
		return arrTeletextInfo;
	}
	public void setArrTeletextInfo(ArrayList<PrcTeletextInfo> arrTeletextInfo) {
		this.arrTeletextInfo = arrTeletextInfo;
	}
	public short getnPmtPid() {
		return nPmtPid;
	}
	public void setnPmtPid(short nPmtPid) {
		this.nPmtPid = nPmtPid;
	}
	public short getnPcrPid() {
		return nPcrPid;
	}
	public void setnPcrPid(short nPcrPid) {
		this.nPcrPid = nPcrPid;
	}
	public int getnLanguage() {
		return nLanguage;
	}
	public void setnLanguage(int nLanguage) {
		this.nLanguage = nLanguage;
	}
	public short getnServiceID() {
		return nServiceID;
	}
	public void setnServiceID(short nServiceID) {
		this.nServiceID = nServiceID;
	}
	public short getnVersion() {
		return nVersion;
	}
	public void setnVersion(short nVersion) {
		this.nVersion = nVersion;
	}
	public short getnAdAudioCount() {
		return nAdAudioCount;
	}
	public void setnAdAudioCount(short nAdAudioCount) {
		this.nAdAudioCount = nAdAudioCount;
	}
	public ArrayList<PrcAudioInfo> getArrAdAudioInfo() {
		return arrAdAudioInfo;
	}
	public void setArrAdAudioInfo(ArrayList<PrcAudioInfo> arrAdAudioInfo) {
		this.arrAdAudioInfo = arrAdAudioInfo;
	}
	public short getnDhhSubtitleCount() {
		return nDhhSubtitleCount;
	}
	public void setnDhhSubtitleCount(short nDhhSubtitleCount) {
		this.nDhhSubtitleCount = nDhhSubtitleCount;
	}
	public ArrayList<PrcSubtitleInfo> getArrDhhSubtitleInfo() {
		return arrDhhSubtitleInfo;
	}
	public void setArrDhhSubtitleInfo(ArrayList<PrcSubtitleInfo> arrDhhSubtitleInfo) {
		this.arrDhhSubtitleInfo = arrDhhSubtitleInfo;
	}
	
	public void setnLcn(short nLcn) {
		this.nLcn = nLcn;
	}
	public short getnLcn() {
		return nLcn;
	}
	public void setnCaFlag(byte nCaFlag) {
		this.nCaFlag = nCaFlag;
	}
	public byte getnCaFlag() {
		return nCaFlag;
	}
}
