/*
 * Represents a message with no content and message id -1. One shared instance is kept in a static
 * field and handed out by getInstance. pack returns null and unpack leaves the object unchanged.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Cors;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

public class msg_empty extends MAVLinkMessage{

    public static final int MAVLINK_MSG_ID_EMPTY = -1;
    /**
     * Created once when the class loads. Every getInstance call returns this same object, so any
     * change made to it is seen by all holders.
     */
    private static msg_empty instance = new msg_empty();

    public static msg_empty getInstance() {
        return instance;
    }

    public msg_empty() {
        msgid = MAVLINK_MSG_ID_EMPTY;
    }

    public msg_empty(MAVLinkPacket mavLinkPacket) {
        this.sysid = mavLinkPacket.sysid;
        this.compid = mavLinkPacket.compid;
        this.msgid = MAVLINK_MSG_ID_EMPTY;
        unpack(mavLinkPacket.payload);
    }

    @Override
    public String toString() {
        return "MAVLINK_MSG_EMPTY";
    }

    /**
     * No packet is built here, so anything that encodes the result must handle null.
     */
    @Override
    public MAVLinkPacket pack () {
        return null;
    }

    @Override
    public void unpack(MAVLinkPayload payload) {
    }
}
