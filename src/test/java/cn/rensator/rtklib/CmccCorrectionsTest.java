/*
 * Runs RtkManager2's RtkType.CMCC path, which goes through NavSdk, against a local NtripCaster
 * whose address is published in the cmcc.caster system property. NavSdk.getRtcmStatus serves as
 * the probe: it turns non-zero once the SDK has connected and goes back to zero after stop. The
 * three tests cover a password account that streams RTCM, a device-ID sign-in, and a refused
 * password.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rensator.rtklib.api.RtkType;

import com.cmcc.sy.hap.nav.NavSdk;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NtripCaster;

@RunWith(RobolectricTestRunner.class)
public class CmccCorrectionsTest {
    private NtripCaster caster;

    @Before
    public void startCaster() throws Exception {
        caster = new NtripCaster(0, Paths.get("stubs/standin/caster.conf"));
        System.setProperty("cmcc.caster", "127.0.0.1:" + caster.getPort());
    }

    @After
    public void stop() throws Exception {
        RtkManager2.getInstance().stop();
        RtkManager2.getInstance().setCache(false);
        caster.stop();
    }

    @Test
    public void cmccAccountStreamsRtcmThroughTheSdk() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().setCache(true).initCachePath(RuntimeEnvironment.getApplication())
                .startConnect(RuntimeEnvironment.getApplication(),
                        new RtkConfigInfo.Builder().buildCmccRtk("dev1", "cmcc.test", "NODE3", "rover", "secret"), rec);
        // Waiting first means the GGA goes out on a live connection.
        Recorder.await("the SDK to connect", () -> NavSdk.getRtcmStatus() != 0);
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(31.25, 121.5));
        Recorder.await("RTCM", () -> !Rtcm.stations1005(rec.allData()).isEmpty());
        assertTrue(rec.statuses.contains(2001));
        assertTrue(rec.types.stream().allMatch(t -> t == RtkType.CMCC));
        // The 1e-4 degree tolerance is about 11 m of latitude.
        double[] station = Rtcm.latLng(Rtcm.stations1005(rec.allData()).get(0));
        assertEquals(31.25, station[0], 1e-4);
        assertEquals(121.5, station[1], 1e-4);
        assertEquals(RtkType.CMCC, RtkManager2.getInstance().getRtkMode());

        RtkManager2.getInstance().stop();
        // Stopping the manager must also stop the SDK, seen as its status returning to zero.
        Recorder.await("the SDK to stop", () -> NavSdk.getRtcmStatus() == 0);
    }

    @Test
    public void deviceIdThatTheCasterListsSignsIn() {
        Recorder rec = new Recorder();
        // The seven-argument builder takes port and node as constant names of ServerPortEnum and
        // SourceNodeEnum, with user and password left empty and a device ID given instead.
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(), new RtkConfigInfo.Builder()
                .buildCmccRtk("cmcc-device-7", "cmcc.test", "CMCC_PORT_A", "NODE1", "", "", "cmcc_device_id"), rec);
        Recorder.await("the SDK to connect", () -> NavSdk.getRtcmStatus() != 0);
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(30.5, 114.3));
        Recorder.await("RTCM", () -> rec.statuses.contains(2001));
    }

    @Test
    public void refusedAccountGivesAStatusAndNoData() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildCmccRtk("dev2", "cmcc.test", "NODE1", "rover", "wrong"), rec);
        // A wrong password gives status 1103, and the recorder must have received no data at all.
        Recorder.await("the refusal", () -> rec.statuses.contains(1103));
        assertTrue(rec.data.isEmpty());
    }
}
