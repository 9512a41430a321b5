/*
 * Describes one recorded file: cycle, encrypted, locked and scrambled flags, duration in ms, size
 * in KB, creation time in seconds, a description and a file name. The empty constructor leaves
 * every flag false, every number zero and both strings null.
 */
package android.jiuzhou.dtv.prc;

public class PrcFileInfo {
	
	private boolean bCycleFile;//(0:线性文件 1:循环文件)
	private boolean bEncrypted;//(0:非加密文件 1:加密文件 cabler如果创建cycle文件时, 此字段必须为1)
	private boolean bLocked;//为0代表不需要输入密码 1代表需要密码解锁
	/**
	 * An int of milliseconds holds up to 2,147,483,647 ms, about 24.8 days, before it overflows.
	 */
	private int   	DurationInMs;//时长MS
	/**
	 * An int of KB reaches 2,147,483,647 KB, about 2 TB, at most.
	 */
	private int   	FileSizeKB;//单位KB，文件大小
	private int 	CreateTime;//单位秒，文件创建时间
	private String  strDescription;//自编文件描述
	private String  strFileName;//自编文件名   总长度为100
	private boolean bScrambled;//文件是否被加扰
	
	public PrcFileInfo(){
		
	}

	public String getStrFileName() {
		return strFileName;
	}

	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}

	public String getStrDescription() {
		return strDescription;
	}

	public void setStrDescription(String strDescription) {
		this.strDescription = strDescription;
	}

	public int getFileSizeKB() {
		return FileSizeKB;
	}

	public void setFileSizeKB(int fileSizeKB) {
		FileSizeKB = fileSizeKB;
	}

	public int getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(int createTime) {
		CreateTime = createTime;
	}

	public int getDurationInMs() {
		return DurationInMs;
	}

	public void setDurationInMs(int durationInMs) {
		DurationInMs = durationInMs;
	}

	/**
	 * Reads bLocked; true means a password is required before playback.
	 */
	public boolean isBlocked() {
		return bLocked;
	}

	public void setBlocked(boolean blocked) {
		bLocked = blocked;
	}

	public boolean isbEncrypted() {
		return bEncrypted;
	}

	public void setbEncrypted(boolean bEncrypted) {
		this.bEncrypted = bEncrypted;
	}

	public boolean isbCycleFile() {
		return bCycleFile;
	}

	public void setbCycleFile(boolean bCycleFile) {
		this.bCycleFile = bCycleFile;
	}

	public boolean isbScrambled() {
		return bScrambled;
	}

	public void setbScrambled(boolean bScrambled) {
		this.bScrambled = bScrambled;
	}
}
