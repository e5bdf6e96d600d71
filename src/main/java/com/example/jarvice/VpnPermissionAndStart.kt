/*
 * Starts the VPN from the Compose UI. It reads the chosen core, then builds that core's config
 * text and the allowed app list on the IO dispatcher. If the system VPN consent dialog is needed,
 * it parks the inputs on the activity and launches the dialog; otherwise it starts the VPN at
 * once. In both paths, a check 1200 ms later sets vpnConnected from the stored and live VPN state.
 */
package com.example.jarvice

import android.os.Handler
import android.os.Looper
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.vpn.MihomoConfigBuilder
import com.example.jarvice.vpn.SingBoxConfigBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

suspend fun vpnPermissionAndStart(
  activity: MainActivity,
  startServerId: String,
  selectedProfile: ConnectionProfile,
  vpnConnected: MutableState<Boolean>,
  error: MutableState<String>,
  loading: MutableState<Boolean>
) {
  try {
    // Read once; "mihomo" picks the Mihomo builder, and every other value falls back to sing-box.
    val core = UiSettingsStore(activity.applicationContext).vpnCoreFlow.first()
    Log.d("JarviceVPN", "selected core before build: $core")

    val config = withContext(Dispatchers.IO) {
      when (core) {
        "mihomo" -> MihomoConfigBuilder.build(selectedProfile)
        else -> SingBoxConfigBuilder.build(selectedProfile)
      }
    }

    if (core == "mihomo") {
      Log.e("JarviceMihomoConfig", "mihomo config generated, length=${config.length}")
    }

    val allowed = withContext(Dispatchers.IO) {
      // Runs before the read so the flow already holds a default selection.
      activity.appSelectionStore.ensureDefaultSelection()
      activity.appSelectionStore.selectedAppsFlow.first()
        .toCollection(ArrayList())
    }

    // Returns null when the app already holds VPN consent, so the else branch starts directly.
    val prepareIntent = VpnService.prepare(
      activity
    )

    // Overwrites the flag with the actual state rather than assuming the start succeeded.
    fun resetVpnConnectingFlagIfNeeded() {
      vpnConnected.value =
        activity.vpnStateStore.isConnected() || activity.isJarviceVpnActive()
    }

    if (prepareIntent != null) {
      activity.pendingServerId = startServerId
      activity.pendingVpnConfig = config
      activity.pendingAllowedApps = allowed
      activity.pendingVpnCore = core

      activity.onVpnPermissionGranted = {
        Handler(
          Looper.getMainLooper())
          .postDelayed(
          { resetVpnConnectingFlagIfNeeded() },
          1200L
        )
      }

      activity.vpnPermissionLauncher.launch(prepareIntent)
    } else {
      activity.startJarviceVpn(
        config,
        allowed,
        startServerId,
        core
      )
      Handler(
        Looper.getMainLooper())
        .postDelayed(
        { resetVpnConnectingFlagIfNeeded() },
        1200L
      )
    }
  } catch (exception: Exception) {
    error.value = exception.message ?: exception.toString()
  } finally {
    // Runs on every outcome, including the permission path before the user answers.
    loading.value = false
  }
}
