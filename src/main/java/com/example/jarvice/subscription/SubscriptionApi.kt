package com.example.jarvice.subscription

import android.net.Uri
import android.util.Log
import com.example.jarvice.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The identity store is optional. When it is null, registerDevice sends nothing and requests carry
 * only a User-Agent header.
 */
class SubscriptionApi(
    private val deviceIdentityStore: DeviceIdentityStore? = null
) {
    /**
     * Shared by every request, so connection pooling and the 12 second connect, read and write
     * limits apply to all calls alike.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Best effort: HTTP failures and exceptions are only logged, never thrown, so the caller can
     * go on loading the subscription whatever the outcome.
     */
    suspend fun registerDevice(subscriptionUrl: String): Unit = withContext(Dispatchers.IO) {
        // The identity comes first because every field of the payload and the User-Agent depend on
        // it; with no store the request is never built.
        val identity = deviceIdentityStore?.getOrCreate() ?: run {
            Log.w("JarviceApi", "registerDevice skipped: DeviceIdentityStore is null")
            return@withContext
        }

        val payload = JSONObject()
            .put("subscription_url", subscriptionUrl.trim())
            .put("hwid", identity.hwid)
            .put("platform", identity.platform)
            .put("device_model", identity.deviceModel)
            .put("os_version", identity.osVersion)
            .put("app_version", identity.appVersion)

        // The body is read below only so it can be logged; a non-2xx reply does not end the
        // subscription flow.
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("https://backend.example/api/desktop/register-device")
            .header("User-Agent", "JarviceAndroid/${identity.appVersion}")
            .post(body)
            .build()

        try {
            // use closes the response on every path, including when reading the body throws.
            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    Log.d("JarviceApi", "device registered successfully")
                } else if (response.code == 404) {
                    Log.w("JarviceApi", "register-device endpoint not found, subscription loading will continue")
                } else {
                    Log.w("JarviceApi", "registerDevice failed HTTP ${response.code}: $rawBody")
                }
            }
        } catch (e: Exception) {
            Log.e("JarviceApi", "registerDevice failed", e)
        }
    }

    /**
     * Uses header(), which replaces any earlier value with the same name, so calling this twice on
     * one builder leaves one copy of each header. Without an identity only the given User-Agent is
     * set; with one, the User-Agent is rebuilt from the identity and the same values go out under
     * both the generic and the X-Jarvice names.
     */
    private suspend fun applyDeviceHeaders(builder: Request.Builder, userAgent: String = "JarviceAndroid/${BuildConfig.VERSION_NAME}") {
        val identity = deviceIdentityStore?.getOrCreate() ?: run {
            builder.header("User-Agent", userAgent)
            return
        }

        // Example: app version 1.2, OS "Android 14" and model "Pixel 7" give "JarviceAndroid/1.2
        // (Android 14; Pixel 7)".
        val fullUserAgent = "JarviceAndroid/${identity.appVersion} (${identity.osVersion}; ${identity.deviceModel})"

        builder.header("User-Agent", fullUserAgent)

        // Generic HWID headers
        builder.header("x-hwid", identity.hwid)
        builder.header("x-device-os", identity.platform)
        builder.header("x-device-model", identity.deviceModel)

        // Jarvice backend headers
        builder.header("X-Jarvice-Client", "android")
        builder.header("X-Jarvice-HWID", identity.hwid)
        builder.header("X-Jarvice-Platform", identity.platform)
        builder.header("X-Jarvice-Device-Model", identity.deviceModel)
        builder.header("X-Jarvice-OS", identity.osVersion)
        builder.header("X-Jarvice-App-Version", identity.appVersion)
        builder.header("X-Jarvice-User-Agent", fullUserAgent)
    }

    /**
     * Download and parse both run on the IO dispatcher. Any exception from either step reaches the
     * caller unchanged.
     */
    suspend fun fetchProfiles(subscriptionUrl: String): List<ConnectionProfile> = withContext(Dispatchers.IO) {
        val body = downloadSubscription(subscriptionUrl)
        parseProfiles(body)
    }

    /**
     * Throws IllegalArgumentException when no token can be taken from the URL,
     * IllegalStateException on a non-2xx reply (the message includes the body), and a JSON
     * exception when a successful body is not a JSON object.
     */
    suspend fun fetchOverview(subscriptionUrl: String): SubscriptionOverview = withContext(Dispatchers.IO) {
        val endpoint = buildOverviewEndpoint(subscriptionUrl)
        val requestBuilder = Request.Builder()
            .url(endpoint)
            .get()
        applyDeviceHeaders(requestBuilder, "JarviceAndroid/${BuildConfig.VERSION_NAME}")
        val request = requestBuilder.build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("Overview API HTTP ${response.code}: $body")
            }
            parseOverview(JSONObject(body), subscriptionUrl)
        }
    }

    /**
     * A thin projection of fetchProfiles that keeps only id, name, flag and ping, so its errors
     * and its ordering are the same.
     */
    suspend fun fetchServers(subscriptionUrl: String): List<ServerInfo> {
        return fetchProfiles(subscriptionUrl).map {
            ServerInfo(
                id = it.id,
                name = it.name,
                flag = it.flag,
                ping = it.ping
            )
        }
    }

    /**
     * The primary URL counts as a success only when it returns 2xx with a non-blank body. A
     * non-2xx code, a blank body or any exception moves on to the backend fallback. Only the
     * fallback can throw from here, and a blank 2xx fallback body is still returned for
     * parseProfiles to reject.
     */
    private suspend fun downloadSubscription(subscriptionUrl: String): String {
        var body = ""

        val primaryBuilder = Request.Builder()
            .url(subscriptionUrl.trim())
            .get()
        applyDeviceHeaders(primaryBuilder, "JarviceAndroid/${BuildConfig.VERSION_NAME}")
        val primaryRequest = primaryBuilder.build()

        try {
            client.newCall(primaryRequest).execute().use { response ->
                val primaryBody = response.body?.string().orEmpty()
                if (response.isSuccessful && primaryBody.isNotBlank()) {
                    // Returning inside use still closes the response before the function exits.
                    return primaryBody
                }
            }
        } catch (e: Exception) {
            // Any failure of the primary URL falls through to the backend endpoint
        }

        val fallbackUrl = buildSubscriptionFallbackUrl(subscriptionUrl)
        val fallbackBuilder = Request.Builder()
            .url(fallbackUrl)
            .get()
        applyDeviceHeaders(fallbackBuilder, "JarviceAndroid/${BuildConfig.VERSION_NAME}")

        val fallbackRequest = fallbackBuilder.build()

        // The body is read before the status check so it can be put into the exception message.
        client.newCall(fallbackRequest).execute().use { response ->
            body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("Subscription API HTTP ${response.code}: $body")
            }
        }

        return body
    }

    private fun buildOverviewEndpoint(subscriptionUrl: String): String {
        val token = extractToken(subscriptionUrl)
        return "https://backend.example/api/desktop/subscription-overview/$token"
    }

    private fun buildSubscriptionFallbackUrl(subscriptionUrl: String): String {
        val token = extractToken(subscriptionUrl)
        return "https://backend.example/api/desktop/subscription/$token"
    }

    private fun extractToken(subscriptionUrl: String): String {
        val cleanUrl = subscriptionUrl.trim().trimEnd(*charArrayOf())
        if (cleanUrl.isBlank()) {
            throw IllegalArgumentException("Subscription URL не указан")
        }

        return cleanUrl.substringAfterLast('/').trim().also { token ->
            if (token.isBlank()) {
                throw IllegalArgumentException("В Subscription URL отсутствует token")
            }
        }
    }

    /**
     * Tolerant by design: missing arrays become empty lists, array entries that are not objects
     * are skipped, and the two-key optString calls accept either snake_case or camelCase because
     * the second key is only used when the first is absent.
     */
    private fun parseOverview(json: JSONObject, subscriptionUrl: String): SubscriptionOverview {
        val connectedDevicesJson = json.optJSONArray("connected_devices")
        val connectedDevices = buildList {
            if (connectedDevicesJson != null) {
                for (index in 0 until connectedDevicesJson.length()) {
                    val item = connectedDevicesJson.optJSONObject(index) ?: continue
                    add(
                        SubscriptionDevice(
                            hwid = item.optString("hwid"),
                            platform = item.optString("platform"),
                            deviceModel = item.optString("device_model", item.optString("deviceModel")),
                            lastIp = item.optString("last_ip", item.optString("")),
                            lastSeen = item.optString("last_seen", item.optString("lastSeen")).takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }

        val connectedServersJson = json.optJSONArray("connected_servers")
        val connectedServers = buildList {
            if (connectedServersJson != null) {
                for (index in 0 until connectedServersJson.length()) {
                    val item = connectedServersJson.optJSONObject(index) ?: continue
                    add(
                        SubscriptionServer(
                            name = item.optString("name"),
                            flag = item.optString("flag")
                        )
                    )
                }
            }
        }

        return SubscriptionOverview(
            ok = json.optBoolean("", false),
            subscriptionId = if (json.has("subscription_id") && !json.isNull("subscription_id")) json.optLong("subscription_id") else null,
            subscriptionUrl = json.optString("subscription_url", subscriptionUrl),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() },
            trafficUsedGb = json.optDouble("traffic_used_gb", 0.0),
            trafficLimitGb = json.optDouble("traffic_limit_gb", 0.0),
            connectedDevicesCount = json.optInt("connected_devices_count", 0),
            deviceLimit = json.optInt("device_limit", 0),
            connectedDevices = connectedDevices,
            connectedServers = connectedServers
        )
    }

    private fun parseProfiles(body: String): List<ConnectionProfile> {
        val normalized = body.trim()

        if (normalized.startsWith("{")) {
            val json = JSONObject(normalized)
            val serversJson = json.optJSONArray("servers")
                ?: throw IllegalStateException("В JSON-подписке нет массива servers")

            return buildList {
                for (index in 0 until serversJson.length()) {
                    // index counts every array position, including skipped entries, so the default
                    // names and ids follow the server's array positions.
                    val item = serversJson.optJSONObject(index) ?: continue

                    // Example: an unnamed third entry becomes "Server 2".
                    val name = item.optString("name", "Server $index")
                    val host = item.optString("server")
                    val dnsHosts = parseDnsHosts(item)
                    val directDomains = parseDirectDomains(item)
                    val directIps = parseDirectIps(item)
                    add(
                        ConnectionProfile(
                            id = item.optString("").takeIf { it.isNotBlank() }
                                ?: "${slugify(name)}-$index",
                            name = name,
                            flag = item.optString("flag").takeIf { it.isNotBlank() }
                                ?: guessFlag(name = name, host = host),
                            ping = item.optString("ping").takeIf { it.isNotBlank() }
                                ?: "",
                            server = host,
                            serverPort = item.optInt("serverPort", item.optInt("server_port", 8443)),
                            uuid = item.optString("uuid"),
                            flow = item.optString("flow").takeIf { it.isNotBlank() },
                            security = item.optString("security", "reality"),
                            network = item.optString("").takeIf { it.isNotBlank() },
                            fingerprint = item.optString("fingerprint").takeIf { it.isNotBlank() },
                            publicKey = item.optString("publicKey", item.optString("public_key")).takeIf { it.isNotBlank() },
                            shortId = item.optString("shortId", item.optString("short_id")).takeIf { it.isNotBlank() },
                            directDomains = directDomains,
                            directIps = directIps,
                            dnsHosts = dnsHosts
                        )
                    )
                }
            }
        }

        // Line indexes are taken after normalization and count non-VLESS lines too, so ids from
        // here are built from a name slug and the line's position in the decoded payload.
        val payload = normalizeVlessPayload(normalized)
        val lines = payload
            .lines()
            .mapIndexedNotNull { index, line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("vless://")) {
                    parseVless(trimmed, index)
                } else {
                    null
                }
            }

        if (lines.isEmpty()) {
            throw IllegalStateException("В подписке не найдено ни одного VLESS профиля")
        }

        return lines
    }

    private fun normalizeVlessPayload(payload: String): String {
        if (payload.contains("vless://")) return payload

        val compact = payload.lines().joinToString(separator = "") { it.trim() }

        // runCatching swallows the decoder's exception on bad input. The return inside it exits
        // normalizeVlessPayload directly because the lambda is inline.
        runCatching {
            val decoded = String(Base64.getDecoder().decode(compact), Charsets.UTF_8)
            if (decoded.isNotBlank() && decoded.contains("vless://")) {
                return decoded
            }
        }

        runCatching {
            val decoded = String(Base64.getUrlDecoder().decode(compact), Charsets.UTF_8)
            if (decoded.isNotBlank() && decoded.contains("vless://")) {
                return decoded
            }
        }

        throw IllegalStateException("Подписка не содержит vless:// и не декодируется как base64")
    }

    /**
     * index only makes the id unique within one parse; the profile takes its other fields from the
     * URI.
     */
    private fun parseVless(line: String, index: Int): ConnectionProfile {
        val uri = Uri.parse(line)
        val host = uri.host ?: throw IllegalStateException("В VLESS URL отсутствует host")
        val serverPort = if (uri.port > 0) uri.port else 443
        val uuid = uri.userInfo ?: throw IllegalStateException("В VLESS URL отсутствует UUID")
        // getFragment() returns the name already decoded
        val name = uri.fragment?.takeIf { it.isNotBlank() } ?: host
        val flow = uri.getQueryParameter("flow")
        // Only an absent parameter falls back to "reality"; flow stays null when absent.
        val security = uri.getQueryParameter("security") ?: "reality"
        val network = uri.getQueryParameter("")
        val fingerprint = uri.getQueryParameter("")
        val publicKey = uri.getQueryParameter("")
        val shortId = uri.getQueryParameter("")

        return ConnectionProfile(
            id = "${slugify(name)}-$index",
            name = name,
            flag = guessFlag(name = name, host = host),
            ping = "",
            server = host,
            serverPort = serverPort,
            uuid = uuid,
            flow = flow,
            security = security,
            network = network,
            fingerprint = fingerprint,
            publicKey = publicKey,
            shortId = shortId
        )
    }

    /**
     * Reads item.dns.hosts as a string map and returns an empty map when either object is missing.
     * Keys and values are trimmed, and entries that are blank after trimming are dropped. When two
     * keys match after trimming, the later one wins.
     */
    private fun parseDnsHosts(item: JSONObject): Map<String, String> {
        val dns = item.optJSONObject("dns") ?: return emptyMap()
        val hosts = dns.optJSONObject("hosts") ?: return emptyMap()

        return buildMap {
            val keys = hosts.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = hosts.optString(key).trim()
                if (key.isNotBlank() && value.isNotBlank()) {
                    put(key.trim(), value)
                }
            }
        }
    }

    /**
     * Collects the "domain" entries of routing rules whose outboundTag is "direct", in any letter
     * case. Other rules and non-array domain fields are skipped. distinct() keeps the first
     * occurrence of each domain, in order.
     */
    private fun parseDirectDomains(item: JSONObject): List<String> {
        val routing = item.optJSONObject("routing") ?: return emptyList()
        val rules = routing.optJSONArray("rules") ?: return emptyList()

        return buildList {
            for (index in 0 until rules.length()) {
                val rule = rules.optJSONObject(index) ?: continue
                if (rule.optString("outboundTag").equals("direct", ignoreCase = true)) {
                    val domains = rule.optJSONArray("domain") ?: continue
                    for (domainIndex in 0 until domains.length()) {
                        val domain = domains.optString(domainIndex).trim()
                        if (domain.isNotBlank()) add(domain)
                    }
                }
            }
        }.distinct()
    }

    /**
     * Same rule filtering, trimming, blank skipping and de-duplication as parseDirectDomains,
     * applied to each direct rule's IP array.
     */
    private fun parseDirectIps(item: JSONObject): List<String> {
        val routing = item.optJSONObject("routing") ?: return emptyList()
        val rules = routing.optJSONArray("rules") ?: return emptyList()

        return buildList {
            for (index in 0 until rules.length()) {
                val rule = rules.optJSONObject(index) ?: continue
                if (rule.optString("outboundTag").equals("direct", ignoreCase = true)) {
                    val ips = rule.optJSONArray("") ?: continue
                    for (ipIndex in 0 until ips.length()) {
                        val ip = ips.optString(ipIndex).trim()
                        if (ip.isNotBlank()) add(ip)
                    }
                }
            }
        }.distinct()
    }

    /**
     * Name and host are joined and lowercased, so matching ignores case and a hint in either one
     * counts. The branches are tested from top to bottom and the first match decides the result.
     */
    private fun guessFlag(name: String, host: String): String {
        val text = "$name $host".lowercase()
        val words = Regex("").replace(text, " ").split(" ").filter { it.isNotBlank() }

        return when {
            text.contains("") || text.contains("netherlands") || text.contains("nederland") ||
            text.contains("amsterdam") || text.contains("") || "" in words -> ""

            text.contains("") || text.contains("germany") || text.contains("deutschland") ||
            text.contains("frankfurt") || text.contains("") || "" in words -> ""

            text.contains("") || text.contains("russia") || text.contains("moscow") ||
            text.contains("") || text.contains("") || text.contains("") || "" in words -> ""

            text.contains("") || text.contains("finland") || text.contains("helsinki") ||
            text.contains("") || "" in words -> ""

            text.contains("") || text.contains("") || text.contains("united states") ||
            text.contains("new-york") || text.contains("new york") ||
            text.contains("") || "" in words -> ""

            text.contains("") || text.contains("singapore") ||
            text.contains("") || "" in words -> ""

            text.contains("") || text.contains("japan") || text.contains("tokyo") ||
            text.contains("") || "" in words -> ""

            else -> ""
        }
    }

    /**
     * Lowercases the value, replaces regex matches with "-" and trims. A result that ends up blank
     * becomes "server", so ids built from it are never empty.
     */
    private fun slugify(value: String): String {
        return value
            .lowercase()
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
            .ifBlank { "server" }
    }
}
