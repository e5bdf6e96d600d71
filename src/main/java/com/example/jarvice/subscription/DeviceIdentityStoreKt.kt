@file:JvmName("DeviceIdentityStoreKt")

package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore instance for this file.
 */
internal val Context.deviceIdentityDataStore by preferencesDataStore(name = "jarvice_device_identity")
