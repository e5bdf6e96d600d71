/*
 * Resets the app to a no-subscription state: it clears the stored subscription URL and chosen
 * server, blanks every UI state passed in, then stops the VPN and marks it disconnected.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

suspend fun MainActivity.clearSessionState(
    subscriptionUrl: MutableState<String>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    error: MutableState<String>,
    vpnConnected: MutableState<Boolean>
) {
    store.clearSubscriptionUrl()
    serverSelectionStore.clearSelectedServerId()

    subscriptionUrl.value = ""
    overview.value = null
    profiles.value = emptyList()
    servers.value = emptyList()
    selectedServerId.value = ""
    error.value = ""

    // vpnConnected is set false directly here rather than left to a later VPN state event.
    stopJarviceVpn()
    vpnConnected.value = false
}
