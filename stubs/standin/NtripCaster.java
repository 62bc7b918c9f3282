/*
 * Stand-in for the NTRIP casters this code talks to (CORS, and behind the QX, CMCC and AUTO
 * stand-ins), which can't be had here. It listens on a loopback port, serves its source table
 * from a config file (see caster.conf), answers GET /MOUNT with ICY 200 OK for a known user,
 * 401 Unauthorized for a wrong password and ERROR - Mount Point Invalid for an unknown mount,
 * then answers each GGA line with one RTCM 3 message 1005 built from that GGA's position.
 *
 * Run alone: java -cp target/classes standin.NtripCaster PORT stubs/standin/caster.conf
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtripCaster {

    private final ServerSocket server;
    private final List<String> sourceTable = new ArrayList<>();
    private final Map<String, String> users = new HashMap<>();

    public NtripCaster(int port, Path config) throws IOException {
        for (String line : Files.readAllLines(config)) {
            if (line.startsWith("STR;")) {
                sourceTable.add(line);
            } else if (line.startsWith("USER;")) {
                String[] f = line.split(";", -1);
                users.put(f[1], f[2]);
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "ntrip-caster");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread session = new Thread(() -> serve(client), "ntrip-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String request = readLine(in);
            String auth = "";
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                if (header.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                    auth = new String(Base64.getDecoder().decode(header.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            String mount = request == null ? "" : request.split(" ")[1].substring(1);
            if (mount.isEmpty()) {
                String table = String.join("\r\n", sourceTable) + "\r\nENDSOURCETABLE\r\n";
                out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + table.length()
                        + "\r\n\r\n" + table).getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (sourceTable.stream().noneMatch(s -> s.split(";")[1].equals(mount))) {
                out.write("ERROR - Mount Point Invalid\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = auth.indexOf(':');
            if (colon < 0 || !auth.substring(colon + 1).equals(users.get(auth.substring(0, colon)))) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            // Unlike an NTRIP caster, which streams corrections on its own schedule once a mount
            // is open, this stub sends nothing until a GGA line arrives, and then exactly one
            // frame per GGA line. The correction rate therefore follows the client's GGA rate and
            // stops when the GGA lines stop.
            for (String line = readLine(in); line != null; line = readLine(in)) {
                double[] position = ggaPosition(line);
                if (position != null) {
                    // Only RTCM message 1005, the reference station's position, is ever sent. A
                    // caster also sends observation messages, and without them a receiver cannot
                    // form an RTK fix from this stream.
                    out.write(rtcm1005(position[0], position[1], position[2]));
                }
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
    }

    /** Latitude and longitude in degrees and the altitude of a GGA sentence, or null. */
    static double[] ggaPosition(String line) {
        String[] f = line.trim().split(",");
        if (f.length < 10 || !f[0].endsWith("GGA") || f[2].isEmpty() || f[4].isEmpty()) {
            return null;
        }
        double lat = degrees(f[2]) * (f[3].equals("S") ? -1 : 1);
        double lng = degrees(f[4]) * (f[5].equals("W") ? -1 : 1);
        return new double[]{lat, lng, f[9].isEmpty() ? 0 : Double.parseDouble(f[9])};
    }

    private static double degrees(String field) {
        int dot = field.indexOf('.');
        int split = (dot < 0 ? field.length() : dot) - 2;
        return Integer.parseInt(field.substring(0, Math.max(split, 0))) + Double.parseDouble(field.substring(split)) / 60;
    }

    /** RTCM 3 message 1005: the reference station's ECEF position, framed with CRC-24Q. */
    static byte[] rtcm1005(double latDeg, double lngDeg, double alt) {
        double a = 6378137.0, e2 = 6.69437999014e-3;
        double lat = Math.toRadians(latDeg), lng = Math.toRadians(lngDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        long x = Math.round((n + alt) * Math.cos(lat) * Math.cos(lng) * 10000);
        long y = Math.round((n + alt) * Math.cos(lat) * Math.sin(lng) * 10000);
        long z = Math.round((n * (1 - e2) + alt) * Math.sin(lat) * 10000);
        byte[] frame = new byte[3 + 19 + 3];
        frame[0] = (byte) 0xD3;
        frame[2] = 19;
        int bit = 24;
        bit = put(frame, bit, 12, 1005);
        bit = put(frame, bit, 12, 1);
        bit = put(frame, bit, 6, 0);
        bit = put(frame, bit, 4, 0b1001);
        bit = put(frame, bit, 38, x);
        bit = put(frame, bit, 2, 0);
        bit = put(frame, bit, 38, y);
        bit = put(frame, bit, 2, 0);
        put(frame, bit, 38, z);
        int crc = crc24q(frame, 0, 22);
        frame[22] = (byte) (crc >> 16);
        frame[23] = (byte) (crc >> 8);
        frame[24] = (byte) crc;
        return frame;
    }

    private static int put(byte[] frame, int bit, int width, long value) {
        for (int i = width - 1; i >= 0; i--, bit++) {
            if (((value >> i) & 1) != 0) {
                frame[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return bit;
    }

    /** The CRC-24Q that RTCM 3 frames end with, over length bytes from from. */
    public static int crc24q(byte[] data, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xff) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xffffff;
    }

    public static void main(String[] args) throws Exception {
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("NTRIP caster stand-in on 127.0.0.1:" + caster.getPort());
        Thread.currentThread().join();
    }
}
