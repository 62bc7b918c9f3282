package cn.rensator.blertk.msg.gnss.nmea

/**
 * gsvFlag is the NMEA talker ID followed by the GSV sentence type.
 */
enum class SatelliteType(val gsvFlag:String) {
    GB("GBGSV"),// 北斗
    GP("GPGSV"),// GPS
    GL("GLGSV"),// GLONASS
    GA("GAGSV"),// 伽利略
    GQ("GQGSV"),// 准天顶
    GI("GIGSV");// IRNSS
}
