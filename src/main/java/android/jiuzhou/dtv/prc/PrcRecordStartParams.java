/*
 * Collects the inputs for starting a recording: tuner, delivery settings, service, source URL,
 * destination path, duration, cycle file size, four byte flags and optional LNB settings. The
 * constructor fills tuner, service, delivery settings, duration and cycle size. The strings and
 * LNB settings stay null. The byte flags stay 0, which gives a linear, unencrypted, unlocked file
 * and, for bPausedLived, ends the timeshift buffer.
 */
package android.jiuzhou.dtv.prc;

import android.jiuzhou.dtv.install.DeliveryParams;
import android.jiuzhou.dtv.install.LnbParams;

public class PrcRecordStartParams {
	
	private int nTunerId;//所在 Tuner 本实况同录像最多只会占用一个 tuner
	
	/**
	 *  直播录像和时移录像时，使用此参数可以在指定 TP 录像，
    //APP 可以向 cablesearcher 提前获取。
    //如果不使用此参数， 直接使用 PrcServiceInfo(占用返回-16)
	 */
	private DeliveryParams deliveryParam;
	
	private PrcServiceInfo sServiceInfo;

	
	private String SrcURL;//需录像流 URL
	
	private String DestPath;//存储目录

	
	private int nDurationInSec;//录像时长， 0:直播录像, 时移录像则无实际意义・*/
	
	/**
	 * Size is in MB; for example, 1024 splits the recording into files of about 1 GB each.
	 */
	private int nCycleFileSizeinMB;//指定自动分割文件大小(MB)
	
	/**
	 * Held as a byte; only 0 (linear) and 1 (cycle) have a documented meaning.
	 */
	private byte bCycFile;//(0线性文件，1:循环文件, 线性文件则添加到磁—盘上的文件列表中，同时支持断点录像，cable 建议使用 线性文件的录制，支持缓存。       )
	// 此标记制定是否读取tunerid对应的时移缓存文件（导出缓冲区形成文件 0：结束录时移缓存区 1：不结束
	private byte bPausedLived;
	
	//文件加密属性
	//0: 文件未经过加密，回放时不解密；
	//1：文件未经过加密，回放时解密(可由防录播转码者设置)；
	//2：文件经过加密，回放时执行解密处理；		
	private byte bEncryped;
	
	//录制文件被加锁功能
	//0：文件未被锁；
	//1：文件被锁，回放前用户需要密码解密(nvod 设置)。
	private byte bLocked;
	
	/**
	 * Stays null until setmLnbParam is called; it is not set in the constructor.
	 */
	private LnbParams mLnbParam;

	public PrcRecordStartParams(){
		nTunerId = 0;
		sServiceInfo = new PrcServiceInfo();
		// A default DeliveryParams, which holds cable settings, is attached even though the field
		// note allows recording by service alone.
		deliveryParam = new DeliveryParams();
		// Duration 0 selects live recording, per the field note.
		nDurationInSec = 0;
		nCycleFileSizeinMB = 0;
	}
	
	public int getnTunerId() {
		return nTunerId;
	}
	public void setnTunerId(int nTunerId) {
		this.nTunerId = nTunerId;
	}
	/**
	 * getsTP and setsTP read and replace deliveryParam; the accessor name differs from the field
	 * name.
	 */
	public DeliveryParams getsTP() {
		return deliveryParam;
	}
	public void setsTP(DeliveryParams sTP) {
		this.deliveryParam = sTP;
	}
	public String getSrcURL() {
		return SrcURL;
	}
	public void setSrcURL(String srcURL) {
		SrcURL = srcURL;
	}
	public String getDestPath() {
		return DestPath;
	}
	public void setDestPath(String destPath) {
		DestPath = destPath;
	}
	public int getnDurationInSec() {
		return nDurationInSec;
	}
	public void setnDurationInSec(int nDurationInSec) {
		this.nDurationInSec = nDurationInSec;
	}
	public byte getbCycFile() {
		return bCycFile;
	}
	public void setbCycFile(byte bCycFile) {
		this.bCycFile = bCycFile;
	}
	public byte getbPausedLived() {
		return bPausedLived;
	}
	public void setbPausedLived(byte bPausedLived) {
		this.bPausedLived = bPausedLived;
	}
	public byte getbEncryped() {
		return bEncryped;
	}
	public void setbEncryped(byte bEncryped) {
		this.bEncryped = bEncryped;
	}
	public byte getbLocked() {
		return bLocked;
	}
	public void setbLocked(byte bLocked) {
		this.bLocked = bLocked;
	}

	public LnbParams getmLnbParam() {
		return mLnbParam;
	}

	public void setmLnbParam(LnbParams mLnbParam) {
		this.mLnbParam = mLnbParam;
	}

	public int getnCycleFileSizeinMB() {
		return nCycleFileSizeinMB;
	}

	public void setnCycleFileSizeinMB(int nCycleFileSizeinMB) {
		this.nCycleFileSizeinMB = nCycleFileSizeinMB;
	}

	public PrcServiceInfo getsServiceInfo() {
		return sServiceInfo;
	}

	public void setsServiceInfo(PrcServiceInfo sServiceInfo) {
		this.sServiceInfo = sServiceInfo;
	}
}
