package com.example.jarvice

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.jarvice.subscription.ServerSelectionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * After other Compose tests in the same JVM, the test clock may run hours ahead and fire the
 * 4-hour refresh between the pick and its save: pom.xml runs it in a JVM of its own.
 */
class ServerPickTest : JarviceTest() {

    @Test
    fun pickedServerIsStoredAndRestored() {
        subscription("pick-token-1", server("Alpha"), server("Beta"))
        launch("jarvice://subscription/pick-token-1")
        // The load stores its own pick of the first server before it ends
        waitForText("Данные подписки обновлены")
        compose.onNodeWithText("Beta").performScrollTo().performClick()
        settle { runBlocking { ServerSelectionStore(context).selectedServerIdFlow.first() }.endsWith("-1") }
        assertTrue(runBlocking { ServerSelectionStore(context).selectedServerIdFlow.first() }.endsWith("-1"))

        launch()
        waitForText("Данные подписки обновлены")
        compose.onNode(hasText("Beta") and isSelectable()).assertIsSelected()
    }
}
