package cn.rensator.blertk.msg.gnss.nmea

/**
 * The receiver's position as its NMEA tells it: the last GGA as received, and which sentences
 * have been taken so far.
 */
class BleRtkLocation {
    var gga: String = ""
    internal val received = HashSet<String>()

    fun isReceivedGGA() = "GGA" in received
    fun isReceivedGSA() = "GSA" in received
    fun isReceivedGSV() = "GSV" in received
    fun isReceivedGST() = "GST" in received
    fun isReceivedVTG() = "VTG" in received
    fun isReceivedGLL() = "GLL" in received
    fun isReceivedZDA() = "ZDA" in received
    fun isReceivedRMC() = "RMC" in received
}
