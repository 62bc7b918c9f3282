/*
 * mavlink_parse_char takes one byte per call and keeps its place in state between calls. It
 * returns null until the second CRC byte matches, then returns the packet. A wrong first CRC byte
 * sends it back to IDLE, where bytes are skipped until the next start byte. reset drops a
 * part-read frame.
 */
package cn.rensator.rtklib.receiver.MAVLink2;

/**
 * Byte-by-byte frame parser: a packet comes out once a frame of MAVLinkPacket's layout ends with
 * a good CRC.
 */
public class Parser {

    private enum State { IDLE, LEN, SEQ, SYSID, COMPID, MSGID, PAYLOAD, CRC1, CRC2 }

    private State state = State.IDLE;
    private MAVLinkPacket packet;

    public void reset() {
        state = State.IDLE;
        packet = null;
    }

    public MAVLinkPacket mavlink_parse_char(int c) {
        switch (state) {
            case IDLE:
                if (c == MAVLinkPacket.MAVLINK_STX) {
                    state = State.LEN;
                }
                break;
            case LEN:
                // A new packet for each frame, so no bytes of an earlier frame carry over.
                packet = new MAVLinkPacket(c);
                packet.paylen = c;
                state = State.SEQ;
                break;
            case SEQ:
                packet.seq = c;
                state = State.SYSID;
                break;
            case SYSID:
                packet.sysid = c;
                state = State.COMPID;
                break;
            case COMPID:
                packet.compid = c;
                state = State.MSGID;
                break;
            case MSGID:
                packet.msgid = c;
                // Checked here too, so a payload that is already filled skips the PAYLOAD state.
                state = packet.payloadIsFilled() ? State.CRC1 : State.PAYLOAD;
                break;
            case PAYLOAD:
                packet.payload.putByte((byte) c);
                if (packet.payloadIsFilled()) {
                    state = State.CRC1;
                }
                break;
            case CRC1:
                // The CRC is computed only once the whole frame is in, then compared with the low
                // byte.
                packet.generateCRC();
                state = c == packet.crc.getLSB() ? State.CRC2 : State.IDLE;
                break;
            case CRC2:
                // Back to IDLE before the compare, so a mismatched high byte also drops the frame.
                state = State.IDLE;
                if (c == packet.crc.getMSB()) {
                    return packet;
                }
                break;
        }
        return null;
    }
}
