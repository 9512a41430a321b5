/*
 * Checks which native upgrade call SystemUtils makes for a network setting or an upgrade server
 * path, and with which arguments. The shadow replaces the five static native methods and logs each
 * call as its name plus its argument list. Each test compares the whole ordered log. The log is
 * static and is emptied before every test.
 */
package android.jiuzhou.dtv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The upgrade settings that SystemUtils hands to the box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemUtilsTest.ShadowSystemUtils.class)
public class SystemUtilsTest {

    /** Records what reaches the box's native layer. */
    @Implements(value = SystemUtils.class, isInAndroidSdk = false)
    public static class ShadowSystemUtils {
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static int native_setUpgradeEth(int ifType, int configType, int ipAddress, int netmask, int gateway) {
            return record("eth", ifType, configType, ipAddress, netmask, gateway);
        }

        @Implementation
        protected static int native_setUpgradePPPoe(int ifType, int configType, String username, String passwd) {
            return record("pppoe", ifType, configType, username, passwd);
        }

        @Implementation
        protected static int native_setUpgradeOta(int fre, int symbol, int qam, int pid, int table) {
            return record("ota", fre, symbol, qam, pid, table);
        }

        @Implementation
        protected static int native_setUpgradeWifi(int wifiType, int encrypt, int authmode, String essid, String key) {
            return record("wifi", wifiType, encrypt, authmode, essid, key);
        }

        @Implementation
        protected static int native_setUpgradeServerInfo(int protocol, String host, int port, int fileSize,
                String path, String userName, String psw) {
            return record("server", protocol, host, port, fileSize, path, userName, psw);
        }

        /**
         * Arrays.toString prints ints in signed decimal and strings bare, so an empty string shows
         * as nothing between two commas.
         */
        private static int record(String call, Object... args) {
            calls.add(call + Arrays.toString(args));
            return 0;
        }
    }

    @Before
    public void clearCalls() {
        ShadowSystemUtils.calls.clear();
    }

    /**
     * Every field gets a distinct value, so the log shows which fields each branch passes on and
     * which it ignores.
     */
    private static NetworkInfomation network(String ifname, int configtype) {
        NetworkInfomation info = new NetworkInfomation();
        info.ifname = ifname;
        info.configtype = configtype;
        // 0x0a000002 logs as 167772162 and 0x0a000001 as 167772161. 0xffffff00 does not fit a
        // positive int and becomes -256, which is what the eth lines expect.
        info.ipAddress = 0x0a000002;
        info.netmask = 0xffffff00;
        info.gateway = 0x0a000001;
        info.username = "user";
        info.passwd = "secret";
        info.fre = 474000;
        info.symbol = 6875;
        info.qam = 3;
        info.pid = 7000;
        // 0x80 logs as 128 in the ota line.
        info.table = 0x80;
        info.essid = "home";
        info.key = "wifikey";
        info.encrypt = 2;
        info.authmode = 1;
        return info;
    }

    @Test
    public void networkInfoTakesTheBranchOfItsInterfaceAndConfigType() {
        SystemUtils.setNetworkInfo(network("eth0", SystemUtils.CONFIG_STATIC));
        SystemUtils.setNetworkInfo(network("eth0", SystemUtils.CONFIG_DHCP));
        SystemUtils.setNetworkInfo(network("eth1", SystemUtils.CONFIG_PPPOE));
        // The interface name chooses the branch. eth0 and eth1 both log interface type 0, followed
        // by config type 0, 1 or 2 for static, DHCP and PPPoE. "ota" passes only the cable fields
        // and ignores the config type, and wlan0 passes the wifi fields.
        SystemUtils.setNetworkInfo(network("ota", SystemUtils.CONFIG_STATIC));
        SystemUtils.setNetworkInfo(network("wlan0", SystemUtils.CONFIG_DHCP));

        assertEquals(Arrays.asList(
                "eth[0, 0, 167772162, -256, 167772161]",
                "eth[0, 1, 167772162, -256, 167772161]",
                "pppoe[0, 2, user, secret]",
                "ota[474000, 6875, 3, 7000, 128]",
                "wifi[1, 2, 1, home, wifikey]"), ShadowSystemUtils.calls);
    }

    @Test
    public void upgradeServerPathGivesProtocolHostPortAndPath() {
        // The expected protocol numbers are 2 for http, 1 for ftp and 0 for tftp. A path without a
        // port logs -1, and the file path keeps its leading slash.
        SystemUtils.setUpgradeServerInfo("http://10.0.0.5:8080/upgrade/stb.bin", 1024, "u", "p");
        SystemUtils.setUpgradeServerInfo("ftp://10.0.0.6/pub/stb.bin", 2048, "anonymous", "");
        SystemUtils.setUpgradeServerInfo("tftp://10.0.0.7:69/stb.bin", 4096, "", "");

        assertEquals(Arrays.asList(
                "server[2, 10.0.0.5, 8080, 1024, /upgrade/stb.bin, u, p]",
                "server[1, 10.0.0.6, -1, 2048, /pub/stb.bin, anonymous, ]",
                "server[0, 10.0.0.7, 69, 4096, /stb.bin, , ]"), ShadowSystemUtils.calls);
    }

    @Test
    public void upgradeServerPathWithoutAServerHostIsReportedAndNotHandedOn() {
        // A path without a scheme and a path containing a space both return -1 before any native
        // call is made, so the log stays empty.
        assertEquals(-1, SystemUtils.setUpgradeServerInfo("10.0.0.5/upgrade/stb.bin", 1024, "u", "p"));
        assertEquals(-1, SystemUtils.setUpgradeServerInfo("http://10.0.0.5/upgrade/stb 2.bin", 1024, "u", "p"));

        assertEquals(Arrays.asList(), ShadowSystemUtils.calls);
    }
}
