/*
 * Describes one device; unset text fields default to empty, and lastSeen defaults to null.
 */
package com.example.jarvice.subscription

data class SubscriptionDevice(
    val hwid: String = "",
    val platform: String = "",
    val deviceModel: String = "",
    val lastIp: String = "",
    val lastSeen: String? = null
)
