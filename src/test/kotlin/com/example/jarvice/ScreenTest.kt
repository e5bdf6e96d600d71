package com.example.jarvice

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.jarvice.host.BackendStandIn
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreenTest : JarviceTest() {

    /**
     * This is a button label, used both to click the button and to find it again after a failed
     * download.
     */
    private val download = "\u0421\u043a\u0430\u0447\u0430\u0442\u044c"

    @Test
    fun settingsAreStoredAndShownAgainAfterARestart() {
        launch()
        compose.onNodeWithText("Настройки").performClick()
        // onNode requires exactly one match, so the settings page must hold a single toggleable
        // node. The darkThemeFlow check below shows it is the dark theme switch, and the click
        // turns it off.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("mihomo").performClick()
        // settle polls up to 100 times, 100 ms apart, and returns without failing, so the asserts
        // below are what fail the test if the writes never land.
        settle {
            runBlocking { UiSettingsStore(context).vpnCoreFlow.first() } == UiSettingsStore.CORE_MIHOMO &&
                !runBlocking { UiSettingsStore(context).darkThemeFlow.first() }
        }
        assertEquals(false, runBlocking { UiSettingsStore(context).darkThemeFlow.first() })
        assertEquals(UiSettingsStore.CORE_MIHOMO, runBlocking { UiSettingsStore(context).vpnCoreFlow.first() })

        // launch closes the first scenario, so this screen reads the stored values fresh: the
        // switch must be off and mihomo selected.
        launch()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNode(hasText("mihomo") and isSelectable()).assertIsSelected()
    }

    @Test
    fun qrScanLoadsAValidLinkShowsAnErrorForOthersAndCancelReturns() {
        val url = subscription("qr-token-12", server("Theta"))
        val activity = launch()
        // The permission request made at startup is the first activity started for a result;
        // taking it off the queue leaves the scanner as the next one.
        shadowOf(activity).nextStartedActivityForResult // the notification permission, asked at start
        // Clicks the QR button, checks that the next activity started for a result is
        // CaptureActivity, and feeds back a result with the contents in SCAN_RESULT. Null contents
        // send no data intent, as a cancel would.
        fun scan(resultCode: Int, contents: String?) {
            compose.onNodeWithText("QR-код").performClick()
            compose.waitForIdle()
            val scanner = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, scanner.intent.component!!.className)
            shadowOf(activity).receiveResult(scanner.intent, resultCode, contents?.let { Intent().putExtra("SCAN_RESULT", it) })
            compose.waitForIdle()
        }
        // Order of cases: a cancel leaves the subscription screen, text without a link shows the
        // scan error, and the real link loads its server.
        scan(Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Подписка").assertExists()
        scan(Activity.RESULT_OK, "hello")
        waitForText("\u0412 QR-\u043a\u043e\u0434\u0435 \u043d\u0435\u0442 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice")
        scan(Activity.RESULT_OK, url)
        waitForText("Theta")
    }

    @Test
    fun clearStopsTheVpnForgetsTheSubscriptionAndResetsTheScreen() {
        // The launch link carries only the token, which the app expands to a host-b URL, the one
        // later checked to be gone.
        subscription("clear-token-1", server("Iota"))
        launch("jarvice://subscription/clear-token-1")
        waitForText("Данные подписки обновлены")
        compose.onNodeWithText("Очистить").performScrollTo().performClick()
        settle { compose.onAllNodes(hasText("Iota")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Активна").assertDoesNotExist()
        compose.onNodeWithText("https://host-b.example/clear-token-1").assertDoesNotExist()
        assertEquals("", runBlocking { SubscriptionStore(context).subscriptionUrlFlow.first() })
        assertEquals("", runBlocking { ServerSelectionStore(context).selectedServerIdFlow.first() })
        // Clearing starts two services: the mihomo stop first, then the other stop action, in
        // exactly this order.
        val stops = listOf(shadowOf(context).nextStartedService, shadowOf(context).nextStartedService)
        assertEquals(listOf("com.example.jarvice.vpn.MIHOMO_STOP", "com.example.jarvice.vpn.STOP"), stops.map { it.action })
    }

    @Test
    fun updateButtonOpensTheDialogOnlyForANewerBuild() {
        launch()
        // With no update set on the backend, the check ends in a toast only.
        compose.onNodeWithText("Проверить обновление").performScrollTo().performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("У вас установлена последняя версия", ShadowToast.getTextOfLatestToast())

        // A build of 34 must not open the dialog while 35 does, so the newer-than line for this
        // build lies between them.
        backend.update = BackendStandIn.Update(34, "Same build", null)
        // The earlier toast is cleared so settle waits for this check's own toast.
        ShadowToast.reset()
        compose.onNodeWithText("Проверить обновление").performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }
        compose.onNodeWithText("Same build").assertDoesNotExist()

        backend.update = BackendStandIn.Update(35, "Build 35 is out", null)
        compose.onNodeWithText("Проверить обновление").performClick()
        waitForText("Build 35 is out")
    }

    @Test
    fun downloadStoresTheApkAndHandsItToTheInstallerAndAFailureKeepsTheDialog() {
        backend.update = BackendStandIn.Update(36, "Build 36", null)
        launch()
        // The permission request at startup is recorded as a started activity; it is removed so
        // the installer intent becomes the next one.
        shadowOf(context).nextStartedActivity // the notification permission, asked at start
        waitForText("Build 36")
        // The backend holds no APK bytes yet, so the download fails; the dialog and its button
        // must remain, enabled again.
        compose.onNodeWithText(download).performClick()
        settle { compose.onAllNodes(hasText(download)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(download).assertIsEnabled()

        // The bytes follow the index modulo 256, for example index 256 gives 0, so a truncated or
        // reordered copy fails the comparison.
        val apk = ByteArray(3 * 1024 * 1024) { it.toByte() }
        backend.update = BackendStandIn.Update(36, "Build 36", apk)
        compose.onNodeWithText(download).performClick()
        // peek leaves the intent queued for nextStartedActivity below.
        settle { shadowOf(context).peekNextStartedActivity() != null }
        val install = shadowOf(context).nextStartedActivity
        // The installer intent must VIEW the APK MIME type through a content URI, and the cached
        // file must equal the served bytes.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        val file = context.cacheDir.resolve("updates/jarvice-update.apk")
        assertTrue(file.readBytes().contentEquals(apk))
    }
}
