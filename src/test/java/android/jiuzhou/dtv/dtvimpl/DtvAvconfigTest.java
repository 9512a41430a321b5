/*
 * Checks that DtvService and DtvAvconfig pass each A/V enum to the native layer as its ordinal.
 * The shadow replaces the six native instance methods with ones that log the call name and its int
 * arguments and answer 0. The test makes one call per method and compares the ordered log, which
 * is static and cleared before each test.
 */
package android.jiuzhou.dtv.dtvimpl;

import static org.junit.Assert.assertEquals;

import android.jiuzhou.dtv.DtvService;
import android.jiuzhou.dtv.avconfig.AoutDev;
import android.jiuzhou.dtv.avconfig.AoutDigitalMode;
import android.jiuzhou.dtv.avconfig.AspectRatio;
import android.jiuzhou.dtv.avconfig.Conversion;
import android.jiuzhou.dtv.avconfig.TimingMode;
import android.jiuzhou.dtv.avconfig.VoutColorSpace;
import android.jiuzhou.dtv.avconfig.VoutDencMode;
import android.jiuzhou.dtv.avconfig.VoutDev;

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

/** The A/V output settings: each enum reaches the native layer as its ordinal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DtvAvconfigTest.ShadowDtvAvconfig.class)
public class DtvAvconfigTest {

    /** Records what reaches the box's native layer. */
    @Implements(value = DtvAvconfig.class, isInAndroidSdk = false)
    public static class ShadowDtvAvconfig {
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected int native_JzVoutSetAspectRatio(int dev, int aspectRatio, int conversion) {
            return record("aspectRatio", dev, aspectRatio, conversion);
        }

        @Implementation
        protected int native_JzVoutSetTimingMode(int dev, int timingMode) {
            return record("timingMode", dev, timingMode);
        }

        @Implementation
        protected int native_JzVoutGetTimingMode(int dev) {
            return record("getTimingMode", dev);
        }

        @Implementation
        protected int native_JzVoutSetDencMode(int mode) {
            return record("dencMode", mode);
        }

        @Implementation
        protected int native_JzVideoSetColorSpace(int dev, int colorSpace) {
            return record("colorSpace", dev, colorSpace);
        }

        @Implementation
        protected int native_JzAoutSetDigitalMode(int dev, int mode) {
            return record("digitalMode", dev, mode);
        }

        /**
         * Each argument arrives here already converted to an int, so the log shows exactly the
         * numbers the native layer would receive.
         */
        private static int record(String call, int... args) {
            calls.add(call + Arrays.toString(args));
            return 0;
        }
    }

    @Before
    public void clearCalls() {
        ShadowDtvAvconfig.calls.clear();
    }

    @Test
    public void enumsReachTheNativeLayerAsTheirOrdinals() {
        DtvService service = new DtvService();
        service.JzVoutSetTimingMode(VoutDev.JzVoutDEV_HDMI, TimingMode.JZ_TIMING_MODE_1080I50000);
        service.JzVoutGetTimingMode(VoutDev.JzVoutDEV_VGA);
        service.JzVoutSetDencMode(VoutDencMode.JzVoutDENC_PALN);
        service.JzVideoSetColorSpace(VoutDev.JzVoutDEV_COMPONENT, VoutColorSpace.JzVoutCOLOR_SPACE_YUV);
        service.JzAoutSetDigitalMode(AoutDev.JzAoutDEV_SPDIF, AoutDigitalMode.JzAoutDIGITAL_MODE_RAW);
        // This call goes to the helper returned by getDtvAvconfigInstance rather than through a
        // facade method.
        service.getDtvAvconfigInstance().JzVoutSetAspectRatio(VoutDev.JzVoutDEV_CVBS,
                AspectRatio.JzVoutASPECT_RATIO_16TO9, Conversion.JzVoutCONVERSION_PANSCAN);

        // Ordinals traced: HDMI 3 and 1080i50 14; VGA 4; PAL-N 3; component 2 and YUV 1; S/PDIF 1
        // and RAW 1; CVBS 0, 16:9 1 and pan-scan 1. Because ordinals are passed, reordering any of
        // these enums changes what the native layer receives.
        assertEquals(Arrays.asList("timingMode[3, 14]", "getTimingMode[4]", "dencMode[3]", "colorSpace[2, 1]",
                "digitalMode[1, 1]", "aspectRatio[0, 1, 1]"), ShadowDtvAvconfig.calls);
    }
}
