/*
 * Groups a subscription's status, expiry, traffic and device figures with its lists of connected
 * devices and servers into one value.
 */
package com.example.jarvice.subscription

/**
 * Every field has a default, so a bare instance has ok set to false and empty values everywhere
 * else.
 */
data class SubscriptionOverview(
    val ok: Boolean = false,
    val subscriptionId: Long? = null,
    val subscriptionUrl: String = "",
    val status: String = "",
    val statusLabel: String = "",
    val expiresAt: String? = null,
    val trafficUsedGb: Double = 0.0,
    val trafficLimitGb: Double = 0.0,
    val connectedDevicesCount: Int = 0,
    val deviceLimit: Int = 0,
    val connectedDevices: List<SubscriptionDevice> = emptyList(),
    val connectedServers: List<SubscriptionServer> = emptyList()
)
