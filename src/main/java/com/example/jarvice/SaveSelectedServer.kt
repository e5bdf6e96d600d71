/*
 * Persists the chosen server id through serverSelectionStore.
 */
package com.example.jarvice

suspend fun MainActivity.saveSelectedServer(serverId: String) {
    serverSelectionStore.saveSelectedServerId(serverId)
}
