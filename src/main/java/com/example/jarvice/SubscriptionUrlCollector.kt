/*
 * Handles each emitted subscription URL by normalizing it and, when the result is non-blank,
 * publishing it and starting a load that fills the overview, profiles, servers, selection and
 * sync-time states. The collector keeps no state of its own and only holds references to states
 * passed in, so they must be the same objects the UI reads.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.flow.FlowCollector

class SubscriptionUrlCollector(
    private val mainActivity: MainActivity,
    private val subscriptionUrl: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val overview: MutableState<SubscriptionOverview?>,
    private val profiles: MutableState<List<ConnectionProfile>>,
    private val servers: MutableState<List<ServerInfo>>,
    private val selectedServerId: MutableState<String>,
    private val lastSyncText: MutableState<String?>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val normalized = mainActivity.normalizeSubscriptionUrl(value)

        // Null or blank normalization results are dropped, which leaves the previous URL and
        // loaded data untouched.
        if (!normalized.isNullOrBlank()) {
            subscriptionUrl.value = normalized

            mainActivity.loadSubscription(
                scope = mainActivity.lifecycleScope,
                normalizedUrl = normalized,
                errorState = error,
                loadingState = loading,
                overviewState = overview,
                profilesState = profiles,
                serversState = servers,
                selectedServerIdState = selectedServerId,
                lastSyncTextState = lastSyncText
            )
        }
    }
}
