/*
 * Pings a profile's server over TCP and stores the result on the server entry with the same id.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerPing

suspend fun serverPingUpdate(
    profile: ConnectionProfile,
    servers: MutableState<List<ServerInfo>>
) {
    val ping = ServerPing.tcpPing(profile.server, profile.serverPort)
    servers.value = servers.value.map {
        // No matching id leaves every entry as it was.
        if (it.id == profile.id) it.copy(ping = ping) else it
    }
}
