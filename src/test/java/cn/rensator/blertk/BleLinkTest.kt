/*
 * Runs BleRtkConnectionService against a receiver built from Robolectric Bluetooth shadows.
 * connect lets the service open a GATT, then playReceiver gives that GATT the receiver's service
 * and connects it. recordWrites wraps the service's GATT callback so that every packet the service
 * writes is parsed into sent and its sequence byte is noted in seqs. receive injects the
 * receiver's packets as characteristic notifications. Collectors on the service's three companion
 * flows fill devices, messages and locations. idle advances the main looper in 20 ms steps with
 * short real sleeps, and until polls a condition between such steps.
 */
package cn.rensator.blertk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkParse
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read
import cn.rensator.blertk.msg.msg_param_read_ack
import cn.rensator.blertk.msg.msg_update_end
import cn.rensator.blertk.msg.msg_update_end_ack
import cn.rensator.blertk.msg.msg_update_file
import cn.rensator.blertk.msg.msg_update_file_ack
import cn.rensator.blertk.msg.msg_update_start
import cn.rensator.blertk.msg.msg_update_start_ack
import cn.rensator.rtklib.utils.StringUtil
import com.clj.fastble.data.BleDevice
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The BLE service against a BR260 receiver played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val mac = "00:11:22:33:44:55"
    private lateinit var service: BleRtkConnectionService
    /**
     * Messages the service wrote, decoded from its outgoing packets by sentParser.
     */
    private val sent = CopyOnWriteArrayList<BleRtkMessage>()
    /**
     * Byte 3 of each written packet as 0..255, in write order.
     */
    private val seqs = CopyOnWriteArrayList<Int>()
    private val devices = CopyOnWriteArrayList<BleRtkDevice>()
    private val messages = CopyOnWriteArrayList<BleRtkMessage>()
    private val locations = CopyOnWriteArrayList<String>()
    /**
     * The flows live on the service's companion and outlast a test, so tearDown cancels these
     * collectors.
     */
    private val collectors = ArrayList<Job>()
    private val sentParser = BleRtkParse { sent += it }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Unconfined runs each collect body in the emitting thread at once, so values reach the
        // lists without another dispatcher being run.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        collectors += scope.launch { BleRtkConnectionService.bleRtkDeviceFlow.collect { devices += it } }
        collectors += scope.launch { BleRtkConnectionService.bleRtkMessageFlow.collect { messages += it } }
        collectors += scope.launch { BleRtkConnectionService.bleRtkLocationFlow.collect { locations += it.gga } }
        service = Robolectric.buildService(BleRtkConnectionService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.disConnect()
        idle(200)
        service.onDestroy()
        collectors.forEach { it.cancel() }
    }

    private fun device(): BluetoothDevice = adapter.getRemoteDevice(mac)

    private fun gatts(): List<BluetoothGatt> = shadowOf(device()).bluetoothGatts

    /** Runs the main looper along with real time; a live receiver sends a heartbeat each second. */
    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            // Each step moves the looper 20 ms and sleeps 5 ms of real time for other threads;
            // idle(100) takes five steps, and idle(30) takes two since left goes 30, 10, -10.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
            left -= 20
            // ticks counts steps across calls, so keepAlive fires once per 50 steps, every 1000 ms
            // of looper time.
            if (++ticks % 50 == 0) keepAlive?.invoke()
        }
    }

    private var ticks = 0
    /**
     * Set by connect to send a heartbeat; null stops the heartbeats.
     */
    private var keepAlive: (() -> Unit)? = null

    private fun until(what: String, condition: () -> Boolean) {
        // Up to 500 checks with a 20 ms idle after each, about 10 s of looper time, before
        // failing.
        repeat(500) {
            if (condition()) return
            idle(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The receiver's side of the link: its GATT service with notify and write characteristics. */
    private fun playReceiver(gatt: BluetoothGatt): BluetoothGattCharacteristic {
        val gattService = BluetoothGattService(UUID.fromString(BleRtkConnectionService.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(UUID.fromString(BleRtkConnectionService.NOTIFY_UUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn notifications on.
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(UUID.fromString(BleRtkConnectionService.WRITE_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        gattService.addCharacteristic(notify)
        gattService.addCharacteristic(write)
        // Registered so that service discovery on this GATT finds it.
        shadowOf(gatt).addDiscoverableService(gattService)
        // The wrap goes in before notifyConnection, so writes made once the link is up are already
        // recorded.
        recordWrites(gatt)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).notifyConnection(mac)
        return notify
    }

    /** What the service writes reaches the receiver: each packet is read as it is written. */
    private fun recordWrites(gatt: BluetoothGatt) {
        // The service's own callback, to which every override below forwards; callbacks not
        // overridden reach only the empty base class.
        val link = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                link.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.onServicesDiscovered(g, status)

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = link.onMtuChanged(g, mtu, status)

            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
                link.onCharacteristicChanged(g, c, value)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The characteristic's value is read as the packet that was written.
                val bytes = c.value
                seqs += bytes[3].toInt() and 0xFF
                // Parsing before forwarding fills sent before the service hears that the write
                // completed.
                sentParser.parse(bytes)
                link.onCharacteristicWrite(g, c, status)
            }
        })
    }

    private fun connect(): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        shadowOf(device()).setName("BR260-0042")
        service.connect(mac)
        // Gives the service time to open its GATT.
        idle(100)
        // Reconnects open more GATTs on the same device, so the newest is the live one.
        val gatt = gatts().last()
        val notify = playReceiver(gatt)
        until("the device to be connected") { devices.any { it.bleDevice != null && it.bleMac == mac } }
        // From here on, each 50 idle steps deliver a heartbeat with battery 3700.
        keepAlive = { receive(gatt, notify, msg_heartbeat().apply { battery = 3700 }) }
        return gatt to notify
    }

    private fun receive(gatt: BluetoothGatt, notify: BluetoothGattCharacteristic, bytes: ByteArray) {
        // The notification goes through the GATT's current callback, which after recordWrites is
        // the wrapper that forwards to the service.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, bytes)
    }

    /**
     * pack and encodePacket give the framed bytes a receiver would notify.
     */
    private fun receive(gatt: BluetoothGatt, notify: BluetoothGattCharacteristic, msg: BleRtkMessage) =
        receive(gatt, notify, msg.pack().encodePacket())

    private fun ack(id: Int, value: ByteArray) = msg_param_read_ack().apply {
        param_id = id
        // param_len follows the value, for example 10 for "MX906B-2.0".
        param_len = value.size
        param_value = value
    }

    @Test
    fun adapterAnswersAndScanKeepsOnlyTheReceivers() {
        // The adapter starts off so that enableBle's effect can be seen.
        shadowOf(adapter).setEnabled(false)
        assertTrue(service.isSupportBle())
        assertFalse(service.isBlueEnable())
        service.enableBle()
        assertTrue(service.isBlueEnable())

        val found = CopyOnWriteArrayList<BleDevice>()
        var finished: List<BleDevice?>? = null
        // The three callbacks are the scan start, each device found, and the list at the end.
        service.scan({ assertTrue(it) }, { found += it }, { finished = it })
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        for ((address, name) in listOf("AA:00:00:00:00:01" to "BR260-7", "AA:00:00:00:00:02" to "Headphones")) {
            val d = adapter.getRemoteDevice(address)
            shadowOf(d).setName(name)
            // Each registered scan callback sees both devices at RSSI -40.
            scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(d, null, -40, 0L)) }
        }
        idle(100)
        assertEquals(listOf("BR260-7"), found.map { it.name })
        // Ten seconds of looper time, 500 idle steps, let the scan end by itself and deliver its
        // list.
        idle(10_000)
        assertEquals(listOf("AA:00:00:00:00:01"), finished!!.map { it!!.mac })
    }

    @Test
    fun connectedReceiverExchangesMessagesAndReconnects() {
        val (gatt, notify) = connect()
        // Heartbeats stop, so the next heartbeat the service sees is the one with the charging and
        // GNSS flags set.
        keepAlive = null
        assertTrue(shadowOf(gatt).isConnected)

        // the service asks for parameters 2, 6 and 4, as packets with rising seq
        until("the parameter requests") { sent.count { it is msg_param_read } >= 3 }
        assertEquals(listOf(2, 6, 4), sent.filterIsInstance<msg_param_read>().take(3).map { it.param_id })
        // Sorted, and each one more than the last, for example 5, 6, 7.
        assertEquals(seqs.sorted(), seqs)
        assertTrue(seqs.zipWithNext().all { (a, b) -> b == a + 1 })

        // The acks go out in the order 2, 4, 6 rather than the request order, and each field is
        // still expected to land.
        receive(gatt, notify, ack(2, "V1.2.3".toByteArray()))
        receive(gatt, notify, ack(4, "MX906B-2.0".toByteArray()))
        receive(gatt, notify, ack(6, byteArrayOf(2)))
        receive(gatt, notify, msg_heartbeat().apply { battery = 3700; charging = 1; type_c = 1; gnss_on = 1 })
        // The wait ends once the value 2 sent for parameter 6 shows as hardwareCode and the
        // heartbeat's battery has been read.
        until("the device's fields") { devices.last().run { hardwareCode == 2 && battery > 0f } }
        devices.last().run {
            assertEquals("V1.2.3", versionCode)
            assertEquals("MX906B-2.0", mx906BversionCode)
            // The heartbeat's battery of 3700 reads back as 3.7.
            assertEquals(3.7f, battery, 1e-6f)
            assertEquals(60, batteryLevel)
            assertTrue(isCharging && isConnectTypeC && isOpenGnss && !isUpdating)
        }

        service.sendMessage(msg_update_start().apply { file_size = 1024; file_crc32 = 0xCAFEBABE; version = "2.0.1" })
        service.sendMessage(msg_update_file().apply { offset = 0; length = 4; data = byteArrayOf(1, 2, 3, 4) })
        service.sendMessage(msg_update_end().apply { file_size = 1024; file_crc32 = 0xCAFEBABE; version = "2.0.1" })
        until("the update messages") { sent.any { it is msg_update_end } }
        val start = sent.filterIsInstance<msg_update_start>().single()
        // 0xCAFEBABE exceeds Int.MAX_VALUE, so in Kotlin it is a Long literal and the CRC is
        // compared as one.
        assertEquals(0xCAFEBABE, start.file_crc32)
        assertEquals("2.0.1", start.version)
        assertEquals(listOf<Byte>(1, 2, 3, 4), sent.filterIsInstance<msg_update_file>().single().data!!.toList())
        receive(gatt, notify, msg_update_start_ack().apply { result = 1 })
        receive(gatt, notify, msg_update_file_ack().apply { offset = 4 })
        receive(gatt, notify, msg_update_end_ack().apply { result = 1 })
        until("the acks") { messages.any { it is msg_update_end_ack } }
        // The file ack's offset of 4 equals the four bytes in the update file message.
        assertEquals(4L, messages.filterIsInstance<msg_update_file_ack>().single().offset)

        // a dropped link is connected again; after disConnect() it stays off
        val before = gatts().size
        shadowOf(gatt).notifyDisconnection(mac)
        // A reconnect shows as one more GATT in the device's shadow.
        until("a reconnect") { gatts().size > before }
        // The new GATT is empty until it is given the receiver's service and connected again.
        playReceiver(gatts().last())
        until("the link to be back") { devices.last().bleDevice != null }
        service.disConnect()
        idle(3000)
        // After 3 s to settle, a further 3 s must add no GATT.
        val after = gatts().size
        idle(3000)
        assertEquals(after, gatts().size)
        // The last device emitted after disConnect has an empty MAC.
        assertEquals("", devices.last().bleMac)
    }

    @Test
    fun checkVersionWaitsForTheReceiversReply() {
        val (gatt, notify) = connect()
        until("the parameter requests") { sent.count { it is msg_param_read } >= 3 }
        // A sentinel other than null, so the assertion can tell a missing answer from a null one.
        var version: String? = "none"
        // checkVersion runs off the main thread since it waits for the reply, while until keeps
        // the main looper running.
        val asking = CoroutineScope(Dispatchers.IO).launch { version = service.checkVersion() }
        until("the answer") {
            // The ack is sent again on each poll, so one arrives after checkVersion has started
            // waiting.
            receive(gatt, notify, ack(2, "V2.0.1".toByteArray()))
            asking.isCompleted
        }
        assertEquals("V2.0.1", version)
    }

    @Test
    fun nmeaFromTheReceiverFeedsLocationsAndGnssConfig() {
        val (gatt, notify) = connect()
        receive(gatt, notify, ack(2, "V1.2.3".toByteArray()))
        until("a GNSS config") { sent.any { it is msg_gnss } }
        val first = String((sent.last { it is msg_gnss } as msg_gnss).gnssData!!)
        assertEquals("\$cfgmsg,0,2,1\r\n\$cfgmsg,0,3,1\r\n\$cfgmsg,0,4,1\r\n\$cfgmsg,0,7,1\r\n", first)

        val gga = nmea("GPGGA,023000.00,3030.00000,N,11415.00000,E,1,31,1.2,8.4,M,,M,,")
        // The second GGA carries a fixed *00 rather than a computed checksum, and the only
        // location expected below is the checksummed GGA that ends the text.
        val text = nmea("GPGSA,A,3,01,02,,,,,,,,,,,1.5,1.2,0.9") + nmea("GPGSV,1,1,01,01,45,090,40") +
            nmea("GPGST,023000.00,1.0,0.5,0.4,30.0,0.5,0.4,0.8") + nmea("GPVTG,0.0,T,,M,0.0,N,0.0,K,A") +
            nmea("GPRMC,023000.00,A,3030.00000,N,11415.00000,E,0.0,0.0,171226,,,A") +
            "\$GPGGA,023001.00,3030.00000,N,11415.00000,E,1,31,1.2,8.4,M,,M,,*00\r\n" + gga
        // 37-byte chunks cut sentences across packets, so a location needs its sentence joined
        // again.
        text.toByteArray().toList().chunked(37).forEach {
            receive(gatt, notify, msg_gnss().apply { gnssData = it.toByteArray() })
        }
        until("a location") { locations.isNotEmpty() }
        assertEquals(listOf(gga), locations)

        val pdt = "\$PDTINFO,HD,BR260,ABCDEFGHIJKL,0001*00\r\n"
        receive(gatt, notify, msg_gnss().apply { gnssData = pdt.toByteArray() })
        until("the version from PDTINFO") { service.mBleRtkDevice.versionCode == pdt.substring(17, 29) }

        // Clearing sent means the next config found was written after the PDTINFO sentence.
        sent.clear()
        until("the next GNSS config") { sent.any { it is msg_gnss } }
        assertEquals("\$cfgmsg,0,1,0\r\n\$cfgmsg,0,0,0\r\n", String((sent.last { it is msg_gnss } as msg_gnss).gnssData!!))
    }

    /**
     * Builds "$body*", appends the checksum that StringUtil.CalculateChecksum gives for that text,
     * then CRLF.
     */
    private fun nmea(body: String) = "\$$body*" + StringUtil.CalculateChecksum("\$$body*") + "\r\n"
}
