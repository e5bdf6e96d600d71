/*
 * Keeps a stable per-install id in a preferences DataStore and combines it with build and OS
 * details into a DeviceIdentity. The id is generated and saved on the first call and reused after
 * that.
 */
package com.example.jarvice.subscription

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.jarvice.BuildConfig
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * The delegate gives one DataStore per process for this name, shared by every store instance.
 */
internal val Context.deviceIdentityDataStore by preferencesDataStore(name = "jarvice_device_identity")

class DeviceIdentityStore(
    private val context: Context
) {
    private val hwidKey = stringPreferencesKey("hwid")

    suspend fun getOrCreate(): DeviceIdentity {
        val savedHwid = context.deviceIdentityDataStore.data.first()[hwidKey]
        // A missing or blank stored id is replaced by a fresh one, which is persisted
        val hwid = savedHwid?.takeIf(String::isNotBlank)
            ?: "android-${UUID.randomUUID()}".also { generatedHwid ->
                context.deviceIdentityDataStore.edit { preferences ->
                    preferences[hwidKey] = generatedHwid
                }
            }

        // Example: manufacturer "samsung" and model "SM-G991B" give "Samsung SM-G991B". Blank
        // parts are dropped, an exact duplicate appears once, and if nothing is left the value is
        // "Android device". A null release falls back to the SDK number.
        return DeviceIdentity(
            hwid = hwid,
            platform = "Android",
            deviceModel = listOf(
                Build.MANUFACTURER.orEmpty().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() },
                Build.MODEL.orEmpty()
            ).filter(String::isNotBlank).distinct().joinToString(" ").ifBlank { "Android device" },
            osVersion = "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
            appVersion = BuildConfig.VERSION_NAME
        )
    }
}
