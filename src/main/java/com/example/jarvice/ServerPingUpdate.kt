package com.example.jarvice

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo

suspend fun serverPingUpdate(
    profile: ConnectionProfile,
    servers: androidx.compose.runtime.MutableState<List<ServerInfo>>
) {
    val ping = com.example.jarvice.subscription.ServerPing.tcpPing(profile.server, profile.serverPort)
    servers.value = servers.value.map {
        if (it.id == profile.id) it.copy(ping = ping) else it
    }
}
