/*
 * Persists the chosen server id in a Preferences DataStore and exposes it as a Flow. Saving and
 * clearing both edit that same store, and the flow then emits the new value.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate ties one DataStore to this file name, and the flow and both edit methods share it.
 */
internal val Context.serverSelectionDataStore by preferencesDataStore(name = "jarvice_server_selection")

class ServerSelectionStore(
    private val context: Context
) {
    private val selectedServerIdKey = stringPreferencesKey("selected_server_id")

    // Emits an empty string when no id is stored, so a cleared selection reads the same as a saved
    // empty id.
    val selectedServerIdFlow: Flow<String> =
        context.serverSelectionDataStore.data.map { prefs ->
            prefs[selectedServerIdKey] ?: ""
        }

    suspend fun saveSelectedServerId(serverId: String) {
        context.serverSelectionDataStore.edit { prefs ->
            prefs[selectedServerIdKey] = serverId
        }
    }

    // Removes the key instead of writing a blank value, so the flow falls back to its empty
    // default.
    suspend fun clearSelectedServerId() {
        context.serverSelectionDataStore.edit { prefs ->
            prefs.remove(selectedServerIdKey)
        }
    }
}
