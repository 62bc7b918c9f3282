/*
 * Carries message id 171, a two-byte payload holding one type byte and one status byte. pack
 * writes the two fields in a fixed order into a new packet with fixed sender ids. unpack reads
 * them back in that same order, so the two methods must keep the same field order.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_cors_sattus extends MAVLinkMessage{

    /**
     * The serial UID reuses the message id, 171.
     */
    private static final long serialVersionUID = msg_cors_sattus.MAVLINK_MSG_ID_CORS_SATTUS;
    public static final int MAVLINK_MSG_ID_CORS_SATTUS = 171;
    public static final int MAVLINK_MSG_LENGTH = 2;
    
    /**
     * 类型
     */
    public short type;
    /**
     * 状态
     */
    public short status;

    /**
     * Each field is written as one unsigned byte, so only values 0 to 255 are meant to be stored;
     * the payload is sized by MAVLINK_MSG_LENGTH, 2.
     */
    @Override
    public MAVLinkPacket pack () {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 255;
        packet.compid = 190;
        packet.msgid = MAVLINK_MSG_ID_CORS_SATTUS;
        
        packet.payload.putUnsignedByte(type);
        packet.payload.putUnsignedByte(status);
        return packet;
    }

    @Override
    public void unpack(MAVLinkPayload payload) {
        // Rewinding first makes unpack read from byte 0 even if the payload was read before.
        payload.resetIndex();
        type = payload.getUnsignedByte();
        status = payload.getUnsignedByte();
    }

    public msg_cors_sattus() {
        msgid = MAVLINK_MSG_ID_CORS_SATTUS;
    }
    
    /**
     * Copies the sender ids from the received packet and then decodes its payload; the message id
     * comes from the constant, not from the packet.
     */
    public msg_cors_sattus(MAVLinkPacket mavLinkPacket) {
        this.sysid = mavLinkPacket.sysid;
        this.compid = mavLinkPacket.compid;
        this.msgid = MAVLINK_MSG_ID_CORS_SATTUS;
        unpack(mavLinkPacket.payload);
    }

    @Override
    public String toString() {
        return "MAVLINK_MSG_ID_CORS_SATTUS - sysid:" + sysid + 
                                " compid:" + compid + 
                                " type:" + type + 
                                " status:" + status;
    }
}
