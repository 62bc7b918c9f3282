package cn.rensator.rtklib;

import java.util.ArrayList;
import java.util.List;

import standin.NtripCaster;

/** Reads the RTCM 3 frames of a byte stream: 1005 station positions, CRC-24Q checked. */
public class Rtcm {

    /** The ECEF positions, in metres, of the good 1005 frames in the stream. */
    public static List<double[]> stations1005(byte[] s) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i + 6 <= s.length; i++) {
            if ((s[i] & 0xff) != 0xD3) {
                continue;
            }
            int len = ((s[i + 1] & 0x03) << 8) | (s[i + 2] & 0xff);
            if (i + 3 + len + 3 > s.length || NtripCaster.crc24q(s, i, 3 + len) != (((s[i + 3 + len] & 0xff) << 16)
                    | ((s[i + 4 + len] & 0xff) << 8) | (s[i + 5 + len] & 0xff))) {
                continue;
            }
            int bit = (i + 3) * 8;
            if (bits(s, bit, 12) == 1005) {
                out.add(new double[]{signed(s, bit + 34, 38) / 1e4, signed(s, bit + 74, 38) / 1e4, signed(s, bit + 114, 38) / 1e4});
            }
            i += 5 + len;
        }
        return out;
    }

    /** Latitude and longitude in degrees of an ECEF point on WGS84. */
    public static double[] latLng(double[] ecef) {
        double e2 = 6.69437999014e-3;
        double p = Math.hypot(ecef[0], ecef[1]);
        double lat = Math.atan2(ecef[2], p * (1 - e2));
        return new double[]{Math.toDegrees(lat), Math.toDegrees(Math.atan2(ecef[1], ecef[0]))};
    }

    private static long bits(byte[] s, int bit, int width) {
        long v = 0;
        for (int k = 0; k < width; k++, bit++) {
            v = (v << 1) | ((s[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return v;
    }

    private static long signed(byte[] s, int bit, int width) {
        long v = bits(s, bit, width);
        return (v << (64 - width)) >> (64 - width);
    }
}
