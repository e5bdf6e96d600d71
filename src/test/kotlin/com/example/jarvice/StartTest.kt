/*
 * Checks a cold start with a subscription URL already stored and a newer build on the backend.
 * With no user action, MainActivity must show the subscription screen, request POST_NOTIFICATIONS,
 * reload the saved URL's servers into the list and field, and show the update text. The URL is
 * saved before launch so startup reads it from the store.
 */
package com.example.jarvice

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import com.example.jarvice.host.BackendStandIn
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : JarviceTest() {

    @Test
    fun startShowsScreenAsksNotificationsReloadsSavedUrlAndChecksForUpdate() {
        val url = subscription("saved-token-1", server("Alpha"))
        runBlocking { SubscriptionStore(context).saveSubscriptionUrl(url) }
        backend.update = BackendStandIn.Update(35, "New build 35", null)

        val activity = launch()

        compose.onNodeWithText("Подписка").assertExists()
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in requested)
        waitForText("New build 35")
        waitForText("Alpha")
        compose.onNodeWithText(url).assertExists()
    }
}
