/*
 * Holds one process-wide binding to BleRtkConnectionService. bindService stores the caller's
 * callbacks and starts the bind. The shared connection fills bluetoothService when the binder
 * arrives, clears it on disconnect, and then runs the stored callback.
 */
package cn.rensator.blertk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

object BleRtkConnectionManager {

    /**
     * Null until the binder arrives, and again after unbind or disconnect, so each use needs a
     * null check.
     */
    var bluetoothService: BleRtkConnectionService? = null

    var onServiceConnected: (() -> Unit)? = null
    var onServiceDisconnected: (() -> Unit)? = null

    fun bindService(
        context: Context,
        onServiceConnected: () -> Unit = {},
        onServiceDisconnected: () -> Unit = {}
    ) {
        // Each call replaces the previous callbacks, so only the latest caller is notified.
        this.onServiceConnected = onServiceConnected
        this.onServiceDisconnected = onServiceDisconnected
        context.bindService(
            Intent(context, BleRtkConnectionService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbindService(context: Context) {
        // The framework does not call onServiceDisconnected for a deliberate unbind, so the field
        // is cleared here instead.
        context.unbindService(mServiceConnection)
        bluetoothService = null
    }

    /**
     * A single instance is used so unbindService releases the same binding that bindService
     * created.
     */
    private val mServiceConnection = object : ServiceConnection {
        // The cast throws ClassCastException if the service returns anything other than its
        // LocalBinder.
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // 获取到服务Binder类
            bluetoothService = (service as BleRtkConnectionService.LocalBinder).getService()
            Log.d("测试阿明", "onServiceConnected: \$${this@BleRtkConnectionManager.bluetoothService?.isBlueEnable()}")

            this@BleRtkConnectionManager.onServiceConnected?.invoke()
        }

        //未连接服务
        override fun onServiceDisconnected(componentName: ComponentName?) {
            bluetoothService = null
            this@BleRtkConnectionManager.onServiceDisconnected?.invoke()
        }
    }
}
