package com.example.jarvice

import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.apps.ApplicationsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AppRulesTest : JarviceTest() {

    @Test
    fun knownPackagesAndLabelsAreOnByDefault() {
        install("com.whatsapp", "Chat")
        install("org.one", "YouTube Vanced")
        install("org.two", "x")
        install("org.three", "Xylophone")
        install("org.four", "  ")
        val apps = ApplicationsRepository(context).getInstalledApps()
        assertEquals(listOf("Chat", "Jarvice", "x", "Xylophone", "YouTube Vanced"), apps.map { it.name })
        assertEquals(listOf(true, false, true, false, true), apps.map { it.enabledByDefault })
    }

    @Test
    fun defaultsAreSeededOnceAndClearingKeepsThemAway() = runBlocking {
        install("org.telegram.messenger", "Telegram")
        install("org.other", "Notes")
        val store = AppSelectionStore(context)
        store.ensureDefaultSelection()
        assertEquals(setOf("org.telegram.messenger"), store.selectedAppsFlow.first())

        store.setAppEnabled("org.other", true)
        store.setAppEnabled("org.telegram.messenger", false)
        assertEquals(setOf("org.other"), store.selectedAppsFlow.first())

        store.clearSelectedApps()
        store.ensureDefaultSelection()
        assertEquals(emptySet<String>(), store.selectedAppsFlow.first())
    }
}
