/*
 * Holds one mount point's descriptive record as an immutable value with text fields, integer
 * flags, a bitrate and latitude/longitude as doubles; as a data class, equality and copy cover all
 * eighteen fields.
 */
package cn.rensator.rtklib.bean

data class MountPoint constructor(
    val station: String,
    val mountPoint: String,
    val identifier: String,
    val format: String,
    val dataFrequency: String,
    val carrierPhaseData: Int,
    val navigator: String,
    val networkType: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val sentNMEA: Int,
    val stationType: Int,
    val provider: String,
    val compactionAlgorithm: String,
    val accessProtection: String,
    val fee: String,
    val bitrate: Int
)
