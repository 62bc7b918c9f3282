package cn.rensator.blertk

import com.clj.fastble.data.BleDevice

/**
 * Defaults describe a device not yet read: no BleDevice, empty MAC and versions, zero battery and
 * hardware code; fields are vals, so changes need a new instance.
 */
data class BleRtkDevice(
    //蓝牙设备
    val bleDevice: BleDevice? = null,
    //设备蓝牙代码
    val bleMac: String = "",
    //连接中
    val isConnecting: Boolean = false,
    //设备版本代码
    val versionCode: String = "",
    //设备MX906版本代码
    val mx906BversionCode: String = "",
    //GPS状态
    val isOpenGnss: Boolean =  false,
    //电池数值
    val battery:Float = 0f,
    //电池电量
    val batteryLevel:Int = 0,
    //正在升级状态
    val isUpdating:Boolean = false,
    //连接状态,typec连接
    val isConnectTypeC:Boolean = false,
    //充电状态
    val isCharging:Boolean =  false,
    //硬件代码
    val hardwareCode: Int = 0
)
