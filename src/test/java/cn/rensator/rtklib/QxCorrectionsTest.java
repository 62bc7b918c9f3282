/*
 * Runs RtkManager2's QX account mode against a local NtripCaster. The caster's RTCM32_GGB mount is
 * set in the qxwz.caster system property before each test, and the QX connection is expected to
 * use it. The tests follow status codes and decoded 1005 positions through a Recorder. They cover
 * a session restarted with the same account, and a refused secret. @After stops the singleton
 * manager before the caster, so a session never outlives its server.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cn.rensator.rtklib.api.RtkType;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NtripCaster;

@RunWith(RobolectricTestRunner.class)
public class QxCorrectionsTest {
    private NtripCaster caster;

    @Before
    public void startCaster() throws Exception {
        caster = new NtripCaster(0, Paths.get("stubs/standin/caster.conf"));
        // The value has the form host:port/mount. It can only be set after the caster starts,
        // because the port is chosen then.
        System.setProperty("qxwz.caster", "127.0.0.1:" + caster.getPort() + "/RTCM32_GGB");
    }

    @After
    public void stop() throws Exception {
        RtkManager2.getInstance().stop();
        caster.stop();
    }

    @Test
    public void qxAccountStreamsRtcmForTheGgaSent() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildQxRtk("dev1", "i208", "AK", "rover", "secret"), rec);
        // Status 101 must arrive before any GGA is sent.
        Recorder.await("onStart 101", () -> rec.statuses.contains(101));
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(22.5, 113.75));
        Recorder.await("RTCM", () -> !Rtcm.stations1005(rec.allData()).isEmpty());
        // Status 0 is also expected once RTCM has come.
        assertTrue(rec.statuses.contains(0));
        assertTrue(rec.types.stream().allMatch(t -> t == RtkType.QX));
        double[] station = Rtcm.latLng(Rtcm.stations1005(rec.allData()).get(0));
        assertEquals(22.5, station[0], 1e-4);
        assertEquals(113.75, station[1], 1e-4);

        // The first idle lets data already in flight arrive before the chunk count is taken. After
        // that, a new GGA plus two seconds must add nothing.
        RtkManager2.getInstance().stop();
        Recorder.idle(1000);
        int seen = rec.data.size();
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(23.5, 113.75));
        Recorder.idle(2000);
        assertEquals(seen, rec.data.size());
    }

    @Test
    public void stoppedReceiverStartsAgainWithTheSameAccount() {
        // A first session on account dev3 runs for 1.5 s and is stopped, so the next start reuses
        // an account that was just closed.
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildQxRtk("dev3", "i208", "AK", "rover", "secret"), new Recorder());
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(22.5, 113.75));
        Recorder.idle(1500);
        RtkManager2.getInstance().stop();

        Recorder fresh = new Recorder();
        RtkConfigInfo config = new RtkConfigInfo.Builder().buildQxRtk("dev3", "i208", "AK", "rover", "secret");
        // Robolectric's uptime only moves as Recorder.await advances the looper in step with real
        // time. It therefore measures how long the new session took to deliver data.
        long begin = SystemClock.uptimeMillis();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(), config, fresh);
        Recorder.await("RTCM for the same account", () -> !Rtcm.stations1005(fresh.allData()).isEmpty());
        assertTrue("a new session, not the 15 s watchdog", SystemClock.uptimeMillis() - begin < 15_000);
        RtkManager2.getInstance().stop();

        // The same config object is started a third time, and data must arrive again.
        Recorder same = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(), config, same);
        Recorder.await("RTCM for the same config", () -> !Rtcm.stations1005(same.allData()).isEmpty());
    }

    @Test
    public void refusedSecretReachesTheCallbackAndNoDataComes() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildQxRtk("dev2", "i208", "AK", "rover", "wrong"), rec);
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(22.5, 113.75));
        Recorder.await("-301", () -> rec.statuses.contains(-301));
        // Once the secret is refused, not a single chunk of data may have been delivered.
        assertTrue(rec.data.isEmpty());
    }
}
