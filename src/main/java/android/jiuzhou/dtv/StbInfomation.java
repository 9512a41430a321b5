/*
 * Carries thirteen public String fields about the box, which callers read and write directly. The
 * constructor sets every field to an empty string, so a fresh instance holds no nulls.
 * SystemUtils.getStbInfomation passes one such instance to its native method.
 */
package android.jiuzhou.dtv;

public class StbInfomation {
    public String stbModel;
    public String hardwareVersion;
    public String softVersion;
    public String loaderVersion;
    public String stbId;
    public String softReleaseTime;
    public String stbSerialNo;
    public String drmFactureId;
    public String ssidName;
    public String manuFactureId;
    public String manuFacture;
    public String customer;
    public String mac;
    
    public StbInfomation(){
        stbModel = "";        
        hardwareVersion = "";
        softVersion = "";
        loaderVersion = "";
        stbId = "";
        softReleaseTime = "";
        stbSerialNo = "";
        drmFactureId = "";
        ssidName = "";
        manuFactureId = "";
        manuFacture = "";
        customer = "";
        mac = "";
    }
    
}
