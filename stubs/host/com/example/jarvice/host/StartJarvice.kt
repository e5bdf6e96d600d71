// The host's part of a start. Android is not on this machine, so Robolectric stands in for it: this
// launches MainActivity as the launcher would (with the link of -Djarvice.link, if any, as the
// launching intent), with the backend stand-in up and serving one demo subscription
// (demo-token-1), lets it settle, and prints the texts that the main screen shows. Not part of the
// test run; the README gives the command.
package com.example.jarvice.host

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.jarvice.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class StartJarvice {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStandIn().use { backend ->
            backend.subscriptions["demo-token-1"] = BackendStandIn.Subscription(
                listOf(
                    BackendStandIn.Server("Amsterdam", "127.0.0.1", 8443, "demo-uuid-1", "demo-public-key"),
                    BackendStandIn.Server("Frankfurt", "127.0.0.1", 8444, "demo-uuid-2", "demo-public-key")
                )
            )
            val context = ApplicationProvider.getApplicationContext<Application>()
            val intent = Intent(context, MainActivity::class.java)
            System.getProperty("jarvice.link")?.takeIf { it.isNotBlank() }?.let {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
            }
            ActivityScenario.launch<MainActivity>(intent).use {
                repeat(50) {
                    Thread.sleep(100)
                    compose.waitForIdle()
                }
                println("==== Jarvice main screen ====")
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
