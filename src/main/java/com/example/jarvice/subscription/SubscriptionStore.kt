/*
 * Stores a single subscription URL in a Preferences DataStore, exposes it as a flow, and offers
 * suspend calls to save or remove it.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.subscriptionDataStore by preferencesDataStore(name = "jarvice_subscription")

class SubscriptionStore(private val context: Context) {
    private val subscriptionUrlKey = stringPreferencesKey("subscription_url")

    // Emits an empty string when no URL is stored, including after it has been cleared.
    val subscriptionUrlFlow: Flow<String> = context.subscriptionDataStore.data
        .map { prefs -> prefs[subscriptionUrlKey].orEmpty() }

    suspend fun saveSubscriptionUrl(url: String) {
        // The URL is trimmed before it is saved, so the flow never emits leading or trailing
        // whitespace.
        context.subscriptionDataStore.edit { it[subscriptionUrlKey] = url.trim() }
    }

    suspend fun clearSubscriptionUrl() {
        context.subscriptionDataStore.edit { it.remove(subscriptionUrlKey) }
    }
}
