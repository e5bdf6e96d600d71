/*
 * Measures TCP latency to one profile's server and writes it into the matching server row.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerPing

internal suspend fun MainActivity.refreshServerPing(
    profile: ConnectionProfile,
    serversState: MutableState<List<ServerInfo>>
) {
    val latency = ServerPing.tcpPing(profile.server, profile.serverPort)
    // Assigning a new list replaces the state value; only the row whose id matches the profile
    // gets the new ping.
    serversState.value = serversState.value.map { server ->
        if (server.id == profile.id) {
            server.copy(ping = latency)
        } else {
            server
        }
    }
}
