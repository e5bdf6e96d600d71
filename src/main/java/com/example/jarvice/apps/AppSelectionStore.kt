/*
 * Keeps the chosen app package names, plus a flag recording that a selection has been written, in
 * a Preferences DataStore. Both flows read the same store and fall back to an empty set or false
 * when a key is absent. Every write except clearing sets the flag, so ensureDefaultSelection seeds
 * defaults only before the first save.
 */
package com.example.jarvice.apps

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Top-level delegate, so every AppSelectionStore instance reads and writes the same store.
 */
private val Context.appSelectionDataStore by preferencesDataStore(name = "jarvice_app_selection")

class AppSelectionStore(private val context: Context) {
    private val selectedAppsKey: Preferences.Key<Set<String>> = stringSetPreferencesKey("selected_apps")
    private val initializedKey: Preferences.Key<Boolean> = booleanPreferencesKey("initialized")

    val selectedAppsFlow: Flow<Set<String>> = context.appSelectionDataStore.data.map { prefs ->
        prefs[selectedAppsKey] ?: emptySet()
    }

    val initializedFlow: Flow<Boolean> = context.appSelectionDataStore.data.map { prefs ->
        prefs[initializedKey] ?: false
    }

    suspend fun saveSelectedApps(packageNames: Set<String>) {
        context.appSelectionDataStore.edit { prefs ->
            prefs[selectedAppsKey] = packageNames
            prefs[initializedKey] = true
        }
    }

    /**
     * Removes the stored selection; "initialized" stays, so the defaults are not applied again.
     */
    suspend fun clearSelectedApps() {
        context.appSelectionDataStore.edit { prefs ->
            prefs.remove(selectedAppsKey)
        }
    }

    /**
     * Adds or removes just this package; like any save, it counts as initialization.
     */
    suspend fun setAppEnabled(packageName: String, enabled: Boolean) {
        context.appSelectionDataStore.edit { prefs ->
            val current = prefs[selectedAppsKey] ?: emptySet()
            // Read and write share one edit transaction, so concurrent toggles see each other's
            // results; for example, {a, b} with b disabled becomes {a}, and enabling a present
            // package leaves the set unchanged.
            prefs[selectedAppsKey] = if (enabled) current + packageName else current - packageName
            prefs[initializedKey] = true
        }
    }

    /**
     * If app selection hasn't been initialized yet, select the installed apps
     * that are enabled by default.
     */
    suspend fun ensureDefaultSelection() {
        // Returns once any save has happened, even if the selection is now empty.
        val initialized = initializedFlow.first()
        if (initialized) return

        // The installed-app scan runs on the IO dispatcher.
        val defaults = withContext(Dispatchers.IO) {
            ApplicationsRepository(context)
                .getInstalledApps()
                .filter { it.enabledByDefault }
                .map { it.packageName }
                .toSet()
        }

        // Saving sets the flag even when defaults is empty, so later calls stop at the check.
        saveSelectedApps(defaults)
    }
}
