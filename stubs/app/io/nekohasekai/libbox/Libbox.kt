// Stand-in for the sing-box engine (libbox), which no package registry serves. It holds only
// what SingBoxManager and JarviceVpnService call: setup, version, a config check that validates
// the JSON for real, and a service that "runs" a checked config on a TUN descriptor without
// moving any traffic.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
}

class BoxService internal constructor(val config: String, val tunFd: Int) {
    var isRunning: Boolean = false
        private set

    fun start() {
        Libbox.checkConfig(config)
        isRunning = true
    }

    fun close() {
        isRunning = false
    }
}

object Libbox {
    var options: SetupOptions? = null
        private set

    fun setup(options: SetupOptions) {
        require(options.basePath.isNotBlank()) { "base path is empty" }
        this.options = options
    }

    fun version(): String = "stand-in"

    /**
     * Throws when the config is not JSON, has no inbound or outbound, names an outbound twice, or
     * a route rule, the route's final or a DNS detour names an outbound that doesn't exist; a
     * vless outbound needs a server, a port and a uuid.
     */
    fun checkConfig(config: String) {
        val json = JSONObject(config)
        val inbounds = json.optJSONArray("inbounds") ?: JSONArray()
        val outbounds = json.optJSONArray("outbounds") ?: JSONArray()
        require(inbounds.length() > 0) { "no inbound" }
        require(outbounds.length() > 0) { "no outbound" }
        val tags = mutableSetOf<String>()
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(index)
            val tag = outbound.getString("tag")
            require(tags.add(tag)) { "duplicate outbound tag $tag" }
            if (outbound.getString("type") == "vless") {
                require(outbound.optString("server").isNotBlank()) { "outbound $tag: missing server" }
                require(outbound.optInt("server_port") in 1..65535) { "outbound $tag: bad server_port" }
                require(outbound.optString("uuid").isNotBlank()) { "outbound $tag: missing uuid" }
            }
        }
        val route = json.optJSONObject("route") ?: JSONObject()
        val rules = route.optJSONArray("rules") ?: JSONArray()
        val referenced = (0 until rules.length()).map { rules.getJSONObject(it).getString("outbound") }
            .plus(listOfNotNull(route.optString("final").takeIf { it.isNotBlank() }))
        val dnsServers = json.optJSONObject("dns")?.optJSONArray("servers") ?: JSONArray()
        val detours = (0 until dnsServers.length()).mapNotNull {
            dnsServers.getJSONObject(it).optString("detour").takeIf(String::isNotBlank)
        }
        (referenced + detours).forEach { require(it in tags) { "unknown outbound $it" } }
    }

    fun newService(config: String, tunFd: Int): BoxService {
        checkConfig(config)
        return BoxService(config, tunFd)
    }
}
