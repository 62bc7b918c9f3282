/*
 * Exercises RtkManager2 in AUTO mode, where an account is fetched from an AccountServer and then
 * used against an NtripCaster, both started by each test. The caster's port is published in the
 * cmcc.caster system property, and the account server listens on the port named by
 * account.server.port. A Recorder collects the configs, statuses, types and data that the manager
 * reports. RtkManager2 is a singleton, so each test leaves it stopped and uncached.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rensator.rtklib.api.RtkType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.NtripCaster;

@RunWith(RobolectricTestRunner.class)
public class AutoAccountTest {
    /**
     * Both constructions of AccountServer read the same accounts file, so a restarted server
     * serves the same accounts.
     */
    private static final Path ACCOUNTS = Paths.get("stubs/standin/accounts.conf");
    private NtripCaster caster;
    private AccountServer server;

    @Before
    public void startServers() throws Exception {
        caster = new NtripCaster(0, Paths.get("stubs/standin/caster.conf"));
        System.setProperty("cmcc.caster", "127.0.0.1:" + caster.getPort());
        server = new AccountServer(Integer.getInteger("account.server.port"), ACCOUNTS);
    }

    @After
    public void stop() throws Exception {
        // The manager outlives the test, so it is stopped and its cache turned off before the
        // servers go away.
        RtkManager2.getInstance().stop();
        RtkManager2.getInstance().setCache(false);
        server.stop();
        caster.stop();
    }

    @Test
    public void autoConfigConnectsThroughTheServedAccount() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildAutoRtk("dev-cmcc", 31.2, 121.4, "NODE3"), rec);
        Recorder.await("the account", () -> !rec.configs.isEmpty());
        RtkConfigInfo account = rec.configs.get(0);
        assertEquals(RtkType.CMCC, account.getRtkType());
        assertTrue(account.isAutoMode());
        assertEquals("NODE3", account.getCmccConfigInfo().mountPoint);
        assertEquals("rover", account.getCmccConfigInfo().userName);
        // The account server records each request; the first carries the latitude given to
        // buildAutoRtk.
        assertEquals(31.2, server.requests.get(0).get("lat").getAsDouble(), 1e-9);

        // RTCM is checked only after a GGA position has been sent; stations1005 pulls the 1005
        // station messages out of all the data received.
        RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(31.25, 121.5));
        Recorder.await("RTCM through the account", () -> !Rtcm.stations1005(rec.allData()).isEmpty());
        assertTrue(rec.types.contains(RtkType.CMCC));

        RtkManager2.getInstance().changeLatLong(40.1, 116.3);
        // Five minutes of main-looper time pass so that a later account request, made with the new
        // position, can come due.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Recorder.await("the next request", () -> server.requests.size() >= 2);
        assertEquals(40.1, server.requests.get(1).get("lat").getAsDouble(), 1e-9);
        assertEquals(116.3, server.requests.get(1).get("lng").getAsDouble(), 1e-9);
    }

    @Test
    public void serverDownGivesMinus101AndIsTriedAgain() throws Exception {
        server.stop();
        Recorder rec = new Recorder();
        RtkManager2.getInstance().setCache(true).initCachePath(RuntimeEnvironment.getApplication())
                .startConnect(RuntimeEnvironment.getApplication(), new RtkConfigInfo.Builder().buildAutoRtk("dev-qx", 22.5, 113.75), rec);
        // With the server down, the manager reports status -101 and delivers no account.
        Recorder.await("-101", () -> rec.statuses.contains(-101));
        assertTrue(rec.configs.isEmpty());

        server = new AccountServer(Integer.getInteger("account.server.port"), ACCOUNTS);
        // Five seconds of looper time let the manager's retry run against the restarted server.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Recorder.await("the retry's account", () -> !rec.configs.isEmpty());
        assertEquals(RtkType.QX, rec.configs.get(0).getRtkType());
        assertEquals("rover", rec.configs.get(0).getQxConfigInfo().key);

        // a new AUTO request keeps the cached account until its own account arrives
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildAutoRtk("dev-qx", 22.5, 113.75), rec);
        assertEquals(RtkType.QX, RtkManager2.getInstance().cacheConfig(RtkType.AUTO).getRtkType());
    }

    @Test
    public void stopWhileTheAccountIsRequestedLeavesItUnused() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildAutoRtk("dev-cmcc", 31.2, 121.4, "NODE3"), rec);
        ShadowLooper.idleMainLooper();
        RtkManager2.getInstance().stop();
        // Time passes for any late reply; after stop, none may reach the recorder as a config.
        Recorder.idle(2000);
        assertTrue(rec.configs.isEmpty());
    }
}
