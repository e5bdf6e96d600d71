package com.example.jarvice

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay

suspend fun subscriptionRefresh(
    activity: MainActivity,
    subscriptionUrl: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    overview: androidx.compose.runtime.MutableState<SubscriptionOverview?>,
    profiles: androidx.compose.runtime.MutableState<List<ConnectionProfile>>,
    servers: androidx.compose.runtime.MutableState<List<ServerInfo>>,
    selectedServerId: androidx.compose.runtime.MutableState<String>,
    lastSyncText: androidx.compose.runtime.MutableState<String?>
) {
    while (subscriptionUrl.value.isNotBlank()) {
        delay(4 * 60 * 60 * 1000L) // 4 часа
        if (subscriptionUrl.value.isNotBlank()) {
            activity.loadSubscription(activity.lifecycleScope, subscriptionUrl.value.trim(), loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
        }
    }
}
