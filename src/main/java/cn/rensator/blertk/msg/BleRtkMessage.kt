/*
 * Base of the BLE messages: pack to a packet, unpack from a payload.
 */
package cn.rensator.blertk.msg

abstract class BleRtkMessage {
    abstract fun pack(): BleRtkPacket

    abstract fun unpack(payload: BleRtkPayload?)
}
