/*
 * Runs a bound Android service that keeps one BLE link to a device, sends framed messages to it
 * and turns its notifications into typed messages, locations and device state. Outgoing messages
 * go through sendMessage, which encodes and queues packets for a dedicated thread that writes them
 * one at a time. Incoming notification bytes go to BleRtkParse, whose callback onReceiveMsg
 * dispatches by message type. Connection state lives in mBleRtkDevice, which is replaced through
 * copy and published on the companion's shared flows after each change. Two loops started in
 * onCreate poll parameters every second and reconnect to the remembered MAC while no device is
 * held, and a 5 s receive timeout drops silent links.
 */
package cn.rensator.blertk

import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.content.Intent
import android.os.Binder
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.hd.hd_ags2.BleConnectType
import cn.hd.hd_ags2.MainActivity
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkParse
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.gnss.nmea.NmeaManager
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read
import cn.rensator.blertk.msg.msg_param_read_ack

import com.blankj.utilcode.util.LogUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.exception.OtherException
import com.clj.fastble.scan.BleScanRuleConfig

import java.util.Timer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first

/**
 * 蓝牙连接服务
 * 主要实现功能：
 * 1. 扫描指定名称的设备, 连接、断开
 * 2. 发送数据
 * 3. 接收数据
 * 4. 解析数据
 * 5. 数据解析后通过 Flow 发送给订阅者
 * @property _messageFlow 发送消息的MutableSharedFlow
 * @property bleRtkMessageFlow 发送消息的SharedFlow
 * @property _bleRtkLocationFlow 发送定位信息的MutableSharedFlow
 * @property bleRtkLocationFlow 发送定位信息的SharedFlow
 * @property mBleRtkDevice 蓝牙设备信息
 * @property mLocation 定位信息
 * @property batteryLevel 电池电量
 * @property mBleRtkParse 蓝牙数据解析
 */
class BleRtkConnectionService : Service() {

	/**
	 * 监听电池电量值
	 */
	private var batteryLevel: Float = 10f

	/**
	 * Holds the heartbeat value after the 1/1000 scaling (for example 3.85), not the 0–100 level.
	 * It stays at 10 until the first heartbeat arrives.
	 */
	fun getBatteryLevel(): Float {
		return batteryLevel
	}

	fun setBatteryLevel(batteryLevel: Float) {
		this.batteryLevel = batteryLevel
	}

	/**
	 * Only these accessors read or write it; nothing else in this class changes it.
	 */
	private var batteryIndex = 0

	fun getBatteryIndex(): Int {
		return batteryIndex
	}

	fun setBatteryIndex(batteryIndex: Int) {
		this.batteryIndex = batteryIndex
	}

	lateinit var mBuilder: NotificationCompat.Builder

	lateinit var mNotificationManager: NotificationManager

	/**
	 * 接收超时检测任务
	 */
	internal var mTimeoutJob: Job? = null

	/**
	 * Set by the NMEA listener and read by configGnss to choose which sentence configs to send.
	 * While it is null, the GGA, GSA, GSV and GST configs are sent.
	 */
	internal var mLocation: BleRtkLocation? = null

	/**
	 * Created on first use by the notify callback in connectedCoroutine. Each complete message is
	 * handed to onReceiveMsg.
	 */
	internal val mBleRtkParse: BleRtkParse by lazy { createBleRtkParse() }

	/**
	 * 蓝牙设备信息
	 */
	internal var mBleRtkDevice = BleRtkDevice()

	/**
	 * 解析NMEA数据，并将获取到的定位信息通过 Flow 发送
	 */
	private val mNmeaParse: NmeaManager by lazy {
		// onReceiveMsg feeds bytes to this parser one at a time. The listener launches the emit in
		// a coroutine, so parsing never waits for flow subscribers.
		NmeaManager(
			nmeaLocationListener = { location ->
				mLocation = location
				coroutineScope.launch {
					_bleRtkLocationFlow.emit(location)
				}
			},
		)
	}

	/**
	 * The queue is unbounded, so sendMessage never blocks. Its only consumer is mSendDataThread,
	 * which sends packets in FIFO order.
	 */
	private val mWaitToSendDataQueue = LinkedBlockingQueue<ByteArray>()

	lateinit var mTimer: Timer

