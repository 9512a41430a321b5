/*
 * Checks that DtvService forwards each call to one helper per area (tuner, play/record, EPG,
 * system, front panel, teletext, subtitle and A/V config) and returns that helper's status
 * unchanged. Helpers can be swapped in through setters, and setting one to null makes the getter
 * build a new helper. Without an injected helper the call reaches the native layer, which answers
 * 0 under Robolectric.
 */
package android.jiuzhou.dtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.jiuzhou.dtv.avconfig.VoutDencMode;
import android.jiuzhou.dtv.dtvimpl.DtvAvconfig;
import android.jiuzhou.dtv.dtvimpl.DtvEpg;
import android.jiuzhou.dtv.dtvimpl.DtvFrontPanel;
import android.jiuzhou.dtv.dtvimpl.DtvPlayRecorder;
import android.jiuzhou.dtv.dtvimpl.DtvSubtitle;
import android.jiuzhou.dtv.dtvimpl.DtvSystem;
import android.jiuzhou.dtv.dtvimpl.DtvTeletext;
import android.jiuzhou.dtv.dtvimpl.DtvTuner;
import android.jiuzhou.dtv.subtext.SubStartParams;
import android.jiuzhou.dtv.subtext.TtxControlParams;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtvServiceTest {

    @Test
    public void facadeCallReachesTheNativeLayerAndReturnsItsStatus() {
        DtvService service = new DtvService();
        assertEquals(0, service.JzTunerGetInfo(0, new TunerInfo()));
    }

    @Test
    public void injectedHelpersAreTheOnesTheFacadeCallsReach() {
        DtvService service = new DtvService();
        final ServiceInfo channel = new ServiceInfo();
        // Each override returns a number built from its own arguments. The asserted value
        // therefore shows both that this helper was reached and that the arguments arrived
        // unchanged.
        service.setDtvTunerInstance(new DtvTuner() {
            @Override
            public int JzTunerGetInfo(int nTunerId, TunerInfo tunerInfo) {
                return 10 + nTunerId;
            }
        });
        service.setPlayRecorderInstance(new DtvPlayRecorder() {
            @Override
            public int JzPrcSetVolume(int hPrc, int nVolValue) {
                return hPrc * 100 + nVolValue;
            }
        });
        service.setDtvEpgInstance(new DtvEpg() {
            @Override
            public int JzEpgGetEventPf(int nTunerId, ServiceInfo info, ArrayList<EpgInfo> list) {
                // Answers 30 only for the very ServiceInfo object the test passes. This identity
                // comparison checks that the facade hands over the same instance rather than a
                // copy.
                return info == channel ? 30 : -1;
            }
        });
        service.setDtvSystemInstance(new DtvSystem() {
            @Override
            public int JzSysStandby(int nStandbyMode, int nDisplayMode, String strDisplay) {
                // Answers only when the display string is "OFF", so a dropped or altered string
                // gives -1.
                return "OFF".equals(strDisplay) ? 40 + nStandbyMode : -1;
            }
        });
        service.setDtvFrontPanelInstance(new DtvFrontPanel() {
            @Override
            public int JzFpSetLumina(int lumina) {
                return 50 + lumina;
            }
        });
        service.setDtvTeletextInstance(new DtvTeletext() {
            @Override
            public int JzTtxControl(TtxControlParams controlParam, int nKeyCode) {
                return 60 + nKeyCode;
            }
        });
        service.setDtvSubtitleInstance(new DtvSubtitle() {
            @Override
            public int JzSubtStart(SubStartParams sStartParams) {
                return 70;
            }
        });
        service.setDtvAvconfigInstance(new DtvAvconfig() {
            @Override
            public int JzVoutSetDencMode(VoutDencMode mode) {
                return 80 + mode.ordinal();
            }
        });

        // Worked values: tuner 10+1=11, volume 2*100+7=207, standby 40+1=41, lumina 50+3=53,
        // teletext 60+5=65, and DENC 80 plus SECAM's ordinal 4, which is 84.
        assertEquals(11, service.JzTunerGetInfo(1, new TunerInfo()));
        assertEquals(207, service.JzPrcSetVolume(2, 7));
        assertEquals(30, service.JzEpgGetEventPf(0, channel, new ArrayList<EpgInfo>()));
        assertEquals(41, service.JzSysStandby(1, 0, "OFF"));
        assertEquals(53, service.JzFpSetLumina(3));
        assertEquals(65, service.JzTtxControl(new TtxControlParams(), 5));
        assertEquals(70, service.JzSubtStart(new SubStartParams()));
        assertEquals(84, service.JzVoutSetDencMode(VoutDencMode.JzVoutDENC_SECAM));
    }

    @Test
    public void clearingAnInjectedHelperMakesTheNextCallCreateAFreshOne() {
        DtvService service = new DtvService();
        DtvTuner injected = new DtvTuner();
        service.setDtvTunerInstance(injected);
        // Setting null clears the injected tuner, so the getter must then create another instance
        // rather than return the old one.
        service.setDtvTunerInstance(null);

        assertNotSame(injected, service.getDtvTunerInstance());
        // The freshly built helper goes to the native layer, which answers 0 here.
        assertEquals(0, service.JzTunerGetInfo(0, new TunerInfo()));
    }
}
