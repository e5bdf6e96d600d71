package com.example.jarvice

import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.update.AppUpdate
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first

suspend fun subscriptionInit(
    activity: MainActivity,
    availableUpdate: androidx.compose.runtime.MutableState<AppUpdate?>,
    showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    subscriptionUrl: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    overview: androidx.compose.runtime.MutableState<SubscriptionOverview?>,
    profiles: androidx.compose.runtime.MutableState<List<ConnectionProfile>>,
    servers: androidx.compose.runtime.MutableState<List<ServerInfo>>,
    selectedServerId: androidx.compose.runtime.MutableState<String>,
    lastSyncText: androidx.compose.runtime.MutableState<String?>
) {
    // Проверка обновлений при запуске
    val update = com.example.jarvice.update.UpdateApi.check()
    if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
        availableUpdate.value = update
        showUpdateDialog.value = true
    }
    val intentUrl = activity.parseSubscriptionIntent(activity.intent)
    if (!intentUrl.isNullOrBlank()) {
        subscriptionUrl.value = intentUrl
        activity.loadSubscription(activity.lifecycleScope, intentUrl, loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
    } else {
        val savedUrl = activity.store.subscriptionUrlFlow.first()
        val normalizedSavedUrl = activity.normalizeSubscriptionUrl(savedUrl)
        if (!normalizedSavedUrl.isNullOrBlank()) {
            subscriptionUrl.value = normalizedSavedUrl
            activity.loadSubscription(activity.lifecycleScope, normalizedSavedUrl, loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
        }
    }
    activity.incomingSubscriptionUrls.collect { url ->
        subscriptionUrl.value = url
        activity.loadSubscription(activity.lifecycleScope, url, loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
    }
}
