package cn.hd.hd_ags2

class HDVersionHeadParse {
    /** The outcome of reading a firmware file's head; no code is named in this project yet. */
    enum class ParseResultCode
}
