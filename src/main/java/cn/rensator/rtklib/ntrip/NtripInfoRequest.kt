/*
 * getMountPointList runs the request on the shared thread pool and calls back on that pool thread,
 * not on the caller's. The request is a plain HTTP/1.0 GET of / over a socket, with Basic
 * authorization only when a user name is given. The reply is read up to a line starting
 * ENDSOURCETABLE or the end of the stream. Each STR; line then becomes a MountPoint by field
 * position.
 */
package cn.rensator.rtklib.ntrip

import cn.rensator.rtklib.bean.MountPoint
import cn.rensator.rtklib.utils.StringUtil
import cn.rensator.rtklib.utils.ThreadPoolUtil
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Reads a caster's source table: 200 with its mount points, 400 when the reply holds no source
 * table, 408 when the caster can't be reached or doesn't answer in time.
 */
object NtripInfoRequest {
    private const val TIME_OUT = 10_000

    interface MountPointListCallBack {
        fun onPointList(response: Response<List<MountPoint>>)
    }

    fun getMountPointList(bean: NtripRequestBean, callback: MountPointListCallBack) {
        ThreadPoolUtil.getInstance().execute { callback.onPointList(request(bean)) }
    }

    private fun request(bean: NtripRequestBean): Response<List<MountPoint>> {
        val reply = try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(bean.host, bean.port), TIME_OUT)
                // Read timeout; a caster that stops mid-reply also ends in the 408 branch, since
                // the timeout exception is caught there.
                socket.soTimeout = TIME_OUT
                var request = "GET / HTTP/1.0\r\nUser-Agent: NTRIP JavaNTRIPClient/20190711\r\nAccept: */*\r\n"
                if (bean.userName.isNotEmpty()) {
                    request += "Authorization: Basic " + StringUtil.ToBase64(bean.userName + ":" + bean.password) + "\r\n"
                }
                socket.getOutputStream().write((request + "Connection: close\r\n\r\n").toByteArray())
                // takeWhile stops before ENDSOURCETABLE, so the socket closes without waiting for
                // the server to end the stream.
                socket.getInputStream().bufferedReader().lineSequence()
                    .takeWhile { !it.startsWith("ENDSOURCETABLE") }.joinToString("\n")
            }
        } catch (e: Exception) {
            return Response(408, null)
        }
        // A reply without "SOURCETABLE 200 OK", such as an error status line, gives 400.
        if (!reply.contains("SOURCETABLE 200 OK")) {
            return Response(400, null)
        }
        val points = reply.lines().filter { it.startsWith("STR;") }.map { line ->
            val f = line.split(";")
            // Missing fields read as empty text, and blank or non-numeric numbers read as 0 or
            // 0.0; a line "STR;MP1" gives MP1 as its second field and 0 for every number.
            fun text(i: Int) = f.getOrElse(i) { "" }
            fun int(i: Int) = text(i).trim().toIntOrNull() ?: 0
            fun real(i: Int) = text(i).trim().toDoubleOrNull() ?: 0.0
            MountPoint(
                text(0), text(1), text(2), text(3), text(4), int(5), text(6), text(7), text(8),
                real(9), real(10), int(11), int(12), text(13), text(14), text(15), text(16), int(17)
            )
        }
        return Response(200, points)
    }
}
