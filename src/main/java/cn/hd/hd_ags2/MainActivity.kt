/*
 * Hosts the Flutter screen. When the engine is configured, a string message channel named CHANNEL
 * is opened on its Dart executor and kept in the companion, where other code can reach it. The BLE
 * service is bound in onCreate and unbound in onDestroy.
 */
package cn.hd.hd_ags2

import android.os.Bundle
import cn.rensator.blertk.BleRtkConnectionManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StringCodec

/**
 * The app's start: the Flutter screen, its message channel, and the BLE service bound for the
 * life of the activity.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Replaced each time an engine is configured, and null until the first time.
        mBasicMessageChannel = BasicMessageChannel(flutterEngine.dartExecutor, CHANNEL, StringCodec.INSTANCE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BleRtkConnectionManager.bindService(this)
    }

    override fun onDestroy() {
        // Unbinds before the superclass tears the activity down, pairing the bindService call in
        // onCreate.
        BleRtkConnectionManager.unbindService(this)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "cn.hd.hd_ags2/ble"
        /**
         * Stays NULL until some code sets a connection state.
         */
        var bleType: BleConnectType = BleConnectType.NULL
        var mBasicMessageChannel: BasicMessageChannel<String>? = null
    }
}
