package com.example.jarvice

import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.properties.ReadOnlyProperty

/**
 * Starts MainActivity as Android would, with the backend stand-in up and every store empty.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
abstract class JarviceTest {
    /**
     * Compose's main dispatcher is made once per JVM. It keeps the first test's Choreographer,
     * which Robolectric replaces for each test, and a dispatch it scheduled may have been dropped
     * with the last test's looper queue: either way Compose would never get idle again. This runs
     * before the Compose rule first waits for idle.
     */
    @get:Rule(order = 0)
    val freshComposeDispatcher = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                mapOf(
                    "choreographer" to Choreographer.getInstance(),
                    "scheduledTrampolineDispatch" to false,
                    "scheduledFrameDispatch" to false
                ).forEach { (name, value) ->
                    AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
                        .set(dispatcher, value)
                }
                // Runs what the dropped dispatch left queued, such as the snapshot manager's notice
                dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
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
        scenario.onActivity { current = it }
        compose.waitForIdle()
        return current
    }

    private lateinit var current: MainActivity

    /** Types into the focused field, then takes the focus away: a blinking cursor keeps Compose busy */
    fun type(node: SemanticsNodeInteraction, text: String, replace: Boolean = false) {
        if (replace) node.performTextReplacement(text) else node.performTextInput(text)
        current.currentFocus?.clearFocus()
        compose.waitForIdle()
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
