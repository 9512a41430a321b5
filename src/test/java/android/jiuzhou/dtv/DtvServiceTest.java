package android.jiuzhou.dtv;

import static org.junit.Assert.assertEquals;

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
}
