/*
 * Checks MainActivity's start-up against a real BleRtkConnectionService instance. The service's
 * binder is registered with the shadow application before the activity is set up, so the
 * activity's bind reaches this very instance and the instance ends up in BleRtkConnectionManager.
 * The test then binds through the manager and sends a string on the activity's message channel.
 * Last, it checks that destroying the activity unbinds exactly one connection.
 */
package cn.hd.hd_ags2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import cn.rensator.blertk.BleRtkConnectionManager;
import cn.rensator.blertk.BleRtkConnectionService;

import io.flutter.plugin.common.StringCodec;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBindsTheBleServiceAndOpensTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        BleRtkConnectionService service = Robolectric.buildService(BleRtkConnectionService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, BleRtkConnectionService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleRtkConnectionService.class), binder);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Service connections are delivered through the main looper, so it is drained before the
        // service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, BleRtkConnectionManager.INSTANCE.getBluetoothService());

        AtomicBoolean connected = new AtomicBoolean();
        // Kotlin function types called from Java must return Unit.INSTANCE; the first lambda runs
        // on connection.
        BleRtkConnectionManager.INSTANCE.bindService(app, () -> {
            connected.set(true);
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.get());

        MainActivity.Companion.getMBasicMessageChannel().send("0x01");
        assertEquals("0x01", StringCodec.INSTANCE.decodeMessage(controller.get().getFlutterEngine().getDartExecutor()
                .getSentMessages(MainActivity.CHANNEL).get(0)));

        controller.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The service was built outside the activity, so it is destroyed by hand.
        service.onDestroy();
    }
}
