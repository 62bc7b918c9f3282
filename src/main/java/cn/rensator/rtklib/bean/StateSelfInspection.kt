/*
 * Keeps process-wide diagnostics for incoming RTCM and GGA data. Assigning rtcmStr or ggaStr
 * stamps the current time, and that stamp updates a running average of the gap between arrivals.
 * isFormRtcm and isFormGGA are recomputed on every read from the stored strings. setRtcmByte feeds
 * rtcmStr with the JSON form of raw bytes, offerState keeps a short history of reported states,
 * and toString joins all of it into one line.
 */
package cn.rensator.rtklib.bean

import cn.rensator.rtklib.utils.getFormTime

import com.blankj.utilcode.util.GsonUtils

import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

object StateSelfInspection {
    val initState = 0
    val successState = 1
    val failState = 2

    // RTCM data is stored as a JSON byte array; -45 is the signed 0xD3 frame preamble
    var isFormRtcm: Int
        get() = if (rtcmStr.startsWith("[-45")) successState else failState
        private set(value) {}
    var isFormGGA: Int
        get() = if (ggaStr.endsWith("\r\n")) successState else failState
        private set(value) {}

    private var averageRTCMTime: Long = 0
    private var averageGgaTime: Long = 0

    var lastRTCMTime: Long = 0
        private set(value) {
            if (field != 0L) {
                // The first stamp only stores the time, because field is still 0. Each later gap
                // is averaged with the previous average, so recent gaps weigh most; for example,
                // gaps of 1000 then 3000 ms give (1000+0)/2=500, then (3000+500)/2=1750, with
                // integer division truncating.
                averageRTCMTime = (value - field + averageRTCMTime) / 2
            }
            field = value
        }
    var lastGgaTime: Long = 0
        private set(value) {
            if (field != 0L) {
                averageGgaTime = (value - field + averageGgaTime) / 2
            }
            field = value
        }

    var lastLogin: Long = System.currentTimeMillis()

    var rtcmStr: String = ""
        set(value) {
            lastRTCMTime =  System.currentTimeMillis()
            field = value
        }
    var ggaStr: String = ""
        set(value) {
            lastGgaTime = System.currentTimeMillis()
            field = value
        }

    init {
        isFormGGA = initState
        isFormRtcm = initState
    }

    var accountInfo: String = ""

    /**
     * Capacity 10, so offer returns false once ten states are held.
     */
    private val last10CorsState: Queue<Int> = ArrayBlockingQueue<Int>(10)

    fun setRtcmByte(byteArray: ByteArray) {
        // Gson writes the bytes as a JSON array of signed numbers, which is what isFormRtcm's
        // prefix check reads.
        rtcmStr = GsonUtils.toJson(byteArray)
    }

    fun offerState(state: Int) {
        // keep only the most recent states: drop the oldest when full
        if (!last10CorsState.offer(state)) {
            last10CorsState.poll()
            last10CorsState.offer(state)
        }
    }


    override fun toString(): String {
        return "lastRTCMTime:${getFormTime(lastRTCMTime)}, averageRTCMTime:$averageRTCMTime,"+
                "isFormRtcm ${isFormRtcm}, rtcmStr $rtcmStr,"+
                "lastggaTime:${getFormTime(lastGgaTime)}, averageGgaTime:$averageGgaTime, "+
                "isFormGga ${isFormGGA}, ggaStr $ggaStr," +
                GsonUtils.toJson(last10CorsState) + "," +
                accountInfo
    }

}
