/*
 * Drives RtkManager2's NTRIP client against an NtripCaster on a free local port, configured from
 * caster.conf, and checks what a Recorder collects. Positions go in as NMEA GGA sentences through
 * sendGGA. The RTCM 1005 frames that come back are decoded to confirm the caster answered for the
 * position sent. Recorder.await runs the Robolectric main looper while it waits, so callbacks
 * posted there get delivered. Each test stops the singleton manager and then the caster, so the
 * next test starts unconnected.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.MountPoint;
import cn.rensator.rtklib.ntrip.NtripRequestBean;
import cn.rensator.rtklib.ntrip.Response;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NtripCaster;

@RunWith(RobolectricTestRunner.class)
public class NtripCorrectionsTest {
    private NtripCaster caster;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startCaster() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports to the connection
        // configs.
        caster = new NtripCaster(0, Paths.get("stubs/standin/caster.conf"));
    }

    @After
    public void stop() throws Exception {
        RtkManager2.getInstance().stop();
        caster.stop();
    }

    /**
     * Shared by the QX and radio tests as well: a GGA sentence for the given latitude and
     * longitude in degrees.
     */
    static String gga(double lat, double lng) {
        return new GGAConfigTest.Builder().setLat(lat).setLng(lng).build().toGGA();
    }

    @Test
    public void corsConnectionStreamsRtcmForEachPositionSent() {
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(context,
                new RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", caster.getPort(), "RTCM32_GGB", "rover", "secret"), rec);
        // Read at once, with no await, so onRtkConfig has to be called before startConnect
        // returns.
        assertEquals(RtkType.NTRIP, rec.configs.get(0).getRtkType());
        // Status 201 is taken as the caster's "ICY 200 OK" answer. Status 100 must already be
        // there by that point.
        Recorder.await("ICY 200 OK", () -> rec.statuses.contains(201));
        assertTrue(rec.statuses.contains(100));

        RtkManager2.getInstance().sendGGA(gga(30.5, 114.25));
        Recorder.await("the first 1005", () -> Rtcm.stations1005(rec.allData()).size() >= 1);
        RtkManager2.getInstance().sendGGA(gga(31.25, 121.5));
        // The stream may still carry frames for the first position, so the wait is for any station
        // north of 31°. The first frame must match the first GGA, and the last frame the second.
        Recorder.await("the second position", () -> Rtcm.stations1005(rec.allData()).stream()
                .anyMatch(p -> Rtcm.latLng(p)[0] > 31));

        List<double[]> stations = Rtcm.stations1005(rec.allData());
        double[] first = Rtcm.latLng(stations.get(0));
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(30.5, first[0], 1e-4);
        assertEquals(114.25, first[1], 1e-4);
        double[] last = Rtcm.latLng(stations.get(stations.size() - 1));
        assertEquals(31.25, last[0], 1e-4);
        assertEquals(121.5, last[1], 1e-4);
        assertTrue(rec.types.stream().allMatch(t -> t == RtkType.NTRIP));

        AtomicReference<String> state = new AtomicReference<>();
        RtkManager2.getInstance().getStateInfos(state::set);
        // Only the sentence's first seven characters are matched in the state dump. The rest of
        // the GGA text is not checked.
        assertTrue(state.get().contains("ggaStr " + gga(31.25, 121.5).substring(0, 7)));
        assertTrue(state.get().contains("isFormRtcm 1"));

        // After stop, a further GGA must bring no data. Status -132 marks the end of the stream,
        // and the chunk count must stay where it was at stop.
        RtkManager2.getInstance().stop();
        int seen = rec.data.size();
        RtkManager2.getInstance().sendGGA(gga(10, 10));
        Recorder.await("the stream to end", () -> rec.statuses.contains(-132));
        assertEquals(seen, rec.data.size());
    }

    @Test
    public void casterRefusalsReachTheCallback() {
        Recorder wrongPassword = new Recorder();
        RtkManager2.getInstance().startConnect(context,
                new RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", caster.getPort(), "RTCM32_GGB", "rover", "wrong"), wrongPassword);
        // A wrong password must surface as status -301.
        Recorder.await("401", () -> wrongPassword.statuses.contains(-301));

        Recorder unknownMount = new Recorder();
        RtkManager2.getInstance().startConnect(context,
                new RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", caster.getPort(), "NOPE", "rover", "secret"), unknownMount);
        // An unknown mount point gives 30303 and must never reach the 201 of a successful
        // connection.
        Recorder.await("mount point invalid", () -> unknownMount.statuses.contains(30303));
        assertFalse(unknownMount.statuses.contains(201));
    }

    @Test
    public void requestWithoutUserEndsItsHeadersOnce() throws Exception {
        // A bare listener, so the test can read the raw request the client sends. With an empty
        // user and password, no Authorization line is expected. The 10 s accept timeout makes the
        // test fail instead of hanging.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10_000);
            RtkManager2.getInstance().startConnect(context,
                    new RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", listener.getLocalPort(), "RTCM32_GGB", "", ""), new Recorder());
            try (Socket client = listener.accept()) {
                // The pause lets the whole request arrive, because it is taken with a single read
                // of at most 1024 bytes.
                Thread.sleep(500);
                byte[] buf = new byte[1024];
                String request = new String(buf, 0, client.getInputStream().read(buf));
                assertTrue(request.endsWith("Connection: close\r\n\r\n"));
                // The first blank line must be the final one. If the header block were ended
                // twice, an earlier "\r\n\r\n" would come first.
                assertEquals(request.length() - 4, request.indexOf("\r\n\r\n"));
            }
        }
    }

    @Test
    public void mountPointsComeFromTheSourceTable() throws Exception {
        AtomicReference<Response<List<MountPoint>>> got = new AtomicReference<>();
        // The source table is requested with no credentials.
        RtkManager2.getInstance().getNtripMountPoint(new NtripRequestBean("127.0.0.1", caster.getPort(), "", ""), got::set);
        Recorder.await("the source table", () -> got.get() != null);
        assertEquals(200, got.get().getCode());
        MountPoint first = got.get().getData().get(0);
        assertEquals("RTCM32_GGB", first.getMountPoint());
        // These values come from the first entry in caster.conf, which lists three mount points.
        assertEquals(30.50, first.getLatitude(), 1e-9);
        assertEquals(9600, first.getBitrate());
        assertEquals(3, got.get().getData().size());

        // The connection sits in the listener's backlog but nothing ever answers, so the
        // source-table request ends with code 408.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<Response<List<MountPoint>>> none = new AtomicReference<>();
            RtkManager2.getInstance().getNtripMountPoint(new NtripRequestBean("127.0.0.1", silent.getLocalPort(), "", ""), none::set);
            Recorder.await("408", () -> none.get() != null);
            assertEquals(408, none.get().getCode());
        }
    }

    @Test
    public void ggaChecksumIsTheXorBetweenDollarAndStar() {
        String gga = gga(30.5, 114.25).trim();
        int sum = 0;
        // The checksum is the XOR of every character strictly between '$' and '*'. trim drops the
        // line ending so the two hex digits after '*' are the string's tail.
        for (char c : gga.substring(1, gga.indexOf('*')).toCharArray()) {
            sum ^= c;
        }
        assertEquals(String.format("%02X", sum), gga.substring(gga.indexOf('*') + 1));
        // 30.5° is 30° plus 30.00000 minutes, written "3030.00000". 114.25° is 114° plus 15
        // minutes, written "11415.00000".
        assertTrue(gga.contains(",3030.00000,N,11415.00000,E,"));
    }
}
