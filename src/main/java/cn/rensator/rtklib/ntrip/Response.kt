/*
 * A result code with its data, which is null when none was produced.
 */
package cn.rensator.rtklib.ntrip

data class Response<T>(val code: Int, val data: T?)
