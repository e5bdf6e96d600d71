/*
 * Immutable description of the device and app, built by DeviceIdentityStore.getOrCreate.
 */
package com.example.jarvice.subscription

data class DeviceIdentity(
    val hwid: String,
    val platform: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String
)
