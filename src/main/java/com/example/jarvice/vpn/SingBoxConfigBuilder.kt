/*
 * Turns a ConnectionProfile into a sing-box JSON configuration string. The config holds a VLESS
 * outbound to the server, a TUN inbound, a plain direct outbound, routing rules and DNS servers.
 * build first resolves the host to an IP through resolveServerIp, which prefers IPv4. It then
 * reuses that IP in the outbound, the TUN route exclusion and the direct-route rule. Blank
 * optional fields fall back to defaults, while a blank host or UUID, or a Reality server without a
 * public key, raises IllegalArgumentException.
 */
package com.example.jarvice.vpn

import android.util.Log
import com.example.jarvice.subscription.ConnectionProfile
import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfigBuilder {
    private const val TAG = "JarviceConfig"

    /**
     * Can block on a DNS lookup when the server field is a hostname rather than an IP literal. The
     * returned JSON is indented by two spaces.
     */
    fun build(profile: ConnectionProfile): String {
        val host = profile.server.trim()
        val serverIp = resolveServerIp(host)
        val serverPort = profile.serverPort
        val uuid = profile.uuid.trim()
        // With no SNI the trimmed host is sent as server_name, even though the outbound itself
        // connects to the resolved IP.
        val sni = profile.sni?.takeIf(String::isNotBlank) ?: host
        val fingerprint = profile.fingerprint?.takeIf(String::isNotBlank) ?: "chrome"
        val publicKey = profile.publicKey?.takeIf(String::isNotBlank)
        // A blank short ID becomes an empty string, so the Reality block always carries a short_id
        // key.
        val shortId = profile.shortId?.takeIf(String::isNotBlank) ?: ""

        if (host.isBlank()) {
            throw IllegalArgumentException("У выбранного сервера пустой host")
        }

        if (uuid.isBlank()) {
            throw IllegalArgumentException("У выбранного сервера пустой UUID")
        }

        Log.d(
            TAG,
            "server=$host resolvedIp=$serverIp port=$serverPort sni=$sni " +
                "flow=${profile.flow} security=${profile.security} fp=$fingerprint shortId=$shortId"
        )

        val proxy = JSONObject()
            .put("type", "vless")
            .put("tag", "proxy")
            .put("server", serverIp)
            .put("server_port", serverPort)
            .put("uuid", uuid)
            .put("packet_encoding", "xudp")

        // A null or blank flow leaves the "flow" key out entirely.
        if (!profile.flow.isNullOrBlank()) {
            proxy.put("flow", profile.flow)
        }

        // The TLS block is built for every profile but attached to the outbound only when security
        // is not "none".
        val tls = JSONObject()
            .put("enabled", true)
            .put("server_name", sni)
            .put(
                "utls",
                JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", fingerprint)
            )

        // The match ignores case, so "REALITY" also adds the Reality block nested inside tls.
        if (profile.security.equals("reality", true)) {
            if (publicKey.isNullOrBlank()) {
                throw IllegalArgumentException("У Reality-сервера отсутствует public_key")
            }

            tls.put(
                "reality",
                JSONObject()
                    .put("enabled", true)
                    .put("public_key", publicKey)
                    .put("short_id", shortId)
            )
        }

        // A plain VLESS server (security "none") takes no TLS
        if (!profile.security.equals("none", true)) {
            proxy.put("tls", tls)
        }

        // auto_route sends device traffic into this interface. The server's own /32 is excluded so
        // the tunnel's connection to the server is not routed back into itself.
        val tunInbound = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("interface_name", "tun0")
            .put("address", JSONArray().put("172.19.0.1/30"))
            .put("mtu", 1500)
            .put("auto_route", true)
            .put("strict_route", false)
            .put("stack", "mixed")
            .put(
                "route_exclude_address",
                JSONArray().put("$serverIp/32")
            )

        val route = JSONObject()
            .put(
                "rules",
                JSONArray().put(
                    JSONObject()
                        .put(
                            "ip_cidr",
                            JSONArray()
                                .put("$serverIp/32")
                                .put("1.1.1.1/32")
                                .put("8.8.8.8/32")
                        )
                        .put("outbound", "direct")
                )
            )
            .put("final", "proxy")

        // Both resolvers detour through "direct", matching the route rule that lets their
        // addresses bypass the proxy. ipv4_only asks DNS for IPv4 answers only.
        val dns = JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("tag", "cloudflare")
                            .put("address", "1.1.1.1")
                            .put("detour", "direct")
                    )
                    .put(
                        JSONObject()
                            .put("tag", "google")
                            .put("address", "8.8.8.8")
                            .put("detour", "direct")
                    )
            )
            .put("final", "cloudflare")
            .put("strategy", "ipv4_only")

        // The outbound tags "proxy" and "direct" must match the names used by the route rules,
        // route final and the DNS detours.
        val config = JSONObject()
            .put(
                "log",
                JSONObject().put("level", "debug")
            )
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tunInbound))
            .put(
                "outbounds",
                JSONArray()
                    .put(proxy)
                    .put(
                        JSONObject()
                            .put("type", "direct")
                            .put("tag", "direct")
                    )
            )
            .put("route", route)

        val result = config.toString(2)

        // The UUID is the connection credential, so it is masked in the log output
        Log.d(TAG, result.replace(uuid, "***"))

        return result
    }

    /**
     * A literal IP is returned unchanged. Otherwise the first IPv4 address is taken, and if there
     * is none, the first address of any family. An empty result ends in IllegalArgumentException.
     */
    private fun resolveServerIp(host: String): String {
        if (isIpAddress(host)) {
            return host
        }

        val addresses = InetAddress.getAllByName(host)

        val ipv4 = addresses.firstOrNull { it is Inet4Address }
        val resolved = ipv4 ?: addresses.firstOrNull()

        return resolved?.hostAddress
            ?: throw IllegalArgumentException("Не удалось определить IP для $host")
    }

    private fun isIpAddress(value: String): Boolean {
        return try {
            InetAddress.getByName(value).hostAddress == value
        } catch (e: Throwable) {
            false
        }
    }
}
