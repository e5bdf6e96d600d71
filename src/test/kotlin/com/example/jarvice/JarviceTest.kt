package com.example.jarvice

import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.jarvice.host.BackendStandIn
import com.example.jarvice.host.ShadowTunBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.properties.ReadOnlyProperty

/**
 * Starts MainActivity as Android would, with the backend stand-in up and every store empty.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
abstract class JarviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var backend: BackendStandIn
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun startBackend() {
        // The DataStores outlive a test inside one sandbox
        listOf(
            "apps.AppSelectionStoreKt" to "appSelectionDataStore",
            "settings.UiSettingsStoreKt" to "uiSettingsDataStore",
            "subscription.SubscriptionStoreKt" to "subscriptionDataStore",
            "subscription.ServerSelectionStoreKt" to "serverSelectionDataStore",
            "subscription.DeviceIdentityStoreKt" to "deviceIdentityDataStore"
        ).forEach { (facade, name) ->
            val field = Class.forName("com.example.jarvice.$facade").getDeclaredField("$name\$delegate")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val delegate = field.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>
            runBlocking { delegate.getValue(context, String::length).edit { it.clear() } }
        }
        backend = BackendStandIn()
    }

    @After
    fun stopBackend() {
        scenarios.forEach { it.close() }
        backend.close()
    }

    fun launch(link: String? = null): MainActivity {
        scenarios.forEach { it.close() }
        scenarios.clear()
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        scenarios.add(scenario)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    /** Waits for work that resumes on the main looper, such as the activity's coroutines */
    fun settle(done: () -> Boolean) {
        repeat(100) {
            if (!done()) {
                Thread.sleep(100)
                compose.waitForIdle()
            }
        }
    }

    fun waitForText(text: String, substring: Boolean = false) {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** A launcher app, as the package manager lists it */
    fun install(packageName: String, label: String) {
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

    fun subscription(token: String, vararg servers: BackendStandIn.Server): String {
        backend.subscriptions[token] = BackendStandIn.Subscription(servers.toList())
        return "https://host-a.example/$token"
    }

    fun server(name: String, port: Int = 1, publicKey: String? = "pbk-$name") =
        BackendStandIn.Server(name, "127.0.0.1", port, "uuid-$name", publicKey, "ab12")
}
