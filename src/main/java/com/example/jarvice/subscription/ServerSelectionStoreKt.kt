@file:JvmName("ServerSelectionStoreKt")

package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore instance for this file.
 */
internal val Context.serverSelectionDataStore by preferencesDataStore(name = "jarvice_server_selection")
