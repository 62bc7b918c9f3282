/*
 * Serves as the IRtkCallback for the correction tests and supplies their waiting loop. The lists
 * are copy-on-write, so the test thread can read or stream over them while connection threads
 * append. await and idle advance the main looper by the real time that has passed on each round.
 * That way, delayed posts in the code under test fire on roughly their real schedule while the
 * test thread sleeps.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.fail;

import android.os.Looper;

import cn.rensator.rtklib.api.RtkType;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Records what a receiver reports, and runs the Robolectric clock until a condition holds. */
public class Recorder implements IRtkCallback {
    public final List<RtkConfigInfo> configs = new CopyOnWriteArrayList<>();
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();
    public final List<RtkType> types = new CopyOnWriteArrayList<>();
    public final List<byte[]> data = new CopyOnWriteArrayList<>();

    @Override
    public void onRtkConfig(RtkConfigInfo rtkConfigInfo) {
        configs.add(rtkConfigInfo);
    }

    @Override
    public void onStatus(int status) {
        statuses.add(status);
    }

    @Override
    public void onData(RtkType rtkType, byte[] bytes) {
        types.add(rtkType);
        data.add(bytes);
    }

    /**
     * Joins every chunk in arrival order, so an RTCM frame split across two onData calls still
     * decodes whole.
     */
    public byte[] allData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] d : data) {
            out.write(d, 0, d.length);
        }
        return out.toByteArray();
    }

    /** Runs the Robolectric clock along with real time until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long last = System.currentTimeMillis();
        // After 20 s of real time, fail throws an AssertionError naming what was awaited.
        long end = last + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            // Moves the looper forward by the real time just slept. For example, a 20 ms sleep
            // that took 23 ms advances it by 23 ms.
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
        }
        // Runs anything already due on the main looper once the condition holds.
        shadowMainIdle();
    }

    /** Runs the clock and real time for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A deadline condition passed to await, so the looper keeps running for the whole period.
        await("time to pass", () -> System.currentTimeMillis() > end);
    }

    private static void shadowMainIdle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
