// Stand-in for the Jarvice backend (backend.example) and the subscription hosts
// (host-a…d.example), which can't be reached here. It listens on 127.0.0.1 at the JVM's
// https.proxyPort as the HTTPS proxy that the JVM's standard proxy settings name, opens each
// CONNECT tunnel as TLS with its own certificate (made by tools/android-prepare.sh and trusted
// through javax.net.ssl.trustStore), and answers from what it was given: subscriptions (as JSON
// or base64 VLESS lines), the devices that registered, and one update build with its APK.
// Runs and tests only.
package com.example.jarvice.host

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class BackendStandIn : Closeable {

    class Server(
        val name: String,
        val host: String,
        val port: Int,
        val uuid: String,
        val publicKey: String? = null,
        val shortId: String = "",
        val flag: String = ""
    )

    class Subscription(
        val servers: List<Server>,
        val base64: Boolean = false,
        val statusLabel: String = "Активна",
        val expiresAt: String = "2027-12-31",
        val trafficUsedGb: Double = 1.5,
        val trafficLimitGb: Double = 100.0,
        val deviceLimit: Int = 3,
        /** Served as it is instead of the servers, when given */
        val rawBody: String? = null
    )

    class Update(val versionCode: Int, val message: String, val apk: ByteArray?)

    val subscriptions = ConcurrentHashMap<String, Subscription>()
    val devices = ConcurrentHashMap<String, MutableList<JSONObject>>()
    @Volatile var update: Update? = null

    private val port = System.getProperty("https.proxyPort").toInt()
    private val listener = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val tls: SSLContext = SSLContext.getInstance("TLS").apply {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("jarvice.backend.keyStore")).inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD)
        init(keys.keyManagers, null, null)
    }

    init {
        Thread {
            while (!listener.isClosed) {
                val socket = try { listener.accept() } catch (e: Exception) { break }
                Thread { runCatching { socket.use { tunnel(it) } } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() {
        listener.close()
    }

    private fun tunnel(socket: Socket) {
        val input = socket.getInputStream()
        val connect = readHead(input) ?: return
        if (!connect.first().startsWith("CONNECT ")) return
        val host = connect.first().split(" ")[1].substringBefore(':')
        // A real HTTPS proxy would open a connection to the named host and relay bytes both ways.
        // This one replies 200 and then terminates TLS itself, answering as that host.
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val secure = tls.socketFactory.createSocket(socket, host, port, true) as SSLSocket
        secure.useClientMode = false
        // Only one request is served per TLS connection, which is then closed. HTTP/1.1 servers by
        // default keep a connection open for further requests.
        secure.use { serve(host, it) }
    }

    private fun serve(host: String, socket: SSLSocket) {
        val input = socket.getInputStream()
        val head = readHead(input) ?: return
        val (method, path) = head.first().split(" ")
        // Only Content-Length bodies are read. A chunked request body, which HTTP/1.1 servers must
        // accept, is left unread, and body comes out empty.
        val length = head.firstOrNull { it.lowercase().startsWith("content-length:") }
            ?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = String(input.readNBytes(length), Charsets.UTF_8)
        val (status, type, bytes) = answer(host, method, path, body)
        socket.getOutputStream().apply {
            write(
                ("HTTP/1.1 $status ${if (status < 400) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray()
            )
            write(bytes)
            flush()
        }
    }

    private fun answer(host: String, method: String, path: String, body: String): Triple<Int, String, ByteArray> {
        val json = "application/json"
        val notFound = Triple(404, json, """{"error":"not found"}""".toByteArray())
        if (host != "backend.example") {
            val subscription = subscriptions[path.trim('/')] ?: return notFound
            return Triple(200, "text/plain", subscriptionBody(subscription).toByteArray())
        }
        return when {
            method == "POST" && path == "/api/desktop/register-device" -> {
                val device = JSONObject(body)
                val token = device.getString("subscription_url").substringAfterLast('/')
                if (!subscriptions.containsKey(token)) return notFound
                val list = devices.getOrPut(token) { mutableListOf() }
                synchronized(list) {
                    list.removeAll { it.getString("hwid") == device.getString("hwid") }
                    list.add(device)
                }
                Triple(200, json, """{"ok":true}""".toByteArray())
            }
            path.startsWith("/api/desktop/subscription/") -> {
                val subscription = subscriptions[path.substringAfterLast('/')] ?: return notFound
                Triple(200, "text/plain", subscriptionBody(subscription).toByteArray())
            }
            path.startsWith("/api/desktop/subscription-overview/") -> {
                val token = path.substringAfterLast('/')
                val subscription = subscriptions[token] ?: return notFound
                Triple(200, json, overview(token, subscription).toString().toByteArray())
            }
            path == "/api/android/update" -> {
                val current = update ?: return notFound
                Triple(
                    200, json,
                    JSONObject()
                        .put("version_code", current.versionCode)
                        .put("apk_url", "https://backend.example/api/android/update.apk")
                        .put("message", current.message)
                        .toString().toByteArray()
                )
            }
            path == "/api/android/update.apk" -> {
                val apk = update?.apk ?: return notFound
                Triple(200, "application/vnd.android.package-archive", apk)
            }
            else -> notFound
        }
    }

    private fun subscriptionBody(subscription: Subscription): String {
        subscription.rawBody?.let { return it }
        if (subscription.base64) {
            val lines = subscription.servers.joinToString("\n") { server ->
                "vless://${server.uuid}@${server.host}:${server.port}?security=none&type=tcp#" +
                    java.net.URLEncoder.encode(server.name, "UTF-8").replace("+", "%20")
            }
            return Base64.getEncoder().encodeToString(lines.toByteArray())
        }
        val servers = JSONArray()
        subscription.servers.forEach { server ->
            servers.put(
                JSONObject()
                    .put("name", server.name)
                    .put("flag", server.flag)
                    .put("server", server.host)
                    .put("server_port", server.port)
                    .put("uuid", server.uuid)
                    .put("security", if (server.publicKey != null) "reality" else "none")
                    .put("public_key", server.publicKey ?: "")
                    .put("short_id", server.shortId)
            )
        }
        return JSONObject().put("servers", servers).toString()
    }

    private fun overview(token: String, subscription: Subscription): JSONObject {
        val registered = devices[token].orEmpty().let { synchronized(it) { it.toList() } }
        return JSONObject()
            .put("subscription_url", "https://host-a.example/$token")
            .put("status", "active")
            .put("status_label", subscription.statusLabel)
            .put("expires_at", subscription.expiresAt)
            .put("traffic_used_gb", subscription.trafficUsedGb)
            .put("traffic_limit_gb", subscription.trafficLimitGb)
            .put("device_limit", subscription.deviceLimit)
            .put("connected_devices_count", registered.size)
            .put("connected_devices", JSONArray(registered.map { device ->
                JSONObject()
                    .put("hwid", device.getString("hwid"))
                    .put("platform", device.optString("platform"))
                    .put("device_model", device.optString("device_model"))
                    .put("last_ip", "127.0.0.1")
            }))
            .put("connected_servers", JSONArray(subscription.servers.map {
                JSONObject().put("name", it.name).put("flag", it.flag)
            }))
    }

    /** The request or CONNECT line and headers, up to the blank line; null at end of stream */
    private fun readHead(input: InputStream): List<String>? {
        val lines = mutableListOf<String>()
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) {
                val text = line.toString(Charsets.UTF_8).trimEnd('\r')
                if (text.isEmpty()) return lines
                lines.add(text)
                line.reset()
            } else {
                line.write(byte)
            }
        }
    }

    private companion object {
        val PASSWORD = "jarvice".toCharArray()
    }
}
