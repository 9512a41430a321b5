/*
 * Checks the two look-ups on TimingMode and VoutDencMode: valueOf by index, and findByString by
 * resolution name.
 */
package android.jiuzhou.dtv.avconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The look-ups of timing and DENC modes by index and by resolution name. */
public class ModeLookupTest {

    @Test
    public void valueOfAnIndexGivesThatModeAndThrowsOutsideTheRange() {
        assertSame(TimingMode.JZ_TIMING_MODE_480I60000, TimingMode.valueOf(0));
        assertSame(TimingMode.JZ_TIMING_MODE_1080P50000, TimingMode.valueOf(11));
        // Index 20 is the COUNT entry, so valid TimingMode indexes run from 0 to 20. Indexes -1
        // and 21 must throw IndexOutOfBoundsException, and so must -1 and 5 for the DENC modes.
        assertSame(TimingMode.JZ_TIMING_MODE_COUNT, TimingMode.valueOf(20));
        assertSame(VoutDencMode.JzVoutDENC_SECAM, VoutDencMode.valueOf(4));
        for (int index : new int[] {-1, 21}) {
            try {
                TimingMode.valueOf(index);
                fail("TimingMode " + index);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
        for (int index : new int[] {-1, 5}) {
            try {
                VoutDencMode.valueOf(index);
                fail("VoutDencMode " + index);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void findByStringMatchesTheFirstExactNameAndFallsBackToTheFirstMode() {
        assertSame(TimingMode.JZ_TIMING_MODE_720P50000, TimingMode.findByString("1280x720p@50Hz"));
        assertSame(TimingMode.JZ_TIMING_MODE_1080P50000, TimingMode.findByString("1920x1080P@50Hz"));
        // The match is exact and case-sensitive. "1080P" matches the name stored with a capital P,
        // while "1080p" matches nothing and, like null, falls back to 480i60.
        assertSame(TimingMode.JZ_TIMING_MODE_480I60000, TimingMode.findByString("1920x1080p@50Hz"));
        assertSame(TimingMode.JZ_TIMING_MODE_480I60000, TimingMode.findByString(null));
        assertEquals("1920x1080i@60Hz", TimingMode.JZ_TIMING_MODE_1080I60000.get_Resolution());

        assertSame(VoutDencMode.JzVoutDENC_PALBDGHI, VoutDencMode.findByString("576i"));
        assertSame(VoutDencMode.JzVoutDENC_SECAM, VoutDencMode.findByString("SECAM"));
        // "1080i" is not a DENC name, so the DENC look-up falls back to NTSC-M.
        assertSame(VoutDencMode.JzVoutDENC_NTSCM, VoutDencMode.findByString("1080i"));
    }
}
