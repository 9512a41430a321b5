/*
 * Holds one service's eleven int values (NetworkID, TSID, ServiceID, four pid fields, nCaFlag,
 * nLcn and two stream types), each behind a plain getter and setter, and defines the service type
 * codes. Setters check nothing, and with no constructor every field reads 0 until it is set.
 */
package android.jiuzhou.dtv;

public class ServiceInfo {
    
	/**
	 * Type codes run without gaps from 0x01 to 0x0a: TV, then radio, then FAV1 to FAV8. A code c
	 * is therefore valid exactly when SERVICE_TYPE_MIN <= c <= SERVICE_TYPE_MAX.
	 */
	public static final int SERVICE_TYPE_TV = 0x01;  /**< tv类型*/
	public static final int SERVICE_TYPE_RADIO = 0x02;  /**<radio类型*/
	public static final int SERVICE_TYPE_FAV1 = 0x03;  /**< FAV1类型 */
	public static final int SERVICE_TYPE_FAV2 = 0x04;  /**< FAV2类型 */
	public static final int SERVICE_TYPE_FAV3 = 0x05;  /**< FAV3类型*/
	public static final int SERVICE_TYPE_FAV4 = 0x06;  /**<FAV4类型*/
	public static final int SERVICE_TYPE_FAV5 = 0x07;  /**<FAV5类型 */
	public static final int SERVICE_TYPE_FAV6 = 0x08;  /**<FAV6类型 */
	public static final int SERVICE_TYPE_FAV7 = 0x09;  /**<FAV7类型*/
	public static final int SERVICE_TYPE_FAV8 = 0x0a;  /**<FAV8类型*/
	
	/**
	 * These bounds alias the first and last codes, so a range check against them covers all ten
	 * codes. A new code added past 0x0a needs SERVICE_TYPE_MAX moved with it.
	 */
	public static final int SERVICE_TYPE_MIN = SERVICE_TYPE_TV;  /**< 最小service类型*/
	public static final int SERVICE_TYPE_MAX = SERVICE_TYPE_FAV8;  /**< 最大service类型*/
    
    /**
     * None of the instance fields holds a service type code. Each is an independent value that its
     * setter overwrites with any int, negatives included.
     */
    private int NetworkID;
    private int TSID;
    private int ServiceID;
    private int nAudioPid;
	private int nVideoPid;
	private int nPcrPid;
	private int nPmtPid;
	private int nCaFlag;
	private int nLcn;
	private int nVideoStreamType;
	private int nAudioStreamType;

    public int getNetworkID() {
        return NetworkID;
    }

    public void setNetworkID(int networkID) {
        NetworkID = networkID;
    }

    public int getTSID() {
        return TSID;
    }

    public void setTSID(int tSID) {
        TSID = tSID;
    }

    public int getServiceID() {
        return ServiceID;
    }

    public void setServiceID(int serviceID) {
        ServiceID = serviceID;
    }

    public int getnAudioPid() {
        return nAudioPid;
    }

    public void setnAudioPid(int nAudioPid) {
        this.nAudioPid = nAudioPid;
    }

    public int getnVideoPid() {
        return nVideoPid;
    }

    public void setnVideoPid(int nVideoPid) {
        this.nVideoPid = nVideoPid;
    }

    public int getnPcrPid() {
        return nPcrPid;
    }

    public void setnPcrPid(int nPcrPid) {
        this.nPcrPid = nPcrPid;
    }

    public int getnPmtPid() {
        return nPmtPid;
    }

    public void setnPmtPid(int nPmtPid) {
        this.nPmtPid = nPmtPid;
    }

    public int getnCaFlag() {
        return nCaFlag;
    }

    public void setnCaFlag(int nCaFlag) {
        this.nCaFlag = nCaFlag;
    }

    public int getnLcn() {
        return nLcn;
    }

    public void setnLcn(int nLcn) {
        this.nLcn = nLcn;
    }

    public int getnVideoStreamType() {
        return nVideoStreamType;
    }

    public void setnVideoStreamType(int nVideoStreamType) {
        this.nVideoStreamType = nVideoStreamType;
    }

    public int getnAudioStreamType() {
        return nAudioStreamType;
    }

    public void setnAudioStreamType(int nAudioStreamType) {
        this.nAudioStreamType = nAudioStreamType;
    }    
}
