/*
 * Writes move the buffer's position, which size reports. Reads use their own index with absolute
 * gets. A payload can therefore be filled and then read back after resetIndex without flipping the
 * buffer.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A little-endian payload buffer: puts append at the end, gets read from index on.
 */
public class MAVLinkPayload {

    public static final int MAX_PAYLOAD_SIZE = 255;

    public final ByteBuffer payload;
    public int index;

    public MAVLinkPayload(int payloadSize) {
        // Capacity is at least 255, so a smaller declared size still holds a full MAVLink payload;
        // 9 gives 255, and 300 gives 300.
        payload = ByteBuffer.allocate(Math.max(payloadSize, MAX_PAYLOAD_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int size() {
        return payload.position();
    }

    public void resetIndex() {
        index = 0;
    }

    public void putByte(byte data) {
        payload.put(data);
    }

    public void putUnsignedByte(short data) {
        payload.put((byte) (data & 0xff));
    }

    public void putUnsignedShort(int data) {
        payload.putShort((short) (data & 0xffff));
    }

    public byte getByte() {
        return payload.get(index++);
    }

    public short getUnsignedByte() {
        return (short) (getByte() & 0xff);
    }

    public int getUnsignedShort() {
        int result = payload.getShort(index) & 0xffff;
        index += 2;
        return result;
    }

    public int getInt() {
        int result = payload.getInt(index);
        index += 4;
        return result;
    }

    public long getUnsignedInt() {
        // Widens to long so 0xFFFFFFFF reads as 4294967295, not -1.
        return getInt() & 0xffffffffL;
    }
}
