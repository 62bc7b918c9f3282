/*
 * Formats epoch milliseconds as a local date-time string with milliseconds.
 */
package cn.rensator.rtklib.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getFormTime(time: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(time))
