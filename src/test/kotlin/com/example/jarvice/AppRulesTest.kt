package com.example.jarvice

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.apps.ApplicationsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppRulesTest : JarviceTest() {

    private fun install(packageName: String, label: String) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val activity = ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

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
