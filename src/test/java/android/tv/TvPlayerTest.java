package android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The present/following EPG of a service, as the box's native layer answers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvPlayerTest.ShadowTvPlayer.class)
public class TvPlayerTest {

    /** Answers as the box would, and keeps the service it was asked about. */
    @Implements(value = TvPlayer.class, isInAndroidSdk = false)
    public static class ShadowTvPlayer {
        /**
         * Static, so the test can check which object reached the native call.
         */
        static Object askedAbout;

        @Implementation
        protected String native_getEpgEventPf(Object serviceInfo) {
            askedAbout = serviceInfo;
            // The cast holds because getEpgEventPf hands its JzTvServiceInfo on as the Object
            // argument.
            JzTvServiceInfo service = (JzTvServiceInfo) serviceInfo;
            return "service " + service.mServiceID + ": News|Weather";
        }
    }

    @Test
    public void presentFollowingEpgIsTheNativeAnswerForTheGivenService() {
        JzTvServiceInfo service = new JzTvServiceInfo();
        service.mServiceID = 101;

        assertEquals("service 101: News|Weather", new TvPlayer().getEpgEventPf(service));
        // The caller's own object must reach the native layer.
        assertSame(service, ShadowTvPlayer.askedAbout);
    }
}
