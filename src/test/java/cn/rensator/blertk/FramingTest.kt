/*
 * Each test packs a known message and feeds a parser a copy with one changed byte, followed by the
 * good frame cut in two. It then expects exactly one decoded message carrying the packed fields.
 * The MAVLink parser is fed one unsigned byte at a time and returns a packet or null. BleRtkParse
 * takes byte chunks and hands each message to its callback.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkParse
import cn.rensator.blertk.msg.msg_param_read_ack
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data
import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket
import cn.rensator.rtklib.receiver.MAVLink2.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The frame parsers the radio and BLE links rest on: split frames decode, bad CRCs are dropped. */
class FramingTest {

    @Test
    fun mavlinkFramesSurviveSplitsAndDropBadCrc() {
        val msg = msg_lora_data().apply {
            frame = 7
            count = 3
            data[0] = 0xD3; data[1] = 0x00; data[2] = 0x13
        }
        val frame = msg.pack().encodePacket()
        // One byte is raised by one, so the frame's checksum no longer matches and the parser must
        // skip it.
        val corrupt = frame.copyOf().also { it[8] = (it[8] + 1).toByte() }
        val parser = Parser()
        val packets = ArrayList<MAVLinkPacket>()
        // and 0xFF gives the 0..255 value the parser takes; for example, the byte -45 becomes 211.
        for (b in corrupt + frame.copyOfRange(0, 5) + frame.copyOfRange(5, frame.size)) {
            parser.mavlink_parse_char(b.toInt() and 0xFF)?.let { packets += it }
        }
        assertEquals(1, packets.size)
        val decoded = packets[0].unpack() as msg_lora_data
        assertEquals(7.toShort(), decoded.frame)
        assertEquals(3.toShort(), decoded.count)
        assertEquals(listOf<Short>(0xD3, 0x00, 0x13), decoded.data.take(3))
    }

    @Test
    fun bleFramesSurviveSplitsAndDropBadCrc() {
        val got = ArrayList<BleRtkMessage>()
        val parse = BleRtkParse { got += it }
        val ack = msg_param_read_ack().apply { param_id = 2; param_len = 3; param_value = byteArrayOf(1, 2, 3) }
        // seq is set after pack and before encodePacket builds the bytes.
        val frame = ack.pack().apply { seq = 9 }.encodePacket()
        parse.parse(frame.copyOf().also { it[6] = 9 })
        parse.parse(frame.copyOfRange(0, 4))
        parse.parse(frame.copyOfRange(4, frame.size))
        assertEquals(1, got.size)
        val decoded = got[0] as msg_param_read_ack
        assertEquals(2, decoded.param_id)
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(decoded.param_value))
    }
}
