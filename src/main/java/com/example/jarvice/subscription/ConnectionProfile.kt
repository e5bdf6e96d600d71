/*
 * Immutable settings for one server connection, with optional routing lists and a host map that
 * default to empty.
 */
package com.example.jarvice.subscription

/**
 * Nullable fields without defaults must still be passed explicitly, even as null.
 */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String,
    val server: String,
    val serverPort: Int,
    val uuid: String,
    val flow: String?,
    val security: String,
    val network: String? = null,
    val sni: String? = null,
    val fingerprint: String?,
    val publicKey: String?,
    val shortId: String?,
    val directDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val dnsHosts: Map<String, String> = emptyMap()
)
