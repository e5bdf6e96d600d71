@file:JvmName("UiSettingsStoreKt")

package com.example.jarvice.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declare once: DataStore allows only one active instance per file name.
 */
internal val Context.uiSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "jarvice_ui_settings")
