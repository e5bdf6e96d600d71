/*
 * Keeps two UI settings, a dark theme flag and a VPN core name, in one Preferences DataStore.
 * Reads come from flows that emit again after each stored change and fill in defaults for missing
 * keys, while writes are suspend edits that each change one key.
 */
package com.example.jarvice.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for this file name, so every UiSettingsStore, whatever Context
 * it gets, reads and writes the same data.
 */
internal val Context.uiSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "jarvice_ui_settings")

class UiSettingsStore(private val context: Context) {

    private val darkThemeKey = booleanPreferencesKey("dark_theme")
    private val vpnCoreKey = stringPreferencesKey("vpn_core")
    // The theme reads as dark (true) until saveDarkTheme stores a value.
    val darkThemeFlow: Flow<Boolean> = context.uiSettingsDataStore.data.map { prefs ->
        prefs[darkThemeKey] ?: true
    }
    // Falls back to CORE_SING_BOX when no core has been saved.
    val vpnCoreFlow: Flow<String> = context.uiSettingsDataStore.data.map { prefs ->
        prefs[vpnCoreKey] ?: CORE_SING_BOX
    }

    suspend fun saveDarkTheme(enabled: Boolean) {
        context.uiSettingsDataStore.edit { prefs ->
            prefs[darkThemeKey] = enabled
        }
    }

    // Stores the string as given, with no check against the companion constants.
    suspend fun saveVpnCore(core: String) {
        context.uiSettingsDataStore.edit { prefs ->
            prefs[vpnCoreKey] = core
        }
    }

    companion object {
        const val CORE_SING_BOX = "sing_box"
        const val CORE_MIHOMO = "mihomo"
    }
}
