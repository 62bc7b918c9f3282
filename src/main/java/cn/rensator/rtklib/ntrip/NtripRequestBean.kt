package cn.rensator.rtklib.ntrip

/**
 * The caster whose source table is asked for; an empty user name sends no credentials.
 */
data class NtripRequestBean(
    val host: String,
    val port: Int,
    val userName: String = "",
    val password: String = ""
)
