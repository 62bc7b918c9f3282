package cn.rensator.blertk

object UuidUtils {
    /**
     * The 128-bit UUID of a 16-bit one on the Bluetooth base: "ff00" gives
     * 0000ff00-0000-1000-8000-00805f9b34fb.
     */
    fun uuid16To128(uuid16: String): String = "0000${uuid16.lowercase()}-0000-1000-8000-00805f9b34fb"
}
