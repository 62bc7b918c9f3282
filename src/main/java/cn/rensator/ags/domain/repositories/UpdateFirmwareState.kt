/*
 * Sealed set of states a firmware update reports: waiting for reboot, header parse failure, byte
 * progress, success, or a numeric error with message. Updating derives progress as a fraction,
 * e.g. 512 of 2048 gives 0.25.
 */
package cn.rensator.ags.domain.repositories

import cn.hd.hd_ags2.HDVersionHeadParse

sealed class UpdateFirmwareState {

    //等待设备重启
    object WaitReboot : UpdateFirmwareState()

    //文件解析失败
    data class ParseError(val code: HDVersionHeadParse.ParseResultCode) : UpdateFirmwareState()

    /**updating 阶段*/
    data class Updating(
        val currentSize: Long,
        val totalSize: Long,
        val progress: Float = (currentSize / totalSize.toDouble()).toFloat()
    ) : UpdateFirmwareState()

    /**updateEnd 阶段*/
    object Success : UpdateFirmwareState()
    data class Error(val code: Int, val message: String) : UpdateFirmwareState()
}
