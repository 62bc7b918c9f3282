/*
 * Stand-in for the serial radios, which are devices: a plain radio on one end of a pseudo-terminal
 * pair that socat makes (socat pty,raw,echo=0,link=A pty,raw,echo=0,link=B: the radio opens A,
 * the app B).
 * - HX: answers "+++" and AT commands with OK, AT&V with its configuration (S102, S103, S132,
 *   S186, Soft ver), keeps what ATS and ATP set, and after ATA, in data mode, sends correction
 *   bytes (RTCM 1005 frames of its position).
 * - LoRa: in config mode (its M0 and M1 GPIO value files at 1) answers the C0 configuration
 *   command with a C1 reply; in receive mode (both at 0) sends MAVLink lora_data frames carrying
 *   RTCM 1005, and custom_command_data48 frames that describe its base station, made with the
 *   project's own message classes.
 */
package standin;

import cn.rensator.base.GpioController;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RadioStandIn {

    public enum Kind { HX, LORA }

    public static final long STATION_ID = 0x2A3B4C5DL;
    public static final int SATELLITES = 23;

    private final Kind kind;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final double lat, lng, alt;
    private final Map<String, String> registers = new HashMap<>();
    private double frequency = 463.125;
    private volatile boolean dataMode;
    private volatile boolean running = true;

    public RadioStandIn(Kind kind, String path, double lat, double lng, double alt) throws IOException {
        this.kind = kind;
        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        registers.put("S102", "1");
        registers.put("S103", "2");
        registers.put("S132", "00");
        registers.put("S186", "13");
        daemon(kind == Kind.HX ? this::readAt : this::readLora, "radio-read");
        daemon(this::send, "radio-send");
    }

    public void stop() throws IOException {
        running = false;
        in.close();
        out.close();
    }

    private static void daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    private void reply(String text) throws IOException {
        write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void readAt() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int c = in.read(); c != -1 && running; c = in.read()) {
                sb.append((char) c);
                if (sb.toString().endsWith("+++")) {
                    dataMode = false;
                    reply("OK\r\n");
                    sb.setLength(0);
                } else if (c == '\n') {
                    command(sb.toString().trim());
                    sb.setLength(0);
                }
            }
        } catch (IOException ignored) {
            // the radio was stopped
        }
    }

    private void command(String line) throws IOException {
        if (line.equals("ATA")) {
            reply("OK\r\n");
            dataMode = true;
        } else if (line.equals("AT&V")) {
            reply("AT&V\r\nS102=" + registers.get("S102") + "\r\nS103=" + registers.get("S103")
                    + "\r\nS132=" + registers.get("S132") + "-" + String.format(Locale.US, "%.5f", frequency)
                    + " MHz\r\nS186=" + registers.get("S186") + "\r\nSoft ver:HX-1.0.3\r\nOK\r\n");
        } else if (line.startsWith("ATS") && line.contains("=")) {
            registers.put("S" + line.substring(3, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            reply("OK\r\n");
        } else if (line.startsWith("ATP0=")) {
            frequency = Double.parseDouble(line.split(" ")[1]);
            reply("OK\r\n");
        } else if (line.startsWith("AT")) {
            reply("OK\r\n");
        }
    }

    private void readLora() {
        byte[] command = new byte[7];
        int count = 0;
        try {
            for (int c = in.read(); c != -1 && running; c = in.read()) {
                if (count == 0 && c != 0xC0) {
                    continue;
                }
                command[count++] = (byte) c;
                if (count == command.length) {
                    count = 0;
                    if (gpio(GpioController.LORA_M0) == 1 && gpio(GpioController.LORA_M1) == 1) {
                        command[0] = (byte) 0xC1;
                        write(command);
                    }
                }
            }
        } catch (IOException ignored) {
            // the radio was stopped
        }
    }

    private static int gpio(String pin) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(GpioController.valueFile(pin).toPath())).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private void send() {
        int frame = 0;
        while (running) {
            try {
                Thread.sleep(200);
                byte[] rtcm = NtripCaster.rtcm1005(lat, lng, alt);
                if (kind == Kind.HX && dataMode) {
                    write(rtcm);
                } else if (kind == Kind.LORA && gpio(GpioController.LORA_POWER) == 1 && gpio(GpioController.LORA_M0) == 0 && gpio(GpioController.LORA_M1) == 0) {
                    msg_lora_data data = new msg_lora_data();
                    data.frame = (short) (frame++ & 0xff);
                    data.count = (short) rtcm.length;
                    for (int i = 0; i < rtcm.length; i++) {
                        data.data[i] = (short) (rtcm[i] & 0xff);
                    }
                    write(data.pack().encodePacket());
                    write(station().pack().encodePacket());
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /** The base station as RtcmStationInfo.merge reads it. */
    private msg_custom_command_data48 station() {
        ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) STATION_ID).putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lng * 1e7))
                .putInt((int) Math.round(alt * 1e4));
        b.put((byte) 0x12).put((byte) 20).put((byte) 0x34).put((byte) SATELLITES);
        b.putInt(0x12340105).putInt(0).putInt(0).put((byte) 0);
        msg_custom_command_data48 msg = new msg_custom_command_data48();
        msg.command = 1;
        msg.len = b.position();
        for (int i = 0; i < 48; i++) {
            msg.data[i] = (short) (b.get(i) & 0xff);
        }
        return msg;
    }
}
