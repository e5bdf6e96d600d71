/*
 * Checks that the sing-box JSON builder and the mihomo YAML builder turn one REALITY profile into
 * matching configs, and that both refuse the same incomplete profiles with the same messages. Each
 * test starts from the shared `reality` fixture and changes single fields with copy. It reads the
 * sing-box result back through org.json. It matches the mihomo YAML line by line, so indentation
 * and quoting in the expected strings must match exactly.
 */
package com.example.jarvice

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.vpn.MihomoConfigBuilder
import com.example.jarvice.vpn.SingBoxConfigBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {

    /**
     * The uuid is padded with spaces, and sni, fingerprint and shortId are null, so the tests
     * below see trimming and fallbacks. The domain and IP lists hold one entry of each form the
     * mihomo rules are checked against: plain, full:, geosite:, keyword:, bare IPv4, CIDR and bare
     * IPv6.
     */
    private val reality = ConnectionProfile(
        id = "nl-0", name = "NL", flag = "", ping = "", server = "10.1.2.3", serverPort = 8443,
        uuid = " u-1 ", flow = "xtls-rprx-vision", security = "REALITY", sni = null,
        fingerprint = null, publicKey = "pbk", shortId = null,
        directDomains = listOf("ru", "full:a.example", "geosite:private", "keyword:bank"),
        directIps = listOf("1.2.3.4", "5.6.0.0/16", "2001:db8::1"),
        dnsHosts = mapOf("a.example" to "9.9.9.9")
    )

    /**
     * Each of the three profiles breaks one requirement: blank host, empty UUID, or empty public
     * key under REALITY. The IllegalArgumentException messages are collected in that order. A
     * profile that builds without throwing fails inside assertThrows.
     */
    private fun failures(build: (ConnectionProfile) -> String) = listOf(
        reality.copy(server = " "), reality.copy(uuid = ""), reality.copy(publicKey = "")
    ).map { profile -> assertThrows(IllegalArgumentException::class.java) { build(profile) }.message }

    @Test
    fun bothBuildersRejectTheSameProfiles() {
        val expected = listOf(
            "У выбранного сервера пустой host",
            "У выбранного сервера пустой UUID",
            "У Reality-сервера отсутствует public_key"
        )
        assertEquals(expected, failures(SingBoxConfigBuilder::build))
        assertEquals(expected, failures(MihomoConfigBuilder::build))
    }

    @Test
    fun singBoxConfigCarriesTheProfile() {
        // The proxy is the first outbound; its uuid " u-1 " must come back trimmed to "u-1".
        val proxy = JSONObject(SingBoxConfigBuilder.build(reality)).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("10.1.2.3", proxy.getString("server"))
        assertEquals(8443, proxy.getInt("server_port"))
        assertEquals("u-1", proxy.getString("uuid"))
        assertEquals("xtls-rprx-vision", proxy.getString("flow"))
        val tls = proxy.getJSONObject("tls")
        // With sni null, server_name falls back to the server address, and a null fingerprint
        // becomes "chrome".
        assertEquals("10.1.2.3", tls.getString("server_name"))
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"))
        assertEquals("pbk", tls.getJSONObject("reality").getString("public_key"))
        // A null shortId is written as an empty short_id rather than left out.
        assertEquals("", tls.getJSONObject("reality").getString("short_id"))

        // A blank flow drops the flow key. Security "tls" keeps the tls block but without reality,
        // and security "none" removes tls from the outbound altogether.
        val plain = JSONObject(SingBoxConfigBuilder.build(reality.copy(security = "tls", flow = " ", publicKey = null)))
            .getJSONArray("outbounds").getJSONObject(0)
        assertFalse(plain.has("flow"))
        assertFalse(plain.getJSONObject("tls").has("reality"))
        val noTls = JSONObject(SingBoxConfigBuilder.build(reality.copy(security = "none", publicKey = null)))
        assertFalse(noTls.getJSONArray("outbounds").getJSONObject(0).has("tls"))
    }

    @Test
    fun mihomoConfigCarriesTheProfileHostsAndDirectRules() {
        // Here sni and shortId are set, so servername and short-id carry the given values instead
        // of fallbacks.
        val yaml = MihomoConfigBuilder.build(reality.copy(sni = "sni.example", shortId = "ab"))
        listOf(
            "    server: \"10.1.2.3\"", "    port: 8443", "    uuid: \"u-1\"", "    network: \"tcp\"",
            "    flow: \"xtls-rprx-vision\"", "    tls: true", "    servername: \"sni.example\"",
            "      public-key: \"pbk\"", "      short-id: \"ab\"",
            "  \"a.example\": \"9.9.9.9\"",
            "  - DOMAIN-SUFFIX,ru,DIRECT", "  - DOMAIN,a.example,DIRECT", "  - GEOSITE,private,DIRECT",
            "  - DOMAIN-KEYWORD,bank,DIRECT", "  - IP-CIDR,1.2.3.4/32,DIRECT,no-resolve",
            "  - IP-CIDR,5.6.0.0/16,DIRECT,no-resolve", "  - IP-CIDR6,2001:db8::1/128,DIRECT,no-resolve"
        ).forEach { line -> assertTrue(line, yaml.lines().contains(line)) }
        // The catch-all MATCH must come after every DIRECT rule; trailing whitespace is trimmed so
        // the last line is the rule itself.
        assertEquals("  - MATCH,proxy", yaml.trimEnd().lines().last())

        // With flow null, security tls and no DNS hosts, there must be no reality-opts, no flow
        // key and no bare "hosts:" line. Security "none" still writes tls explicitly as false.
        val plain = MihomoConfigBuilder.build(reality.copy(security = "tls", flow = null, dnsHosts = emptyMap()))
        assertFalse(plain.contains("reality-opts") || plain.contains("flow:") || "hosts:" in plain.lines())
        assertTrue(MihomoConfigBuilder.build(reality.copy(security = "none")).lines().contains("    tls: false"))
    }
}
