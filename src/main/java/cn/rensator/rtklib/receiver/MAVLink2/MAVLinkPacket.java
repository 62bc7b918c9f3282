/*
 * Holds one message frame: the header fields, a payload buffer sized at construction, and a
 * checksum. encodePacket trims trailing zero bytes from the payload, stores the trimmed length in
 * paylen, computes the checksum over the header and trimmed payload, and returns the bytes to
 * send. unpack turns a filled packet into a typed message chosen by msgid. generateCRC reads
 * paylen, so it must run after paylen holds the trimmed length, which encodePacket ensures.
 */
package cn.rensator.rtklib.receiver.MAVLink2;

import cn.rensator.rtklib.receiver.MAVLink2.Cors.CRC;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_cors_sattus;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.io.Serializable;

public class MAVLinkPacket implements Serializable {

    private static final long serialVersionUID = 2095947771227815314L;

    /**
     * 数据包起始标志（固定无符号整数）
     */
    public static final int MAVLINK_STX=0xFE;

    /**
     * 负载长度（字节）
     */
    public int paylen;
    /**
     * 序号
     */
    public int seq;
    /**
     * 系统ID
     */
    public int sysid;
    /**
     * 组件ID
     */
    public int compid;
    /**
     * 消息ID
     */
    public int msgid;
    /**
     * 负载
     */
    public MAVLinkPayload payload;
    /**
     * CRC校验结果
     */
    public CRC crc;
    /**
     * The expected payload size in bytes, fixed at construction; payloadIsFilled compares the
     * number of bytes held against it.
     */
    public final int len;

    public MAVLinkPacket(int len) {
        this.len = len;
        payload=new MAVLinkPayload(len);
    }

    public boolean payloadIsFilled() {
        return payload.size() >= len;
    }

    /**
     * 去掉负载末尾的空字节
     * @return 返回新的负载长度
     */
    private int trimPayload() {
        // Scans back from the last byte while the bytes are zero. For example, bytes 5,0,7,0,0
        // give 3, keeping the inner zero; an all-zero payload gives 0.
        int real_size=payload.size();
        for (int i = real_size-1;i >= 0;i--) {
            if (payload.payload.get(i) == 0) 
                real_size--;
            else
                break;
        }
        return real_size;
    }

    /**
     * 生成CRC
     */
    public void generateCRC() {
        // Reuses one CRC object across calls and restarts it instead of creating a new one each
        // time.
        if(crc == null)
            crc = new CRC();
        else
            crc.start_checksum();
        // message length
        crc.update_checksum(paylen);
        // sequence
        crc.update_checksum(seq);
        // system id
        crc.update_checksum(sysid);
        // component id
        crc.update_checksum(compid);
        // Message ID
        crc.update_checksum(msgid);


        // Rewinding lets getByte walk from the start. Only the trimmed prefix is summed, which
        // matches what encodePacket sends.
        payload.resetIndex();
        
        // payload
        int pay_len = trimPayload();
        for (int i = 0;i < pay_len;i++) {
            crc.update_checksum(payload.getByte());
        }
        
        // add in magic
        crc.finish_checksum(msgid);
    }

    public byte[] encodePacket() {
        int pay_len = trimPayload();
        // 6 header bytes, then the trimmed payload, then 2 checksum bytes; a payload trimmed to 16
        // bytes gives a 24-byte buffer.
        byte[] buffer=new byte[6+pay_len+2];
        int i=0;
        paylen=pay_len;
        buffer[i++]=(byte)MAVLINK_STX;
        buffer[i++]=(byte)paylen;
        buffer[i++]=(byte)seq;
        buffer[i++]=(byte)sysid;
        buffer[i++]=(byte)compid;
        buffer[i++]=(byte)msgid;
        // The loop header advances i while j advances inside the body, so payload byte j lands at
        // buffer index 6+j.
        for(int j=0;j<pay_len;i++){
            buffer[i]= payload.payload.get(j++);
        }
        // Runs after paylen is updated, so the checksum covers the trimmed length that was written
        // into the header.
        generateCRC();
        // The checksum is written low byte first.
        buffer[i++]=(byte)crc.getLSB();
        buffer[i++]=(byte)crc.getMSB();
        return buffer;
    }

    /**
     * Only three message ids are recognised; any other id, including -1, returns null.
     */
    public MAVLinkMessage unpack() {
        switch(msgid) {
            case msg_lora_data.MAVLINK_MSG_ID_LORA_DATA:
                return new msg_lora_data(this);

            case msg_cors_sattus.MAVLINK_MSG_ID_CORS_SATTUS:
                return new msg_cors_sattus(this);

            case msg_custom_command_data48.MAVLINK_MSG_ID_CUSTOM_COMMAND_DATA48:
                return new msg_custom_command_data48(this);
                
        }
        return null;
    }
}
