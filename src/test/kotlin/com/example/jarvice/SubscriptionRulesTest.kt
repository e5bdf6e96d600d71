package com.example.jarvice

import android.content.Intent
import android.net.Uri
import com.example.jarvice.host.BackendStandIn
import com.example.jarvice.subscription.SubscriptionApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Base64

class SubscriptionRulesTest : JarviceTest() {

    /**
     * Every call overwrites the same token, so only the given body is served; the server list
     * stays empty because rawBody replaces it.
     */
    private fun profilesOf(body: String) = runBlocking {
        backend.subscriptions["rules-token-1"] = BackendStandIn.Subscription(emptyList(), rawBody = body)
        SubscriptionApi().fetchProfiles("https://host-d.example/rules-token-1")
    }

    private fun failureOf(body: String) =
        assertThrows(IllegalStateException::class.java) { profilesOf(body) }.message

    @Test
    fun jsonServersBecomeProfiles() {
        // The second server has no port or security, and shows the JSON defaults 8443 and
        // "reality". Duplicate direct domains collapse to one. Only rules whose outboundTag is
        // direct feed directDomains, so x.com is left out.
        val profile = profilesOf(
            """{"servers":[{"name":"NL 1","flag":"F","server":"nl.example","server_port":8443,"uuid":"u-1",
               "security":"reality","public_key":"pbk","short_id":"ab","flow":"xtls-rprx-vision",
               "dns":{"hosts":{"a.example":"1.2.3.4"}},
               "routing":{"rules":[{"outboundTag":"direct","domain":["ru","ru"]},{"outboundTag":"proxy","domain":["x.com"]}]}},
               {"name":"Default port","server":"d.example","uuid":"u-2"}]}"""
        ).let { profiles ->
            assertEquals(2, profiles.size)
            assertEquals(8443, profiles[1].serverPort)
            assertEquals("reality", profiles[1].security)
            profiles[0]
        }
        assertEquals("NL 1", profile.name)
        assertEquals("F", profile.flag)
        assertEquals("nl.example", profile.server)
        assertEquals("pbk", profile.publicKey)
        assertEquals("ab", profile.shortId)
        assertEquals("xtls-rprx-vision", profile.flow)
        assertEquals(mapOf("a.example" to "1.2.3.4"), profile.dnsHosts)
        assertEquals(listOf("ru"), profile.directDomains)
    }

    @Test
    fun vlessLinesPlainOrBase64BecomeProfiles() {
        // The first line has a port, security and a percent-encoded fragment that decodes to "My
        // Server 100%+". The middle line is skipped. The last line has no port, security or
        // fragment, so it gets 443, "reality" and its host as name. Unlike JSON, the default port
        // here is 443. The same profiles must come from the body encoded as base64.
        val lines = "vless://u-1@one.example:2053?security=none#My%20Server%20100%25%2B\nnot a link\nvless://u-2@two.example"
        for (body in listOf(lines, Base64.getEncoder().encodeToString(lines.toByteArray()))) {
            val profiles = profilesOf(body)
            assertEquals(listOf("My Server 100%+", "two.example"), profiles.map { it.name })
            assertEquals(listOf(2053, 443), profiles.map { it.serverPort })
            assertEquals(listOf("u-1", "u-2"), profiles.map { it.uuid })
            assertEquals(listOf("none", "reality"), profiles.map { it.security })
        }
    }

    @Test
    fun badPayloadsFailWithTheirMessages() {
        assertEquals("В JSON-подписке нет массива servers", failureOf("""{"items":[]}"""))
        assertEquals("Подписка не содержит vless:// и не декодируется как base64", failureOf("plain words"))
        assertEquals(
            "Подписка не содержит vless:// и не декодируется как base64",
            failureOf(Base64.getEncoder().encodeToString("trojan://x@y".toByteArray()))
        )
        assertEquals("В подписке не найдено ни одного VLESS профиля", failureOf("see vless://u@h inside"))
    }

    @Test
    fun subscriptionUrlRules() {
        val activity = launch()
        val normalize = activity::normalizeSubscriptionUrl
        // Normalisation trims, lowercases the host, keeps the token's case, and drops any further
        // path and the query. Rejected inputs: http, another host, the five-character token
        // "short" (while nine-character "Token_123" passes), a token with dots, and empty input.
        assertEquals("https://host-a.example/Token_123-x", normalize("  https://HOST-A.example/Token_123-x/extra?q=1 "))
        assertNull(normalize("http://host-a.example/Token_123"))
        assertNull(normalize("https://evil.example/Token_123"))
        assertNull(normalize("https://host-a.example/short"))
        assertNull(normalize("https://host-a.example/bad.token.123"))
        assertNull(normalize(""))
    }

    @Test
    fun deepLinkRules() {
        val activity = launch()
        fun parse(link: String) = activity.parseSubscriptionIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val expected = "https://host-a.example/Token_123"
        assertEquals(expected, parse("jarvice://add?url=https%3A%2F%2Fhost-a.example%2FToken_123"))
        assertEquals(expected, parse("jarvice://add?subscription_url=$expected"))
        assertEquals(expected, parse("jarvice://subscription?link=$expected"))
        assertEquals(expected, parse("jarvice://add/$expected"))
        assertEquals("https://host-b.example/Token_123", parse("jarvice://subscription/Token_123"))
        assertNull(parse("jarvice://subscription/bad!"))
        assertNull(parse("jarvice://remove?url=$expected"))
        assertNull(parse("https://host-a.example/Token_123"))
        assertNull(activity.parseSubscriptionIntent(Intent()))
    }
}
