package android.jiuzhou.dtv;

import android.jiuzhou.dtv.install.CableDeliveryParam;
import android.jiuzhou.dtv.install.SearchStartParams;
import android.jiuzhou.dtv.prc.PrcPlayOpenParams;
import android.jiuzhou.dtv.prc.PrcPlayServiceParams;
import android.jiuzhou.dtv.prc.PrcPlayStopServiceParams;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example of the DTV library: scan a cable frequency, lock the tuner, play a service,
 * read its present/following EPG, then stop and close. Under Robolectric the box's native layer
 * answers every call with 0 (or null), so each status printed is 0.
 */
@RunWith(RobolectricTestRunner.class)
public class DtvExample {

    @Test
    public void run() {
        DtvService dtv = new DtvService();

        SearchStartParams scan = new SearchStartParams();
        CableDeliveryParam cable = scan.getDeliveryparam().getmCableDeliveryParam();
        cable.setnFrequency(586000); // kHz
        cable.setnSymbolRate(6875); // kSymbol/s
        print("start cable scan", dtv.JzInstallStartScan(scan));
        // Locks with the same delivery parameters the scan was given, read back from the scan
        // params.
        print("lock tuner 0", dtv.JzTunerLock(0, scan.getDeliveryparam(), null));

        int player = dtv.JzPrcOpenPlayer(new PrcPlayOpenParams());
        print("open player, handle", player);
        PrcPlayServiceParams service = new PrcPlayServiceParams();
        // The service is played on the scanned cable parameters.
        service.setCabledeliveryparam(scan.getDeliveryparam());
        service.getsServiceInfo().setServiceID(101);
        print("play service 101", dtv.JzPrcPlayService(player, service));

        // Caller-owned list; the native layer adds the EpgInfo objects to it.
        ArrayList<EpgInfo> events = new ArrayList<EpgInfo>();
        print("present/following EPG", dtv.JzEpgGetEventPf(0, service.getsServiceInfo(), events));
        System.out.println("EPG events: " + events.size());

        // Stop comes before close. Every player call takes the handle returned by JzPrcOpenPlayer.
        print("stop", dtv.JzPrcPlayStop(player, new PrcPlayStopServiceParams()));
        print("close player", dtv.JzPrcClosePlayer(player));
    }

    private static void print(String step, int status) {
        System.out.println(step + ": " + status);
    }
}
