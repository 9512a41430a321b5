/*
 * A mutable holder whose public fields are read and written directly, with no accessors or checks.
 * The interface name and config type default to SystemUtils constants, the numbers to 0 and the
 * strings to empty.
 */
package android.jiuzhou.dtv;

public class NetworkInfomation {
    /* name of interface for ethernet or wifi*/
    public String ifname = SystemUtils.IFNAME_ETH;
    public int configtype = SystemUtils.CONFIG_STATIC;
    /**
     * Each address is held as a single int, not as a string.
     */
    public int ipAddress = 0;
    public int gateway = 0;
    public int netmask = 0;
    public int dns1 = 0;  

    //security info.
    public String essid = "";
    public String key = "";
    public int encrypt = 0;
    public int authmode = 0;
    public String username = "";
    public String passwd = "";

    //for tuner
    public int fre = 0;
    public int symbol = 0;
    public int qam = 0;
    public int pid = 0;
    public int table = 0;
}
