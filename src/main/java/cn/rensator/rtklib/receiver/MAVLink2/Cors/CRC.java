package cn.rensator.rtklib.receiver.MAVLink2.Cors;

/**
 * The X.25 CRC-16 that MAVLink frames carry, closed with each message's extra byte.
 */
public class CRC {

    private static final int CRC_INIT_VALUE = 0xffff;
    private static final int[] MESSAGE_CRC_EXTRA = new int[256];

    // MAVLink's rule for the extra byte: the X.25 CRC over "NAME " and then "type field " for each
    // field in wire order (an array adds its length byte), low byte XOR high byte; the fields are
    // those that each message's pack() writes.
    static {
        MESSAGE_CRC_EXTRA[msg_lora_data.MAVLINK_MSG_ID_LORA_DATA] = 0xFA;
        MESSAGE_CRC_EXTRA[msg_cors_sattus.MAVLINK_MSG_ID_CORS_SATTUS] = 0x5F;
        MESSAGE_CRC_EXTRA[msg_custom_command_data48.MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48] = 0x0C;
    }

    private int crcValue;

    public CRC() {
        start_checksum();
    }

    public void start_checksum() {
        crcValue = CRC_INIT_VALUE;
    }

    public void update_checksum(int data) {
        int tmp = (data & 0xff) ^ (crcValue & 0xff);
        tmp ^= (tmp << 4) & 0xff;
        crcValue = ((crcValue >> 8) & 0xff) ^ (tmp << 8) ^ (tmp << 3) ^ ((tmp >> 4) & 0xf);
        crcValue &= 0xffff;
    }

    public void finish_checksum(int msgid) {
        if (msgid >= 0 && msgid < MESSAGE_CRC_EXTRA.length) {
            update_checksum(MESSAGE_CRC_EXTRA[msgid]);
        }
    }

    public int getMSB() {
        return (crcValue >> 8) & 0xff;
    }

    public int getLSB() {
        return crcValue & 0xff;
    }
}
