/*
 * Carries message id 170: a frame number byte, a count byte and up to 253 data bytes, filling a
 * 255-byte payload. pack writes every field and the whole data array in order. unpack reads the
 * two header bytes and then only as many data bytes as the payload still holds.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.util.Arrays;

public class msg_lora_data extends MAVLinkMessage{

    private static final long serialVersionUID = msg_lora_data.MAVLINK_MSG_ID_LORA_DATA;
    public static final int MAVLINK_MSG_ID_LORA_DATA = 170;
    /**
     * 255 = frame 1 + count 1 + data 253.
     */
    public static final int MAVLINK_MSG_LENGTH = 255;
    
    /**
     * 数据包序号
     */
    public short frame;
    /**
     * 计数
     */
    public short count;
    /**
     * 数据
     */
    public short[] data = new short[253];

    public msg_lora_data() {
        msgid = MAVLINK_MSG_ID_LORA_DATA;
    }

    public msg_lora_data(MAVLinkPacket mavLinkPacket) {
        this.sysid = mavLinkPacket.sysid;
        this.compid = mavLinkPacket.compid;
        this.msgid = MAVLINK_MSG_ID_LORA_DATA;
        unpack(mavLinkPacket.payload);
    }

    @Override
    public MAVLinkPacket pack () {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 255;
        packet.compid = 190;
        packet.msgid = MAVLINK_MSG_ID_LORA_DATA;
        
        // The full 253-byte array is written whatever count holds; MAVLinkPacket drops trailing
        // zero bytes when it encodes.
        packet.payload.putUnsignedByte(frame);
        packet.payload.putUnsignedByte(count);
        for (int i = 0;i < data.length; i++) {
            packet.payload.putUnsignedByte(data[i]);
        }
        return packet;
    }

    @Override
    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        frame = payload.getUnsignedByte();
        count = payload.getUnsignedByte();
        // Example: a 50-byte payload leaves 48 bytes after frame and count, so data[0..47] are set
        // and data[48..252] keep their earlier values, which are zero for a new object.
        for (int i = 0,data_len = Math.min(data.length, payload.size()-payload.index); i < data_len; i++) {
                data[i] = payload.getUnsignedByte();
        }
    }

    @Override
    public String toString() {
        return "MAVLINK_MSG_ID_LORA_DATA - sysid:" + sysid + 
                                    " compid:" + compid + 
                                    " frame:" + frame +
                                    " count:" + count +
                                    " data:" + Arrays.toString(data);
    }
}
