/*
 * Measures how long a TCP connect to a host and port takes, running on the IO dispatcher so
 * callers can suspend safely, and returns the result as display text.
 */
package com.example.jarvice.subscription

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServerPing {
    /**
     * Returns text such as "42 ms" on success, or a dash if the connection fails or exceeds
     * timeoutMs.
     */
    suspend fun tcpPing(host: String, port: Int, timeoutMs: Int = 1500): String = withContext(Dispatchers.IO) {
        val start = SystemClock.elapsedRealtime()
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // The measured time also includes the address lookup in InetSocketAddress and the
            // socket close done by use.
            val elapsed = SystemClock.elapsedRealtime() - start
            "${elapsed} ms"
        } catch (e: Exception) {
            "—"
        }
    }
}
