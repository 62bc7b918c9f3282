/*
 * Connects RtkManager2's radio modes to a RadioStandIn across socat pseudo-terminal pairs. GPIO
 * pins are emulated as value files under a temporary folder, named through the rensator.gpio.dir
 * system property. Each test links its own port pair, then checks the statuses, the config read
 * back, the decoded RTCM stations and the pin values. HD mode adds a local NtripCaster alongside
 * the radio. @After stops the manager, lets 300 ms pass, and then stops the radio and the socat
 * processes. socat must be on the PATH for the tests to run.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rensator.rtklib.api.RtkType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NtripCaster;
import standin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class SerialRadioTest {
    private final List<Process> links = new ArrayList<>();
    private Path dir;
    private RadioStandIn radio;

    @Before
    public void gpioFolder() throws Exception {
        // Each pin starts as a folder holding a value file with "0". The LoRa test later reads
        // these files back to see which pins were driven.
        dir = Files.createTempDirectory("radio");
        for (String pin : new String[]{"lora_power", "lora_m0", "lora_m1"}) {
            Files.createDirectories(dir.resolve(pin));
            Files.writeString(dir.resolve(pin).resolve("value"), "0");
        }
        System.setProperty("rensator.gpio.dir", dir.toString());
    }

    @After
    public void stop() throws Exception {
        RtkManager2.getInstance().stop();
        // The looper and real time run for 300 ms after stop, before the radio and the socat ends
        // are taken away.
        Recorder.idle(300);
        if (radio != null) {
            radio.stop();
        }
        links.forEach(Process::destroy);
    }

    /** A pseudo-terminal pair from socat: the radio's end, then the app's. */
    private String[] link(String name) throws Exception {
        String radioEnd = dir.resolve(name + "-radio").toString();
        String appEnd = dir.resolve(name + "-app").toString();
        // raw with echo=0 passes bytes through unchanged and echoes nothing back. Each link=
        // becomes a symlink at the given path.
        links.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + radioEnd, "pty,raw,echo=0,link=" + appEnd)
                .redirectErrorStream(true).start());
        // socat creates the links after the process has started, so the test waits until both
        // paths exist.
        Recorder.await("socat's links", () -> new File(radioEnd).exists() && new File(appEnd).exists());
        return new String[]{radioEnd, appEnd};
    }

    private String gpio(String pin) throws Exception {
        return Files.readString(dir.resolve(pin).resolve("value")).trim();
    }

    /**
     * An HX radio config on the app's end of a link: SATEL protocol at 463.125.
     */
    private static RtkConfigInfo.RadioConfigInfo hx(String port) {
        return new RtkConfigInfo.RadioConfigInfo.Builder().setRadioType(RadioType.HX).setSerialPortPath(port)
                .setPrt("SATEL").setRadioRate(463.125f).build();
    }

    @Test
    public void hxRadioReportsItsConfigAndPassesItsBytesOn() throws Exception {
        String[] port = link("hx");
        // The remaining arguments give the radio's station as latitude 30.5, longitude 114.25 and
        // altitude 8.4.
        radio = new RadioStandIn(RadioStandIn.Kind.HX, port[0], 30.5, 114.25, 8.4);
        Recorder rec = new Recorder();
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildRadioRtk(hx(port[1])), rec);
        Recorder.await("the radio's data", () -> !Rtcm.stations1005(rec.allData()).isEmpty());
        assertTrue(rec.statuses.contains(100001));
        assertTrue(rec.types.stream().allMatch(t -> t == RtkType.RADIO));
        // The last reported config holds what the manager read back from the radio. These values
        // are the ones the HX RadioStandIn answers with.
        RtkConfigInfo.RadioConfigInfo.Builder read = rec.configs.get(rec.configs.size() - 1).getRadioConfigInfo().builder;
        assertEquals("HX-1.0.3", read.version);
        assertEquals("SATEL", read.prt);
        assertEquals(463.125f, read.radioRate, 1e-6);
        assertEquals(115200, read.configBaudRate);
        assertEquals(9600, read.skyBaudRate);
        assertEquals(30.5, Rtcm.latLng(Rtcm.stations1005(rec.allData()).get(0))[0], 1e-4);
    }

    @Test
    public void unsupportedProtocolIsAConfigError() throws Exception {
        String[] port = link("bad");
        radio = new RadioStandIn(RadioStandIn.Kind.HX, port[0], 30.5, 114.25, 8.4);
        Recorder rec = new Recorder();
        RtkConfigInfo.RadioConfigInfo config = hx(port[1]);
        // The protocol is changed on the built config's builder, after build, to one the manager
        // does not support.
        config.builder.setPrt("NOPE");
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(),
                new RtkConfigInfo.Builder().buildRadioRtk(config), rec);
        // Status 100003 must arrive with no data. Only the single config reported at start may
        // appear.
        Recorder.await("100003", () -> rec.statuses.contains(100003));
        assertTrue(rec.data.isEmpty());
        assertEquals(1, rec.configs.size());
    }

    @Test
    public void loraRadioGivesRtcmAndItsStation() throws Exception {
        String[] port = link("lora");
        radio = new RadioStandIn(RadioStandIn.Kind.LORA, port[0], 30.5, 114.25, 8.4);
        Recorder rec = new Recorder();
        // No radio type is set here, only the port and channel 5.
        RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(), new RtkConfigInfo.Builder()
                .buildRadioRtk(new RtkConfigInfo.RadioConfigInfo.Builder().setSerialPortPath(port[1]).setRadioChannel(5).build()), rec);
        Recorder.await("RTCM from lora_data", () -> !Rtcm.stations1005(rec.allData()).isEmpty());
        // The station info can arrive after the first RTCM frame, so it gets its own wait.
        Recorder.await("the station", () -> rec.configs.stream().anyMatch(c -> c.getStationInfo() != null));
        RtcmStationInfo station = rec.configs.get(rec.configs.size() - 1).getStationInfo();
        // Long.toHexString writes the ID in lowercase hex with no leading zeros, and the reported
        // ID must match that form.
        assertEquals(Long.toHexString(RadioStandIn.STATION_ID), station.getStationId());
        assertEquals(30.5, station.getLat(), 1e-6);
        assertEquals(114.25, station.getLng(), 1e-6);
        assertEquals(8.4, station.getAlt(), 1e-6);
        assertEquals(RadioStandIn.SATELLITES, station.getSatNum());
        assertEquals(5, station.getRadioChannel());
        assertEquals(ReceiverType.AutoStation, station.getReceiverType());
        assertTrue(rec.statuses.contains(100001));
        // The LoRa mode must have written 1 to the power pin and left both mode pins at 0.
        assertEquals("1", gpio("lora_power"));
        assertEquals("0", gpio("lora_m0"));
        assertEquals("0", gpio("lora_m1"));
    }

    @Test
    public void hdModeGivesCasterAndRadioData() throws Exception {
        // The caster is stopped in finally because @After only handles the manager, the radio and
        // the links.
        NtripCaster caster = new NtripCaster(0, Paths.get("stubs/standin/caster.conf"));
        try {
            String[] port = link("hd");
            radio = new RadioStandIn(RadioStandIn.Kind.HX, port[0], 30.5, 114.25, 8.4);
            Recorder rec = new Recorder();
            RtkManager2.getInstance().startConnect(RuntimeEnvironment.getApplication(), new RtkConfigInfo.Builder()
                    .buildHdRtk("127.0.0.1", caster.getPort(), "RTCM32_GGB", "rover", "secret", hx(port[1])), rec);
            // A GGA is sent so the caster side also has a position to send corrections for.
            RtkManager2.getInstance().sendGGA(NtripCorrectionsTest.gga(22.5, 113.75));
            Recorder.await("both sources", () -> rec.types.contains(RtkType.NTRIP) && rec.types.contains(RtkType.RADIO));
        } finally {
            caster.stop();
        }
    }

    @Test
    public void probeAndConfigReadAskTheRadio() throws Exception {
        String[] port = link("probe");
        String[] silent = link("silent");
        radio = new RadioStandIn(RadioStandIn.Kind.HX, port[0], 30.5, 114.25, 8.4);
        AtomicReference<RadioType> type = new AtomicReference<>();
        // Probes the port at 9600 baud. The radio type arrives through the callback.
        RtkManager2.getInstance().getRadioType(port[1], 9600, type::set);
        Recorder.await("the probe", () -> type.get() != null);
        assertEquals(RadioType.HX, type.get());

        AtomicReference<String> dump = new AtomicReference<>();
        // Read straight away without a wait, so this callback must run before the call returns.
        // The message argument shows the dump if the check fails.
        RtkManager2.getInstance().getRadioConfigTest(port[1], 9600, dump::set);
        assertTrue(dump.get(), dump.get().startsWith("AT&V") && dump.get().contains("S186=13"));

        AtomicReference<RadioType> none = new AtomicReference<>();
        // Nothing answers on the far end of this link, so the probe must end with RadioType.None.
        RtkManager2.getInstance().getRadioType(silent[1], 9600, none::set);
        Recorder.await("the silent probe", () -> none.get() != null);
        assertEquals(RadioType.None, none.get());
    }
}
