package cn.rensator.rtklib.utils

class DataFormUtils {
    companion object {
        /**
         * The GGA sentence trimmed and ended with exactly one CR LF, as the casters expect it.
         */
        fun toCheckGGAForm(gga: String?): String = (gga ?: "").trim() + "\r\n"
    }
}
