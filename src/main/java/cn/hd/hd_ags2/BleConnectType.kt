/*
 * Connection states of the BLE link, with NULL as a fourth value.
 */
package cn.hd.hd_ags2

enum class BleConnectType {
    CONNECTING, CONNECTED, DISCONNECTED, NULL
}
