/*
 * Carries message id 172: a command code, a length, a result byte, three reserved bytes and up to
 * 48 data bytes. pack lays these out in declared order as 2+2+1+3+48 = 56 bytes, which matches
 * MAVLINK_MSG_LENGTH. unpack reads them back in the same order. The constructor that takes a
 * packet copies the sender ids and decodes at once, so the object is filled when it returns.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.util.Arrays;

public class msg_custom_command_data48 extends MAVLinkMessage{

    private static final long serialVersionUID = msg_custom_command_data48.MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;

    public static final int MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48 = 172;
    /**
     * 56 = command 2 + len 2 + result 1 + reserved 3 + data 48; changing a field width or an array
     * size means changing this as well.
     */
    public static final int MAVLINK_MSG_LENGTH = 56;

    /**
     * 命令
     */
    public int command;
    /**
     * 长度
     */
    public int len;
    /**
     * 结果
     */
    public short result;
    /**
     * 预留位
     */
    public short[] reserved = new short[3];

    /**
     * 数据
     */
    public short[] data = new short[48];

    public msg_custom_command_data48() {
        msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
    }
    
    public msg_custom_command_data48(MAVLinkPacket mavLinkPacket) {
        this.sysid = mavLinkPacket.sysid;
        this.compid = mavLinkPacket.compid;
        this.msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
        unpack(mavLinkPacket.payload);
    }

    /**
     * Sender ids are fixed at 255 and 190 for every outgoing packet. Both arrays are written in
     * full, so all 3 reserved and 48 data bytes go out even when len is smaller.
     */
    @Override
    public MAVLinkPacket pack () {
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 255;
        packet.compid = 190;
        packet.msgid = MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48;
        
        packet.payload.putUnsignedShort(command);
        packet.payload.putUnsignedShort(len);
        packet.payload.putUnsignedByte(result);
        for (int i = 0;i < reserved.length; i++) {
            packet.payload.putUnsignedByte(reserved[i]);
        }
        for (int i = 0;i < data.length; i++) {
            packet.payload.putUnsignedByte(data[i]);
        }
        return packet;
    }

    @Override
    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        command = payload.getUnsignedShort();
        len = payload.getUnsignedShort();
        result = payload.getUnsignedByte();
        for (int i = 0;i < reserved.length; i++) {
            reserved[i] = payload.getUnsignedByte();
        }
        // Reading stops at 48 bytes or at the end of the payload, whichever comes first, so a
        // shortened payload is read without overrunning it. For example, a 20-byte payload leaves
        // 12 bytes after the 8 fixed ones, so data[0..11] are filled and the rest keep their
        // earlier values.
        for (int i = 0,data_len = Math.min(data.length, payload.size()-payload.index); i < data_len; i++) {
                data[i] = payload.getUnsignedByte();
        }
    }

    @Override
    public String toString() {
        return "MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48 - sysid:" + sysid + 
                                    " compid:" + compid + 
                                    " command:" + command +
                                    " len:" + len +
                                    " result:" + result +
                                    " reserved:" + Arrays.toString(reserved) +
                                    " data:" + Arrays.toString(data);
    }
}
