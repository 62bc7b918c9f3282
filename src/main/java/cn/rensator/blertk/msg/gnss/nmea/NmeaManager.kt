package cn.rensator.blertk.msg.gnss.nmea

import cn.rensator.rtklib.utils.StringUtil

/**
 * Assembles NMEA sentences ($ ... *hh CR LF) from the byte stream, drops those whose checksum
 * fails, takes the known ones into the current location and hands it on at each GGA.
 */
class NmeaManager(private val nmeaLocationListener: (BleRtkLocation) -> Unit) {
    private val location = BleRtkLocation()
    private val sentence = StringBuilder()

    fun parseByte(byte: Byte) {
        val c = (byte.toInt() and 0xFF).toChar()
        if (c == '$') {
            sentence.setLength(0)
        } else if (sentence.isEmpty()) {
            return
        }
        sentence.append(c)
        if (c == '\n') {
            take(sentence.toString())
            sentence.setLength(0)
        }
    }

    private fun take(text: String) {
        val line = text.trimEnd()
        val star = line.lastIndexOf('*')
        if (star < 6 || line.length != star + 3) return
        if (!StringUtil.CalculateChecksum(line).equals(line.substring(star + 1), ignoreCase = true)) return
        val head = line.substring(1, line.indexOf(',').let { if (it < 0) star else it })
        if (head.length != 5) return
        val type = head.substring(2)
        when (type) {
            "GSV" -> if (SatelliteType.values().none { it.gsvFlag == head }) return
            "GGA", "GSA", "GST", "VTG", "GLL", "ZDA", "RMC" -> Unit
            else -> return
        }
        location.received.add(type)
        if (type == "GGA") {
            location.gga = text
            nmeaLocationListener(location)
        }
    }
}
