package com.example.jarvice

import org.junit.Test

/**
 * Moves the test clock 4 hours ahead, which the next tests of the same JVM would inherit: pom.xml
 * runs it in a JVM of its own.
 */
class SubscriptionRefreshTest : JarviceTest() {

    @Test
    fun subscriptionRefreshesEveryFourHours() {
        val url = subscription("refresh-token", server("Zeta"))
        launch(url.replace("https://host-a.example/", "jarvice://subscription/"))
        waitForText("Zeta")
        subscription("refresh-token", server("Eta"))
        compose.mainClock.advanceTimeBy(4 * 60 * 60 * 1000L + 1000L)
        waitForText("Eta")
    }
}
