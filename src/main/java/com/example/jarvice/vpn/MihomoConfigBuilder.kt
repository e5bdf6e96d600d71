package com.example.jarvice.vpn

import com.example.jarvice.subscription.ConnectionProfile
import org.json.JSONObject

/**
 * Builds the mihomo YAML for one VLESS profile: a TUN with DNS hijacking, one proxy, the
 * subscription's hosts, and rules that send its direct domains and IPs around the proxy.
 */
object MihomoConfigBuilder {

    fun build(profile: ConnectionProfile): String {
        val host = profile.server.trim()
        val uuid = profile.uuid.trim()
        val sni = profile.sni?.takeIf(String::isNotBlank) ?: host
        val fingerprint = profile.fingerprint?.takeIf(String::isNotBlank) ?: "chrome"
        val publicKey = profile.publicKey?.takeIf(String::isNotBlank)
        val shortId = profile.shortId?.takeIf(String::isNotBlank) ?: ""
        val reality = profile.security.equals("reality", true)

        if (host.isBlank()) {
            throw IllegalArgumentException("У выбранного сервера пустой host")
        }

        if (uuid.isBlank()) {
            throw IllegalArgumentException("У выбранного сервера пустой UUID")
        }

        if (reality && publicKey.isNullOrBlank()) {
            throw IllegalArgumentException("У Reality-сервера отсутствует public_key")
        }

        return buildString {
            appendLine("mixed-port: 7890")
            appendLine("mode: rule")
            appendLine("log-level: info")
            appendLine("ipv6: false")
            appendLine("tun:")
            appendLine("  enable: true")
            appendLine("  stack: mixed")
            appendLine("  dns-hijack:")
            appendLine("    - any:53")
            appendLine("dns:")
            appendLine("  enable: true")
            appendLine("  ipv6: false")
            appendLine("  use-hosts: true")
            appendLine("  nameserver:")
            appendLine("    - 1.1.1.1")
            appendLine("    - 8.8.8.8")
            if (profile.dnsHosts.isNotEmpty()) {
                appendLine("hosts:")
                profile.dnsHosts.forEach { (domain, ip) -> appendLine("  ${quote(domain)}: ${quote(ip)}") }
            }
            appendLine("proxies:")
            appendLine("  - name: proxy")
            appendLine("    type: vless")
            appendLine("    server: ${quote(host)}")
            appendLine("    port: ${profile.serverPort}")
            appendLine("    uuid: ${quote(uuid)}")
            appendLine("    network: ${quote(profile.network?.takeIf(String::isNotBlank) ?: "tcp")}")
            appendLine("    udp: true")
            if (!profile.flow.isNullOrBlank()) {
                appendLine("    flow: ${quote(profile.flow)}")
            }
            appendLine("    tls: ${!profile.security.equals("none", true)}")
            appendLine("    servername: ${quote(sni)}")
            appendLine("    client-fingerprint: ${quote(fingerprint)}")
            if (reality) {
                appendLine("    reality-opts:")
                appendLine("      public-key: ${quote(publicKey.orEmpty())}")
                appendLine("      short-id: ${quote(shortId)}")
            }
            appendLine("rules:")
            profile.directDomains.forEach { appendLine("  - ${domainRule(it)},DIRECT") }
            profile.directIps.forEach { ip ->
                val cidr = when {
                    ip.contains('/') -> ip
                    ip.contains(':') -> "$ip/128"
                    else -> "$ip/32"
                }
                val type = if (ip.contains(':')) "IP-CIDR6" else "IP-CIDR"
                appendLine("  - $type,$cidr,DIRECT,no-resolve")
            }
            appendLine("  - MATCH,proxy")
        }
    }

    /**
     * Routing domains come in xray's forms: "full:", "domain:", "keyword:", "geosite:" or a plain
     * domain, which also matches its subdomains.
     */
    private fun domainRule(domain: String): String = when {
        domain.startsWith("full:") -> "DOMAIN,${domain.removePrefix("full:")}"
        domain.startsWith("keyword:") -> "DOMAIN-KEYWORD,${domain.removePrefix("keyword:")}"
        domain.startsWith("geosite:") -> "GEOSITE,${domain.removePrefix("geosite:")}"
        else -> "DOMAIN-SUFFIX,${domain.removePrefix("domain:")}"
    }

    // A JSON string is a valid double-quoted YAML scalar
    private fun quote(value: String): String = JSONObject.quote(value)
}
