package cn.rensator.rtklib.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static <T> T toParse(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    public static String ToBase64(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The current UTC time as GGA writes it: hhmmss.ss.
     */
    public static String getGgaUtcTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.US, "%02d%02d%02d.%02d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) / 10);
    }

    /**
     * Decimal degrees as NMEA writes them, degrees then minutes: 30.5 gives 3030.00000.
     */
    public static String formatLatlng(double degrees) {
        double abs = Math.abs(degrees);
        int deg = (int) abs;
        return String.format(Locale.US, "%d%08.5f", deg, (abs - deg) * 60);
    }

    /**
     * The NMEA checksum: the XOR of the characters between '$' and '*', as two upper-case hex
     * digits.
     */
    public static String CalculateChecksum(String sentence) {
        int start = sentence.indexOf('$') + 1;
        int end = sentence.indexOf('*');
        if (end < 0) {
            end = sentence.length();
        }
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum ^= sentence.charAt(i);
        }
        return String.format(Locale.US, "%02X", sum & 0xff);
    }
}
