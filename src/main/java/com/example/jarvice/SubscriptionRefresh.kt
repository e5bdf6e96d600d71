/*
 * Reloads the current subscription every four hours for as long as the subscription URL is
 * non-blank.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay

suspend fun subscriptionRefresh(
    activity: MainActivity,
    subscriptionUrl: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    lastSyncText: MutableState<String?>
) {
    // A blank URL at the start skips the loop entirely; clearing it ends the loop after the
    // current wait.
    while (subscriptionUrl.value.isNotBlank()) {
        delay(4 * 60 * 60 * 1000L) // 4 часа
        // Rechecked after the wait because the URL may have been cleared while sleeping.
        if (subscriptionUrl.value.isNotBlank()) {
            activity.loadSubscription(activity.lifecycleScope, subscriptionUrl.value.trim(), loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
        }
    }
}
