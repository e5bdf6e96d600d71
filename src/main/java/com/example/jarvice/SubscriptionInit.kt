/*
 * Runs startup work for the subscription screen. It first offers an app update when the fetched
 * version code is newer than the installed one. Then it loads a subscription taken from the launch
 * intent or, failing that, from the saved store. Afterwards it keeps collecting incoming
 * subscription URLs and loads each one, so the call suspends until that flow completes.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first

suspend fun subscriptionInit(
    activity: MainActivity,
    availableUpdate: MutableState<AppUpdate?>,
    showUpdateDialog: MutableState<Boolean>,
    subscriptionUrl: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    lastSyncText: MutableState<String?>
) {
    // Проверка обновлений при запуске
    val update = UpdateApi.check()
    // A null result, or an equal or lower version code, shows no dialog.
    if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
        availableUpdate.value = update
        showUpdateDialog.value = true
    }
    val intentUrl = activity.parseSubscriptionIntent(activity.intent)
    // The intent URL takes priority; the saved URL is read only when the intent yields null or
    // blank.
    if (!intentUrl.isNullOrBlank()) {
        subscriptionUrl.value = intentUrl
        activity.loadSubscription(activity.lifecycleScope, intentUrl, loading, error, overview, profiles, servers, selectedServerId, lastSyncText)
    } else {
        // Only the current stored value is taken, so later store changes do not trigger a load
        // here.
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
