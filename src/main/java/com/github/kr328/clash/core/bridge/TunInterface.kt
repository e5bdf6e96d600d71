/*
 * Callback contract that takes a socket descriptor, or maps a protocol and two endpoint strings to
 * an integer.
 */
package com.github.kr328.clash.core.bridge

import java.net.MalformedURLException
import java.net.UnknownHostException

interface TunInterface {
    fun markSocket(fd: Int)

    @Throws(MalformedURLException::class, UnknownHostException::class)
    fun querySocketUid(protocol: Int, source: String, target: String):Int
}
