/*
 * Seeds vpnConnected from the stored state or a live VPN check, restores the last server only when
 * connected, then passes every later event to VpnStateCollector.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

suspend fun MainActivity.observeVpnState(
    vpnConnected: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    manualDisconnectInProgress: MutableState<Boolean>
) {
    vpnConnected.value = vpnStateStore.isConnected() || isJarviceVpnActive()

    val serverId = vpnStateStore.lastServerId()
    if (vpnConnected.value && serverId.isNotBlank()) {
        selectedServerId.value = serverId
    }

    vpnStateEvents.collect(
        VpnStateCollector(this, manualDisconnectInProgress, vpnConnected, selectedServerId)
    )
}
