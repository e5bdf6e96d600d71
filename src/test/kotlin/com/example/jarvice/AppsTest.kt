package com.example.jarvice

import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.jarvice.apps.AppSelectionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@Config(qualifiers = "w400dp-h1400dp")
class AppsTest : JarviceTest() {

    private val telegram = "org.telegram.messenger"
    private val calculator = "org.example.calculator"
    private val xApp = "org.example.x"

    private fun installSome() {
        install(calculator, "Calculator")
        install(telegram, "Telegram")
        install(xApp, "X")
    }

    private fun stored() = runBlocking { AppSelectionStore(context).selectedAppsFlow.first() }

    // The screen saves in the background
    private fun assertStored(expected: Set<String>) {
        settle { stored() == expected }
        assertEquals(expected, stored())
    }

    private fun checkboxes() = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On }

    private fun openApps(link: String? = null) {
        launch(link)
        compose.onNodeWithText("Приложения").performClick()
        waitForText("Calculator")
    }

    @Test
    fun firstOpenListsLauncherAppsWithKnownOnesCheckedAndSearchFilters() {
        installSome()
        openApps()
        waitForText("Выбрано: 2 из 4")
        // Checked first, then by name; the app itself is a launcher app too
        assertEquals(listOf(true, true, false, false), checkboxes())
        compose.onNodeWithText("Telegram").assertExists()
        assertStored(setOf(telegram, xApp))

        type(compose.onNode(hasSetTextAction()), "TELEG")
        compose.waitForIdle()
        compose.onNodeWithText("Calculator").assertDoesNotExist()
        compose.onNodeWithText("Telegram").assertExists()
        type(compose.onNode(hasSetTextAction()), "example.calc", replace = true)
        waitForText("Calculator")
        compose.onNodeWithText("Telegram").assertDoesNotExist()
    }

    @Test
    fun buttonsAndCheckboxChangeTheListAndTheStoreAndConnectUsesIt() {
        installSome()
        subscription("apps-token-1", server("Alpha"))
        openApps("jarvice://subscription/apps-token-1")
        compose.onNodeWithText("Все").performClick()
        waitForText("Выбрано: 4 из 4")
        assertStored(setOf(telegram, xApp, calculator, "com.example.jarvice"))

        compose.onNodeWithText("Снять").performClick()
        waitForText("Выбрано: 0 из 4")
        assertStored(emptySet<String>())
        assertEquals(listOf(false, false, false, false), checkboxes())

        compose.onNodeWithText("По умолчанию").performClick()
        waitForText("Выбрано: 2 из 4")
        assertStored(setOf(telegram, xApp))

        // Unchecked apps sort last: Calculator's box is the third, then the second
        compose.onAllNodes(isToggleable())[2].performClick()
        waitForText("Выбрано: 3 из 4")
        compose.onAllNodes(isToggleable())[1].performClick()
        waitForText("Выбрано: 2 из 4")
        assertStored(setOf(calculator, xApp))

        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText("Подписка").performClick()
        waitForText("Alpha")
        compose.onNodeWithText("Подключить").performScrollTo().performClick()
        repeat(100) {
            if (shadowOf(context).peekNextStartedService() == null) {
                Thread.sleep(100)
                compose.waitForIdle()
            }
        }
        val allowed = shadowOf(context).nextStartedService
            .getStringArrayListExtra("com.example.jarvice.vpn.EXTRA_ALLOWED_APPS")
        assertEquals(setOf(calculator, xApp), allowed!!.toSet())
    }
}
