/*
 * Base of the MAVLink messages: each packs to a packet and unpacks from a payload, with sysid,
 * compid and msgid as public fields.
 */
package cn.rensator.rtklib.receiver.MAVLink2.Messages;

import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;

import java.io.Serializable;

public abstract class MAVLinkMessage implements Serializable {
    private static final long serialVersionUID = -7754622750478538539L;

    public int sysid;
    public int compid;
    public int msgid;

    public abstract MAVLinkPacket pack();

    public abstract void unpack(MAVLinkPayload payload);
}
