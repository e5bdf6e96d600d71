package com.example.jarvice

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class SubscriptionTest : JarviceTest() {

    /**
     * These messages are matched in full by waitForText, so any change to the app's wording must
     * be mirrored here.
     */
    private val invalidLink = "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice"
    private val noLinkInClipboard = "\u0412 \u0431\u0443\u0444\u0435\u0440\u0435 \u043d\u0435\u0442 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice"
    private val loadFirst = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443"

    /**
     * hasSetTextAction must match a single node, the URL field. type clears the focus afterwards
     * so Compose can go idle before the click.
     */
    private fun typeAndLoad(url: String) {
        type(compose.onNode(hasSetTextAction()), url)
        compose.onNodeWithText("Загрузить").performClick()
    }

    @Test
    fun typedUrlLoadsServersAndOverviewAndIsStoredForTheNextLaunch() {
        val url = subscription("typed-token-1", server("Alpha"), server("Beta"))
        launch()
        typeAndLoad(url)
        waitForText("Beta")
        // Besides the server list, the loaded data shows a summary of servers, used devices, and
        // the device the test runs on as Robolectric reports it.
        waitForText("Серверы: Alpha, Beta")
        waitForText("Устройства: 1 из 3")
        waitForText("• Robolectric robolectric (Android)")
        assertEquals(url, runBlocking { SubscriptionStore(context).subscriptionUrlFlow.first() })

        // A plain relaunch must reload the stored URL and list its servers again.
        launch()
        waitForText("Alpha")
    }

    @Test
    fun invalidTypedUrlShowsItsErrorAndLoadsNothing() {
        subscription("typed-token-2", server("Alpha"))
        launch()
        // The http scheme fails normalisation, so nothing is fetched and the stored URL stays
        // empty.
        typeAndLoad("http://host-a.example/typed-token-2")
        waitForText(invalidLink)
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        assertEquals("", runBlocking { SubscriptionStore(context).subscriptionUrlFlow.first() })
    }

    @Test
    fun pasteLoadsTheClipboardLinkOrShowsItsError() {
        val url = subscription("pasted-token", server("Gamma"))
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        launch()
        // Clipboard text without a link shows the clipboard error. The same URL padded with spaces
        // is trimmed, loaded, and shown in the field.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just text"))
        compose.onNodeWithText("Вставить").performClick()
        waitForText(noLinkInClipboard)

        clipboard.setPrimaryClip(ClipData.newPlainText("", " $url "))
        compose.onNodeWithText("Вставить").performClick()
        waitForText("Gamma")
        compose.onNodeWithText(url).assertExists()
    }

    @Test
    fun deepLinksLoadAtLaunchAndThroughOnNewIntent() {
        subscription("launch-token", server("Delta"))
        subscription("second-token", server("Epsilon"))
        // The launch link passes a host-c URL in url; the later token-only link expands to host-b,
        // which the field must show.
        val activity = launch("jarvice://add?url=https://host-c.example/launch-token")
        val launchIntent = activity.intent
        waitForText("Delta")
        // The collector of new links starts once the first load is done
        waitForText("Данные подписки обновлены")
        // onNewIntent is protected, so reflection calls it on the live activity as a second VIEW
        // intent would arrive.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse("jarvice://subscription/second-token"), context, MainActivity::class.java))
        waitForText("Epsilon")
        compose.onNodeWithText("https://host-b.example/second-token").assertExists()
        // ActivityScenario finds its activity by the launching intent
        activity.intent = launchIntent
    }

    @Test
    fun emptySubscriptionSaysSo() {
        launch()
        // The token is registered with no servers, so the load succeeds but yields an empty list.
        typeAndLoad(subscription("empty-token-1"))
        waitForText("В подписке нет серверов")
    }

    @Test
    fun pingShowsConnectTimeForListeningServersAndDashOtherwise() {
        launch()
        // Pinging before any load shows the load-first message instead.
        compose.onNodeWithText("Пинг").performScrollTo().performClick()
        waitForText(loadFirst)

        // Binding and closing a socket yields a port with nothing listening, while the open socket
        // keeps listening for the whole block. Later the closed port is bound again, so a second
        // ping must show times for both servers.
        val closedPort = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { open ->
            typeAndLoad(subscription("ping-token-1", server("Open", open.localPort), server("Closed", closedPort)))
            // The closed port shows a dash and the open one a time ending in " ms".
            waitForText("—")
            waitForText(" ms", substring = true)
            ServerSocket(closedPort).use {
                compose.onNodeWithText("Пинг").performScrollTo().performClick()
                // This waits until exactly two nodes show " ms", meaning both servers now answer.
                compose.waitUntil(10_000) {
                    compose.onAllNodes(hasText(" ms", substring = true)).fetchSemanticsNodes().size == 2
                }
            }
        }
    }
}