	/**
	 * When contexts are combined, the later dispatcher replaces the earlier one, so Main is the
	 * dispatcher in effect. SupervisorJob keeps one failing child from cancelling the polling and
	 * reconnect loops. onDestroy cancels the whole scope.
	 */
	internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + Dispatchers.Main)

	override fun onCreate() {
		super.onCreate()
		Log.d("PrasGGA", "Serice,onCreate: ")
		//初始化蓝牙
		initBle()
		// 每秒执行一次的循环任务
		coroutineScope.launch {
			// Every second, while a device is held, this requests the version, protect version and
			// GNSS version parameters. Once versionCode is set, configGnss also runs and an extra
			// 5 s delay makes each cycle about 6 s. configGnss is repeated until every wanted sentence has been seen.
			while (true) {
				if (mBleRtkDevice.bleDevice != null) {
					//读取设备参数
					sendMessage(msg_param_read().apply { param_id = msg_param_read.PARAM_VERSION_CODE })
					sendMessage(msg_param_read().apply { param_id = msg_param_read.PARAM_PROTECT_VERSION_CODE })
					sendMessage(msg_param_read().apply { param_id = msg_param_read.PARAM_GNSS_VERSION_CODE })

					// versionCode can come from a parameter ack (paramValueCoroutine) or from a
					// PDTINFO sentence (onReceiveMsg).
					if (!TextUtils.isEmpty(mBleRtkDevice.versionCode)) {
						//获取到版本信息后，配置Gnss信息
						configGnss()
						delay(5000L)
					}
				}
				delay(1000)
			}
		}

		// 如果蓝牙断开，则进行重连
		coroutineScope.launch {
			while (true) {
				// Reconnects only when a MAC is remembered and there is neither a link nor an
				// attempt in progress. disConnect clears the MAC, so explicit disconnects stay
				// down, while dropped links keep the MAC and are retried every second.
				if (!mBleRtkDevice.isConnecting
					&& !TextUtils.isEmpty(mBleRtkDevice.bleMac)
					&& mBleRtkDevice.bleDevice == null
				) {
					Log.d(TAG, "BleRtkConnectionServiceonCreate---> ")
					MainActivity.bleType = BleConnectType.CONNECTING
					connect(mBleRtkDevice.bleMac)
				}
				// 保持只有一个蓝牙连接
				for (dev in BleManager.getInstance().allConnectedDevice) {
					if (dev.mac != mBleRtkDevice.bleMac) {
						BleManager.getInstance().disconnect(dev)
					}
				}
				delay(1000)
			}
		}
		// Property initializers run before onCreate, so the thread already exists here.
		// Thread.start throws if it is called a second time.
		mSendDataThread.start()

	}


	/**
	 * Writes one queued packet at a time and waits for the write callback before taking the next,
	 * so writes never overlap on the characteristic.
	 */
	private val mSendDataThread: Thread = object : Thread() {
		override fun run() {
			super.run()
			while (!isInterrupted) {
				try {
					// With no device held, the thread sleeps 100 ms and then still blocks on
					// take(). Interrupting the thread from onDestroy ends a blocked take() with
					// InterruptedException.
					if (mBleRtkDevice.bleDevice == null) {
						SystemClock.sleep(100)
					}
					val packet = mWaitToSendDataQueue.take()
					// wait for 80ms before sending next packet
					SystemClock.sleep(80)

					var isSuccess = false
					BleManager.getInstance().write(
						mBleRtkDevice.bleDevice, SERVICE_UUID, WRITE_UUID, packet, false,
						object : BleWriteCallback() {
							override fun onWriteSuccess(
								current: Int,
								total: Int,
								justWrite: ByteArray?,
							) {
								isSuccess = true
							}

							override fun onWriteFailure(err: BleException?) {
								Log.e(TAG, "onWriteFailure: $err")
								// Counts failures with ERROR_CODE_OTHER in a counter shared through
								// the companion object. On the fourth one it disconnects and resets
								// the counter. Before that it reconnects only while isConnected is
								// false.
								if (err?.code == BleException.ERROR_CODE_OTHER) {
									disConnectSeq++
									if (disConnectSeq > 3) {
										disConnect()
										isConnected = true
										disConnectSeq = 0
									} else if (!isConnected) {
										connect(mBleRtkDevice.bleMac)
									}
								}
								isSuccess = true
							}
						})

					// Busy-waits in 1 ms steps until either callback fires. Failure also sets
					// isSuccess, so a failed packet is never retried.
					while (!isSuccess) {
						SystemClock.sleep(1)
					}
				} catch (e: InterruptedException) {
					break
				}
			}
		}
	}

	/**
	 * 配置gnss相关信息，采样比率，是否输出相关字段
	 */
	private fun configGnss() {
		Log.d(TAG, "configGnss: ${mLocation?.gga}")
		// GGA, GSA, GSV and GST configs are added while that sentence has not been received; VTG,
		// GLL, ZDA and RMC configs are added once it has. hardwareCode 2 selects the BY_ variants,
		// except for GLL and ZDA. Example: with mLocation null, the four CONFIG_ strings for GGA,
		// GSA, GSV and GST are joined into one message.
		val sb = StringBuilder()
		if (mLocation == null || mLocation?.isReceivedGGA() == false) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_GGA)
			} else {
				sb.append(CONFIG_GGA)
			}
		}
		if (mLocation == null || mLocation?.isReceivedGSA() == false) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_GSA)
			} else {
				sb.append(CONFIG_GSA)
			}
		}
		if (mLocation == null || mLocation?.isReceivedGSV() == false) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_GSV)
			} else {
				sb.append(CONFIG_GSV)
			}
		}
		if (mLocation == null || mLocation?.isReceivedGST() == false) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_GST)
			} else {
				sb.append(CONFIG_GST)
			}
		}
		if (mLocation != null && mLocation?.isReceivedVTG() == true) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_VTG)
			} else {
				sb.append(CONFIG_VTG)
			}
		}
		if (mLocation != null && mLocation?.isReceivedGLL() == true) {
			sb.append(CONFIG_GLL)
		}
		if (mLocation != null && mLocation?.isReceivedZDA() == true) {
			sb.append(CONFIG_ZDA)
		}
		if (mLocation != null && mLocation?.isReceivedRMC() == true) {
			if (mBleRtkDevice.hardwareCode == 2) {
				sb.append(BY_CONFIG_RMC)
			} else {
				sb.append(CONFIG_RMC)
			}
		}
		LogUtils.file("BleRtkConnectionService","configGnss: $sb")
		// When no check matches, the builder stays empty and nothing is queued.
		if (sb.isNotEmpty()) {
			val message = msg_gnss().apply {
				this.gnssData = sb.toString().toByteArray()
			}
			sendMessage(message)
		}
	}

	/**
	 * Each bind returns a new LocalBinder, and every binder points at this same service instance
	 * through getService().
	 */
	override fun onBind(intent: Intent?): LocalBinder = LocalBinder()

	/**
	 * 连接状态
	 */
	var isConnected = true

	inner class LocalBinder : Binder() {
		fun getService(): BleRtkConnectionService = this@BleRtkConnectionService
	}

	override fun onDestroy() {
		super.onDestroy()
		// The scope is cancelled first, so the loops cannot start another connect. The sender
		// thread is then interrupted out of take(), and the BLE manager is torn down last.
		coroutineScope.cancel()
		mSendDataThread.interrupt()
		BleManager.getInstance().destroy()
	}

	/**
	 * 初始蓝牙结构体
	 */
	fun initBleDevice() {
		// Clears the MAC, the device and the connecting flag but keeps version, battery and other
		// fields. With the MAC empty, the reconnect loop stays idle. It neither disconnects nor
		// emits.
		mBleRtkDevice = mBleRtkDevice.copy(bleDevice = null, bleMac = "", isConnecting = false)
	}

	/**
	 * 是否支持蓝牙
	 */
	fun isSupportBle() = BleManager.getInstance().isSupportBle

	/**
	 * 蓝牙是否开启
	 */
	fun isBlueEnable() = BleManager.getInstance().isBlueEnable

	/**
	 * 开启蓝牙
	 */
	fun enableBle() = BleManager.getInstance().enableBluetooth()

	/**
	 * 设置MTU
	 */
	fun setMtu(
		bleDevice: BleDevice,
		mtu: Int,
		onMtuChanged: ((mtu: Int) -> Unit)? = null,
		onSetMTUFailure: ((exception: BleException) -> Unit)? = null
	) {
		// Adapts the library callback to two optional lambdas. If a lambda is null, that outcome
		// is ignored.
		BleManager.getInstance().setMtu(
			bleDevice, mtu, object : BleMtuChangedCallback() {
				override fun onSetMTUFailure(exception: BleException) {
					onSetMTUFailure?.invoke(exception)
				}

				override fun onMtuChanged(mtu: Int) {
					onMtuChanged?.invoke(mtu)
				}
			}
		)
	}

	fun scan(
		onScanStarted: (success: Boolean) -> Unit,
		onScanning: (result: BleDevice) -> Unit,
		onScanFinished: (scanResultList: List<BleDevice?>) -> Unit
	) {
		// Uses the scan rule set in initBle: a fuzzy name filter and a 10000 ms timeout.
		// onScanFinished receives the whole list at the end.
		BleManager.getInstance().scan(object : BleScanCallback() {
			override fun onScanStarted(success: Boolean) {
				onScanStarted.invoke(success)
			}

			override fun onScanning(bleDevice: BleDevice) {
				onScanning.invoke(bleDevice)
			}

			override fun onScanFinished(scanResultList: List<BleDevice>) {
				onScanFinished.invoke(scanResultList)
			}
		})
	}

	fun stopScan() {
		try {
			// Any exception from cancelScan is printed and swallowed.
			BleManager.getInstance().cancelScan()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * 断开连接
	 */
	fun disConnect() {
		// Clearing the MAC first is what keeps the reconnect loop from dialing again.
		if (mBleRtkDevice.bleMac.isNotEmpty()) {
			mBleRtkDevice = mBleRtkDevice.copy(bleMac = "")
		}
		MainActivity.bleType = BleConnectType.DISCONNECTED
		// A new MainScope is created on each call, so the cleanup runs later on the main thread,
		// separate from coroutineScope. This method returns before the link is dropped.
		MainScope().launch {
			// 断开相关变量的重置操作
			disConnectCleanup()
		}
	}

	/**
	 * 初始化蓝牙
	 */
	fun initBle() {
		BleManager.getInstance().apply {
			// Resets the singleton each time it is called, and connect calls it before every
			// attempt. The 10000 ms connect timeout matches the 100 × 100 ms poll in
			// connectedCoroutine.
			destroy()
			init(application)
			enableLog(true).setConnectOverTime(10000).setOperateTimeout(5000)
			val scanRuleConfig = BleScanRuleConfig.Builder().setDeviceName(
				/*是否根据广播中的设备名进行模糊匹配*/
				true,
				/*仅过滤出符合指定广播名称的设备*/
				"BR260",
				"HD210"
			)
				/*设置扫描时间*/
				.setScanTimeOut(10000).build()
			// 设置扫描规则
			initScanRule(scanRuleConfig)
		}
	}

	/**
	 * 连接蓝牙
	 */
	fun connect(
		deviceMac: String,
		onStartConnect: () -> Unit = {},
		onConnectFail: (bleDevice: BleDevice?, exception: BleException?) -> Unit = { _, _ -> },
		onConnectSuccess: (bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) -> Unit =
			{ _, _, _ -> },
		onDisConnected: (
			isActiveDisConnected: Boolean, device: BleDevice?,
			gatt: BluetoothGatt?, status: Int,
		) -> Unit = { _, _, _, _ -> }
	) {
		//这个和下面的initBle()顺序不能换，否则未断开的连接不会调用onDisConnected()
		disConnect()
		initBle()
		BleManager.getInstance().connect(deviceMac, object : BleGattCallback() {
			override fun onStartConnect() {
				onStartConnect.invoke()
				// A new attempt cancels any pending receive timeout. The timeout restarts after
				// the MTU is set or a message arrives.
				mTimeoutJob?.cancel()
				MainActivity.bleType = BleConnectType.CONNECTING
				coroutineScope.launch {
					// Runs alongside the GATT connection and polls the manager until this MAC
					// shows up as connected.
					connectedCoroutine(deviceMac = deviceMac)
				}
			}

			override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
				onConnectFail.invoke(bleDevice, exception)
				MainActivity.bleType = BleConnectType.NULL
				bleDevice?.let {
					MainActivity.mBasicMessageChannel?.send("0X99、" + it.name)
				}
				coroutineScope.launch {
					// Clears the device and the connecting flag but keeps the MAC, so the
					// reconnect loop tries again about a second later.
					connectFailCoroutine()
				}
			}

			override fun onConnectSuccess(
				bleDevice: BleDevice?,
				gatt: BluetoothGatt?,
				status: Int,
			) {
				isConnected = true
				MainActivity.bleType = BleConnectType.CONNECTED
				// Requests an MTU of 512. Only a result above 20 continues setup; 20 or less is
				// reported to the caller's onConnectFail.
				setMtu(bleDevice!!, 512,
					onMtuChanged = { mtu ->
						val deviceName = bleDevice.name

						if (mtu > 20) {
							// If connectedCoroutine has not stored the device yet, the 5 s receive
							// timeout starts here, so a link that never delivers data is dropped.
							if (TextUtils.isEmpty(mBleRtkDevice.bleMac) || mBleRtkDevice.bleDevice == null ) {
								startTimeoutJob()
							}
							if (deviceName.startsWith("iRTK-HL") || deviceName.startsWith("HL412")) {
								val basicMessageChannel = MainActivity.mBasicMessageChannel
								basicMessageChannel?.send(deviceName)
								//连接成功后，应该立即检测是否有Fix解
								basicMessageChannel?.send("0x01")
							}
							gatt?.run {
								// Enables notification on the NOTIFY characteristic and writes the
								// indication value to its descriptors. return@forEach only moves
								// on to the next element, so each descriptor whose setValue
								// succeeds is written.
								val service = getService(UUID.fromString(SERVICE_UUID))
								val characteristic = service.getCharacteristic(
									UUID.fromString(
										NOTIFY_UUID
									)
								)
								val setCharacteristicNotification =
									setCharacteristicNotification(characteristic, true)
								val descriptors = characteristic.descriptors
								descriptors.forEach {
									//输出是否启用了通知
									println("设置通知权:${setCharacteristicNotification}")
									val isValueSet =
										it.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
									if (isValueSet) {
										writeDescriptor(it)
									}
									return@forEach
								}
							}
							onConnectSuccess.invoke(bleDevice, gatt, status)
						} else {
							// Only the caller's lambda sees this failure. mBleRtkDevice keeps
							// whatever connectedCoroutine set.
							onConnectFail.invoke(bleDevice, OtherException("Fail to set MTU."))
						}
					},
					onSetMTUFailure = { exception ->
						onConnectFail.invoke(bleDevice, exception)
					},
				)
			}

			/**
			 * 当蓝牙断开时调用此方法
			 */
			override fun onDisConnected(
				isActiveDisConnected: Boolean, device: BleDevice?,
				gatt: BluetoothGatt?, status: Int,
			) {
				Log.d(TAG, "onDisConnected: ----${device?.name}")
				LogUtils.file("zcl", "onDisConnected---->::${device?.name}")
				mTimeoutJob?.cancel()
				coroutineScope.launch {
					disConnectedCoroutine()
				}
				// The caller is notified immediately, possibly before the launched coroutine has
				// cleared the device.
				onDisConnected.invoke(isActiveDisConnected, device, gatt, status)
			}
		})
	}

	/**
	 * 收到消息后
	 */
	internal fun onReceiveMsg(msg: BleRtkMessage) {
		// Every message restarts the 5 s timeout, so the link stays up only while the device keeps
		// sending.
		startTimeoutJob()
		coroutineScope.launch {
			// Every message goes to the raw flow, whatever its type. The emit runs in its own
			// coroutine, so the dispatch below never waits for it.
			_messageFlow.emit(msg)
		}
		when (msg) {
			is msg_gnss -> {
				if (LogUtils.getConfig().isLog2ConsoleSwitch){
					LogUtils.file("zcl","msg_gunn:${String(msg.gnssData!!)}")
				}
				Log.d(TAG, "onReceiveMsg--->: ${String(msg.gnssData!!)}")
				// Example: if "PDTINFO" starts at index 10, the text must be at least 38
				// characters long, and characters 26 through 37 become versionCode.
				if (String(msg.gnssData!!).contains("PDTINFO")) {
					val index =
						String(msg.gnssData!!).indexOf("PDTINFO")
					// 版本号位于 PDTINFO 之后第 16 到 28 个字符
					if (index + 28 <= String(msg.gnssData!!).length) {
						mBleRtkDevice = mBleRtkDevice.copy(
							versionCode = String(msg.gnssData!!).substring(index + 16, index + 28)
						)
					}
				}
				// Every byte, including any PDTINFO sentence, also goes to the NMEA parser.
				msg.gnssData?.forEach {
					mNmeaParse.parseByte(it)
				}
			}
			is msg_param_read_ack -> {
				// Acks with no value are dropped here.
				msg.param_value?.let {
					coroutineScope.launch {
						paramValueCoroutine(msg)
					}
				}
			}
			is msg_heartbeat -> {
				Log.d(TAG, "msg_heartbeat,onReceiveMsg: $msg")
				coroutineScope.launch {
					heartbeatCoroutine(msg)
				}
			}
			else -> {}
		}
	}

	/**
	 * 查询设备版本信息
	 */
	suspend fun checkVersion() =
		callbackFlow<String?> {
			// The helper scope uses the producer's context, so the reply listener runs next to the
			// retry and is cancelled with it.
			val scope = CoroutineScope(kotlin.coroutines.coroutineContext)
			// With the defaults (period 1000, repeat 1), the request is sent twice: now and about
			// 1 s later. When no ack arrives, null follows once that second send is done.
			sendMessage(msg_param_read().apply { param_id = msg_param_read.PARAM_VERSION_CODE })
			var retryJob: Job? = null
			scope.launch {
				checkVersionReply(this@callbackFlow, retryJob)
			}
			// The flow yields its first value: a reply from checkVersionReply if one arrives
			// first, otherwise the null sent once the retry job has ended.
			retryJob = sendMessageWithRetry(msg_param_read().apply { param_id = msg_param_read.PARAM_VERSION_CODE })
			retryJob?.join()
			trySend(null)
			scope.cancel()
			awaitClose { scope.cancel() }
		}.firstOrNull()


	/**
	 * Launches in the caller's context and returns the Job immediately. With repeat n, the message
	 * is sent n times, each after waiting period ms.
	 */
	private suspend fun sendMessageWithRetry(msg: BleRtkMessage, period: Long = 1000L, repeat: Int = 1) =
		CoroutineScope(coroutineContext).launch { sendMessageRetry(repeat, msg, period) }

	fun sendCheckVersionMessage() {
		sendMessage(msg_param_read().apply { param_id = msg_param_read.PARAM_VERSION_CODE })
	}

	/**
	 * Each message is packed, stamped with the next sequence number and encoded before it is
	 * queued. Because the queue is FIFO, the write order matches the sequence order.
	 */
	fun sendMessage(msg: BleRtkMessage) {
		val packet = msg.pack()
		packet.seq = seq++
		val packetData = packet.encodePacket()
		// 加入待发送队列
		mWaitToSendDataQueue.offer(packetData)
	}

	/**
	 * Cancels any pending timeout before launching a new one, so at most one is pending. The
	 * default wait is 5000 ms.
	 */
	internal fun startTimeoutJob(delayTime: Long = 5000L) {
		mTimeoutJob?.cancel()
		mTimeoutJob = coroutineScope.launch { startTimeoutJobCoroutine(delayTime) }
	}

	/**
	 * Goes up by one for each sendMessage call and wraps on Int overflow.
	 */
	private var seq = 0

	/**
	 * Maps the scaled heartbeat value to a percentage in steps of 10. Thresholds are checked from
	 * the top, so the first match wins. Example: 3.85 fails 4.0 and 3.9 and meets 3.8, giving 80;
	 * anything below 3.3 gives 0.
	 */
	internal fun calcBatteryLevel(battery: Float) = when {
		battery >= 4.0 -> 100
		battery >= 3.9 -> 90
		battery >= 3.8 -> 80
		battery >= 3.725 -> 70
		battery >= 3.65 -> 60
		battery >= 3.5875 -> 50
		battery >= 3.525 -> 40
		battery >= 3.465 -> 30
		battery >= 3.400 -> 20
		battery >= 3.3 -> 10
		else -> 0
	}


	/**
	 * The parser calls onReceiveMsg once for each complete message.
	 */
	internal fun createBleRtkParse() = BleRtkParse { onReceiveMsg(it) }

	private suspend fun emitDevice() {
		// Every state change replaces mBleRtkDevice through copy before this is called, so
		// subscribers get the latest snapshot.
		_bleRtkDeviceFlow.emit(mBleRtkDevice)
	}

	/**
	 * Keeps the MAC, waits for the link, then keeps its BleDevice, turns notifications into the
	 * parser and emits the device.
	 */
	internal suspend fun connectedCoroutine(deviceMac: String) {
		// Setting isConnecting keeps the reconnect loop from starting a second attempt while this
		// method polls.
		mBleRtkDevice = mBleRtkDevice.copy(bleMac = deviceMac, isConnecting = true)
		var device: BleDevice? = null
		// Polls up to 100 times, 100 ms apart, for about 10 s in total. It stops early if a fail
		// or disconnect callback has cleared isConnecting.
		for (i in 0 until 100) {
			device = BleManager.getInstance().allConnectedDevice.firstOrNull { it.mac == deviceMac }
			if (device != null || !mBleRtkDevice.isConnecting) break
			delay(100)
		}
		// If the device never appears, nothing is stored or emitted here; connectFailCoroutine or
		// disConnectedCoroutine handles that state.
		if (device == null) return
		mBleRtkDevice = mBleRtkDevice.copy(bleDevice = device, isConnecting = false)
		BleManager.getInstance().notify(device, SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
			override fun onNotifySuccess() {}

			override fun onNotifyFailure(exception: BleException) {
				Log.e(TAG, "onNotifyFailure: $exception")
			}

			override fun onCharacteristicChanged(data: ByteArray) {
				mBleRtkParse.parse(data)
			}
		})
		emitDevice()
	}

	internal suspend fun connectFailCoroutine() {
		mBleRtkDevice = mBleRtkDevice.copy(bleDevice = null, isConnecting = false)
		emitDevice()
	}

	/** After an explicit disconnect: the link is dropped, and the MAC is already cleared. */
	internal suspend fun disConnectCleanup() {
		mTimeoutJob?.cancel()
		// Drops the held link, if any, and then clears the device. The MAC was already emptied by
		// disConnect.
		BleManager.getInstance().disconnect(mBleRtkDevice.bleDevice)
		mBleRtkDevice = mBleRtkDevice.copy(bleDevice = null, isConnecting = false)
		emitDevice()
	}

	/** A lost link keeps the MAC, so the reconnect loop connects again. */
	internal suspend fun disConnectedCoroutine() {
		mBleRtkDevice = mBleRtkDevice.copy(bleDevice = null, isConnecting = false)
		emitDevice()
	}

	internal suspend fun paramValueCoroutine(msg: msg_param_read_ack) {
		// A missing value or an unknown parameter id returns without changing state or emitting.
		val value = msg.param_value ?: return
		val text = paramText(msg)
		mBleRtkDevice = when (msg.param_id) {
			msg_param_read.PARAM_VERSION_CODE -> mBleRtkDevice.copy(versionCode = text)
			msg_param_read.PARAM_GNSS_VERSION_CODE -> mBleRtkDevice.copy(mx906BversionCode = text)
			// hardwareCode is the first byte read as unsigned. For example, 0x02 gives 2, which
			// makes configGnss use the BY_ strings; an empty value gives 0.
			msg_param_read.PARAM_PROTECT_VERSION_CODE ->
				mBleRtkDevice.copy(hardwareCode = if (value.isEmpty()) 0 else value[0].toInt() and 0xFF)
			else -> return
		}
		emitDevice()
	}

	internal suspend fun heartbeatCoroutine(msg: msg_heartbeat) {
		// Example: a battery field of 3850 becomes 3.85, which is stored in batteryLevel and
		// mapped to level 80. Each flag counts as true only when it equals exactly 1. isUpdating
		// lives in the companion.
		val battery = msg.battery / 1000f
		batteryLevel = battery
		isUpdating = msg.updating == 1
		mBleRtkDevice = mBleRtkDevice.copy(
			battery = battery,
			batteryLevel = calcBatteryLevel(battery),
			isCharging = msg.charging == 1,
			isConnectTypeC = msg.type_c == 1,
			isOpenGnss = msg.gnss_on == 1,
			isUpdating = isUpdating,
		)
		emitDevice()
	}

	/** The first version ack goes to the flow and ends the retry. */
	private suspend fun checkVersionReply(producer: ProducerScope<String?>, retryJob: Job?) {
		// Collects the shared flow, which has no replay, so only acks emitted after collection
		// starts can match.
		val ack = bleRtkMessageFlow.first {
			it is msg_param_read_ack && it.param_id == msg_param_read.PARAM_VERSION_CODE
		} as msg_param_read_ack
		retryJob?.cancel()
		producer.trySend(paramText(ack))
	}

	/** A parameter's value as text, without the zero padding. */
	private fun paramText(ack: msg_param_read_ack) = String(ack.param_value ?: ByteArray(0)).trim('\u0000', ' ')

	private suspend fun sendMessageRetry(repeat: Int, msg: BleRtkMessage, period: Long) {
		repeat(repeat) {
			delay(period)
			sendMessage(msg)
		}
	}

	/** No message within the wait ends the link; the reconnect loop then connects again. */
	private suspend fun startTimeoutJobCoroutine(delayTime: Long) {
		// Every startTimeoutJob call cancels and restarts this coroutine, so it fires only after
		// delayTime with no message. The disconnect leads to onDisConnected, which keeps the MAC.
		delay(delayTime)
		Log.d(TAG, "no message in $delayTime ms, the link ends")
		BleManager.getInstance().disconnect(mBleRtkDevice.bleDevice)
	}

	companion object {
		/**
		 * UuidUtils widens the 16-bit ids to full UUIDs. One service hosts both the notify and the
		 * write characteristic.
		 */
		val SERVICE_UUID = UuidUtils.uuid16To128("ff00")
		val NOTIFY_UUID = UuidUtils.uuid16To128("ff01")
		val WRITE_UUID = UuidUtils.uuid16To128("ff02")
		private const val notificationChannelId = "notification_channel_id_01"
		private const val NOTIFICATION_ID = 1111
		const val TAG = "BleRtkConnectionService"
		/**
		 * configGnss sends these for modules whose hardwareCode is not 2, joined into a single
		 * msg_gnss payload.
		 */
		private const val CONFIG_RMC = "\$cfgmsg,0,0,0\r\n"
		private const val CONFIG_VTG = "\$cfgmsg,0,1,0\r\n"
		private const val CONFIG_GGA = "\$cfgmsg,0,2,1\r\n"
		private const val CONFIG_GSA = "\$cfgmsg,0,3,1\r\n"
		private const val CONFIG_GSV = "\$cfgmsg,0,4,1\r\n"
		private const val CONFIG_GLL = "\$cfgmsg,0,5,0\r\n"
		private const val CONFIG_ZDA = "\$cfgmsg,0,6,0\r\n"
		private const val CONFIG_GST = "\$cfgmsg,0,7,1\r\n"

		/*hardwareCode 为 2 的模块使用的配置*/
		private const val BY_CONFIG_RMC = "LOG GPRMC ONTIME 1\n"
		private const val BY_CONFIG_VTG = "LOG GPVTG ONTIME 1\n"
		private const val BY_CONFIG_GGA = "LOG GPGGA ONTIME 1\n"
		private const val BY_CONFIG_GSA = "LOG GPGSA ONTIME 1\n"
		private const val BY_CONFIG_GSV = "LOG GPGSV ONTIME 1\n"
		private const val BY_CONFIG_GLL = "\$cfgmsg,0,5,0\r\n"
		private const val BY_CONFIG_ZDA = "\$cfgmsg,0,6,0\r\n"
		private const val BY_CONFIG_GST = "LOG GPGST ONTIME 1\n"

		/**
		 * These flows live in the companion, so there is one flow per kind for every service
		 * instance. With no replay, subscribers see only values emitted after they start
		 * collecting.
		 */
		internal var _messageFlow = MutableSharedFlow<BleRtkMessage>()

		val bleRtkMessageFlow = _messageFlow.asSharedFlow()

		internal var _bleRtkLocationFlow = MutableSharedFlow<BleRtkLocation>()
		val bleRtkLocationFlow = _bleRtkLocationFlow.asSharedFlow()

		internal var _bleRtkDeviceFlow = MutableSharedFlow<BleRtkDevice>()

		val bleRtkDeviceFlow = _bleRtkDeviceFlow.asSharedFlow()

		/**
		 * A shared counter, changed only by the write-failure handler.
		 */
		var disConnectSeq = 0
		var isUpdating = false
	}

	override fun equals(other: Any?): Boolean {
		return super.equals(other)
	}

	/**
	 * Only logs; the start mode returned is the Service default.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d("zcl","onStartCommand: ")
		return super.onStartCommand(intent, flags, startId)
	}


	override fun onStart(intent: Intent?, startId: Int) {
		super.onStart(intent, startId)
		Log.d("zcl","onStart: ")
	}

	override fun onTrimMemory(level: Int) {
		super.onTrimMemory(level)
		LogUtils.file("zcl","onTrimMemory---->")
	}


}
