/*
 * Fetches a subscription by URL and fills Compose states in order: URL saved, device registered,
 * profiles mirrored as server rows, selection restored and persisted, overview fetched. Ping
 * probes then launch unawaited in the given scope; any exception stops the sequence and is
 * reported via the error and sync-text states.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun MainActivity.loadSubscription(
    scope: CoroutineScope,
    normalizedUrl: String,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    overviewState: MutableState<SubscriptionOverview?>,
    profilesState: MutableState<List<ConnectionProfile>>,
    serversState: MutableState<List<ServerInfo>>,
    selectedServerIdState: MutableState<String>,
    lastSyncTextState: MutableState<String?>
) {
    try {
        store.saveSubscriptionUrl(normalizedUrl)
        api.registerDevice(normalizedUrl)
        val profiles = api.fetchProfiles(normalizedUrl)
        profilesState.value = profiles
        // Each server row starts with the profile's own ping; refreshServerPing later replaces it
        // by id.
        serversState.value = profiles.map { profile ->
            ServerInfo(id = profile.id, name = profile.name, flag = profile.flag, ping = profile.ping)
        }
        val storedServerId = serverSelectionStore.selectedServerIdFlow.first()
        // Prefer the stored selection, then the current one, then the first profile
        val restoredServerId = when {
            // A stored id counts only if it is still in the new list; e.g. stored "a", profiles
            // [b, c], no current selection gives "b".
            storedServerId.isNotBlank() && profiles.any { it.id == storedServerId } -> storedServerId
            selectedServerIdState.value.isNotBlank() && profiles.any { it.id == selectedServerIdState.value } -> selectedServerIdState.value
            profiles.isNotEmpty() -> profiles.first().id
            else -> ""
        }
        selectedServerIdState.value = restoredServerId
        // A blank id means the profile list was empty, so nothing is persisted.
        if (restoredServerId.isNotBlank()) {
            serverSelectionStore.saveSelectedServerId(restoredServerId)
        }
        if (profiles.isEmpty()) {
            errorState.value = "В подписке нет серверов"
        }
        overviewState.value = api.fetchOverview(normalizedUrl)
        lastSyncTextState.value = "Данные подписки обновлены"
        // These coroutines run in the caller's scope and may outlive this call, finishing after
        // the loading flag is reset.
        profiles.forEach { profile ->
            scope.launch {
                refreshServerPing(profile, serversState)
            }
        }
        if (selectedServerIdState.value.isBlank() && profiles.isNotEmpty()) {
            selectedServerIdState.value = profiles.first().id
        }
        if (profiles.isEmpty()) {
            errorState.value = "В подписке нет серверов"
        }
    } catch (e: Exception) {
        errorState.value = e.message ?: e.toString()
        lastSyncTextState.value = "Не удалось обновить подписку"
    } finally {
        loadingState.value = false
    }
}
