/*
 * Applies each VPN state event: the connected flag updates unless a manual disconnect is running,
 * and a connected event reselects the last stored server.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class VpnStateCollector(
    private val mainActivity: MainActivity,
    private val manualDisconnectInProgress: MutableState<Boolean>,
    private val vpnConnected: MutableState<Boolean>,
    private val selectedServerId: MutableState<String>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!manualDisconnectInProgress.value) {
            // A false event still reads as connected while isJarviceVpnActive reports true.
            vpnConnected.value = value || mainActivity.isJarviceVpnActive()
        }

        val serverId = mainActivity.vpnStateStore.lastServerId()
        if (value && serverId.isNotBlank()) {
            selectedServerId.value = serverId
        }
    }
}
