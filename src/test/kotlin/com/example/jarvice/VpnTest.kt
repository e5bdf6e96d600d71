package com.example.jarvice

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.jarvice.host.BackendStandIn
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.VpnStateStore
import com.github.kr328.clash.core.MihomoCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.example.jarvice.settings.UiSettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : JarviceTest() {

    /**
     * Serves two Reality servers under one token and opens the app through the subscription link.
     * It returns only once the success message shows, so the server list is loaded.
     */
    private fun launchLoaded(): MainActivity {
        subscription("vpn-token-1", server("Alpha"), server("Beta"))
        val activity = launch("jarvice://subscription/vpn-token-1")
        waitForText("Данные подписки обновлены")
        return activity
    }

    private fun connect() = compose.onNodeWithText("Подключить").performScrollTo().performClick()

    /**
     * Waits until a service start is recorded, then takes it with nextStartedService. That call
     * removes it from the queue, so a later call sees the following start.
     */
    private fun nextServiceIntent(): Intent {
        settle { shadowOf(context).peekNextStartedService() != null }
        return shadowOf(context).nextStartedService
    }

    /** The starts come from coroutines that resume on the main looper */
    private inline fun <reified T : VpnService> run(intent: Intent) {
        // Flags 0 and start id 1 make this the service's first start. waitForIdle then lets the
        // screen pick up the state the service saved.
        Robolectric.buildService(T::class.java, intent).create().startCommand(0, 1)
        compose.waitForIdle()
    }

    @Test
    fun singBoxConnectAfterConsentStartsTheServiceWithTheProfileAndShowsConnected() {
        val activity = launchLoaded()
        // Taking this request off the queue lets the peek in connectAnd see the VPN consent
        // request instead.
        shadowOf(activity).nextStartedActivityForResult // the notification permission, asked at start
        fun connectAnd(consentResult: Int) {
            connect()
            settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val consent = shadowOf(activity).nextStartedActivityForResult
            assertNull(shadowOf(context).peekNextStartedService())
            shadowOf(activity).receiveResult(consent.intent, consentResult, null)
        }
        // A declined consent starts nothing: the next connectAnd finds no started service
        connectAnd(Activity.RESULT_CANCELED)
        waitForText("VPN отключён")
        connectAnd(Activity.RESULT_OK)

        val start = nextServiceIntent()
        assertEquals(JarviceVpnService::class.java.name, start.component!!.className)
        assertEquals("com.example.jarvice.vpn.START", start.action)
        val serverId = start.getStringExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID")!!
        // No server is picked, so the first one, Alpha, is used: its id ends in -0, and its key
        // appears in the config.
        assertTrue(serverId.endsWith("-0"))
        assertTrue(start.getStringExtra("com.example.jarvice.vpn.EXTRA_CONFIG")!!.contains("\"public_key\": \"pbk-Alpha\""))
        assertEquals(arrayListOf<String>(), start.getStringArrayListExtra("com.example.jarvice.vpn.EXTRA_ALLOWED_APPS"))

        run<JarviceVpnService>(start)
        waitForText("VPN подключён")
        assertEquals(serverId, VpnStateStore(context).lastServerId())
    }

    @Test
    fun mihomoConnectWithConsentGivenStartsMihomoAndDisconnectStopsBoth() {
        // A null prepare result means consent is already given, so connect goes straight to the
        // service start with no consent screen to answer.
        ShadowVpnService.setPrepareResult(null)
        launchLoaded()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("mihomo").performClick()
        // The core choice is stored asynchronously; waiting for the stored value keeps connect
        // from running with the previous core.
        settle { runBlocking { UiSettingsStore(context).vpnCoreFlow.first() } == UiSettingsStore.CORE_MIHOMO }
        compose.onNodeWithText("Подписка").performClick()
        compose.onNodeWithText("Beta").performScrollTo().performClick()
        connect()

        val start = nextServiceIntent()
        assertEquals(MihomoVpnService::class.java.name, start.component!!.className)
        assertTrue(start.getStringExtra("config")!!.contains("public-key: \"pbk-Beta\""))
        run<MihomoVpnService>(start)
        assertNotNull(MihomoCore.runningConfig)
        waitForText("VPN подключён")

        compose.onNodeWithText("Отключить").performScrollTo().performClick()
        waitForText("VPN отключён")
        // Disconnect records two service starts, the mihomo stop first and the general stop
        // second, in that asserted order.
        val stops = listOf(shadowOf(context).nextStartedService, shadowOf(context).nextStartedService)
        assertEquals(
            listOf("com.example.jarvice.vpn.MIHOMO_STOP", "com.example.jarvice.vpn.STOP"),
            stops.map { it.action }
        )
        // Only the mihomo stop is run, and it must clear the core's running config.
        run<MihomoVpnService>(stops[0])
        assertNull(MihomoCore.runningConfig)
        assertTrue(!VpnStateStore(context).isConnected())
    }

    @Test
    fun connectFailsWithoutSubscriptionOrRealityKey() {
        launch()
        connect()
        waitForText("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445")

        // The raw body lists a server with no public_key field, so connecting must fail with the
        // Reality message before any service starts.
        backend.subscriptions["nokey-token-1"] = BackendStandIn.Subscription(
            emptyList(), rawBody = """{"servers":[{"name":"NoKey","server":"127.0.0.1","uuid":"u-1"}]}"""
        )
        launch("jarvice://subscription/nokey-token-1")
        waitForText("NoKey")
        connect()
        waitForText("У Reality-сервера отсутствует public_key")
        assertNull(shadowOf(context).peekNextStartedService())
    }

    @Test
    fun screenFollowsTheStoredVpnStateAtStart() {
        VpnStateStore(context).saveConnected("some-server")
        launch()
        // The resume check reads the stored state 700 ms after resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        waitForText("VPN подключён")
        // Changing the store while the activity runs must switch the screen back without a
        // relaunch.
        VpnStateStore(context).saveDisconnected()
        waitForText("VPN отключён")
    }
}
