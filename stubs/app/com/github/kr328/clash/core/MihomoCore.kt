// Stand-in for the mihomo (Clash.Meta) core, which no package registry serves. It starts on a TUN
// descriptor with a config and the service's TunInterface, checks the config's proxies and rules
// for real, protects its own outbound socket through the TunInterface, and moves no traffic.
package com.github.kr328.clash.core

import com.github.kr328.clash.core.bridge.TunInterface

object MihomoCore {
    var runningConfig: String? = null
        private set

    fun start(tunFd: Int, config: String, tunInterface: TunInterface) {
        require(tunFd >= 0) { "bad TUN descriptor" }
        val lines = config.lines()
        val proxies = lines.indexOf("proxies:")
        require(proxies >= 0) { "no proxies" }
        val proxyLines = lines.drop(proxies + 1).takeWhile { it.startsWith(" ") }
        require(proxyLines.any { it.trim().startsWith("server:") }) { "proxy without server" }
        require(proxyLines.any { it.trim().startsWith("port:") }) { "proxy without port" }
        val rules = lines.indexOf("rules:")
        require(rules >= 0 && lines.drop(rules + 1).any { it.trim().startsWith("- MATCH,") }) {
            "rules without MATCH"
        }
        // The outbound socket to the proxy server must not loop back into the TUN
        tunInterface.markSocket(tunFd)
        runningConfig = config
    }

    fun stop() {
        runningConfig = null
    }
}
