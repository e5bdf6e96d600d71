/*
 * Runs the app's only screen: it loads a subscription link, lists the servers it yields, and
 * starts or stops the VPN through one of two services. onCreate builds the stores and API client
 * before setContent, and the composable keeps its values in separate MutableState holders that it
 * hands to helper functions such as loadSubscription, vpnPermissionAndStart and subscriptionInit,
 * which write results back into them. Links from onNewIntent reach the UI through
 * incomingSubscriptionUrls. VPN state broadcasts are turned into vpnStateEvents by a receiver that
 * lives only between onStart and onStop. Links that are pasted, scanned or loaded from the field
 * are checked by normalizeSubscriptionUrl before any request.
 */
package com.example.jarvice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.DeviceIdentityStore
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionApi
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.subscription.SubscriptionStore
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.SingBoxManager
import com.example.jarvice.vpn.VpnStateStore
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * The lateinit stores are assigned in onCreate before setContent, so the composable and the
 * helpers it calls can use them freely, while onStart still checks isInitialized before reading
 * vpnStateStore.
 */
class MainActivity : ComponentActivity() {

    /**
     * These are internal rather than private, so code elsewhere in the module can reach them
     * through the activity reference that the composable passes around.
     */
    internal lateinit var store: SubscriptionStore
    internal lateinit var api: SubscriptionApi
    internal lateinit var serverSelectionStore: ServerSelectionStore
    /**
     * Used only to build api in onCreate, so it must be created first.
     */
    private lateinit var deviceIdentityStore: DeviceIdentityStore
    internal lateinit var appSelectionStore: AppSelectionStore
    internal lateinit var vpnStateStore: VpnStateStore
    /**
     * These fields hold the VPN start that waits for user consent; null config means no start is
     * waiting, and the launcher treats a blank config the same way.
     */
    internal var pendingVpnConfig: String? = null
    internal var pendingAllowedApps: ArrayList<String> = arrayListOf()
    internal var pendingServerId: String = ""
    /**
     * startJarviceVpn compares the core only against "mihomo", so this default and any other value
     * select JarviceVpnService.
     */
    internal var pendingVpnCore: String = "sing_box"

    /**
     * Runs only after a consented start has been handed to startJarviceVpn, and is then dropped by
     * the launcher.
     */
    internal var onVpnPermissionGranted: (() -> Unit)? = null
    /**
     * The result is ignored, so the app carries on whether notifications are granted or not;
     * registering as a field initializer satisfies the rule that launchers exist before the
     * activity is started.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * With no replay and one buffer slot, tryEmit from onNewIntent never suspends; with no
     * collector the link is simply dropped, and with a full buffer tryEmit returns false and the
     * link is lost.
     */
    internal val incomingSubscriptionUrls = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1
    )
    /**
     * Same buffering as above: a state pushed while nothing collects is not kept, so the UI relies
     * on onStart and the resume check to catch up.
     */
    internal val vpnStateEvents = MutableSharedFlow<Boolean>(
        replay = 0,
        extraBufferCapacity = 1
    )
    /**
     * Guards both directions, because unregistering a receiver that is not registered throws and
     * registering twice would deliver each broadcast twice.
     */
    private var vpnStateReceiverRegistered = false
    /**
     * Translates the service's state broadcast into vpnStateEvents; it runs on the main thread, so
     * it uses the non-suspending tryEmit.
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "com.example.jarvice.vpn.STATE_CHANGED") {
                return
            }

            // A broadcast without the extra counts as disconnected.
            val connected = intent.getBooleanExtra("connected", false)
            vpnStateEvents.tryEmit(connected)
        }
    }

    /**
     * Consumes what requestVpnPermissionAndStart parked. The config and callback are cleared after
     * every result, so a later result cannot replay an old start. The allowed apps, server id and
     * core are left as they were. The VPN starts only if the user consented.
     */
    internal val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val config = pendingVpnConfig
            // A blank config also skips the start, which covers a fresh activity instance whose
            // parked fields are back at their defaults.
            if (result.resultCode == RESULT_OK && !config.isNullOrBlank()) {
                startJarviceVpn(config, pendingAllowedApps, pendingServerId, pendingVpnCore)
                onVpnPermissionGranted?.invoke()
            }

            pendingVpnConfig = null
            onVpnPermissionGranted = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launching here is allowed because the launcher was registered when the field was
        // initialised.
        requestNotificationPermissionIfNeeded()
        // Runs before any UI exists, so no VPN start from the screen can precede it.
        SingBoxManager.init(this)
        store = SubscriptionStore(this)
        serverSelectionStore = ServerSelectionStore(applicationContext)
        deviceIdentityStore = DeviceIdentityStore(applicationContext)
        // The API client takes the identity store, so this line must stay after
        // deviceIdentityStore is assigned.
        api = SubscriptionApi(deviceIdentityStore)
        appSelectionStore = AppSelectionStore(applicationContext)
        vpnStateStore = VpnStateStore(applicationContext)

        // Only logs the native library version; a failure is logged and onCreate carries on.
        try {
            Log.d("JarviceLibbox", "libbox version: " + Libbox.version())
        } catch (e: Exception) {
            Log.e("JarviceLibbox", "libbox error", e)
        }

        setContent {
            val activity = this@MainActivity

            // Each value is kept both as a MutableState object, which the helpers receive and
            // write, and as a delegated var, which composition reads and lambdas assign.
            val subscriptionUrlState = remember { mutableStateOf("") }
            var subscriptionUrl by subscriptionUrlState
            val subscriptionOverviewState = remember { mutableStateOf<SubscriptionOverview?>(null) }
            var subscriptionOverview by subscriptionOverviewState
            val profilesState = remember { mutableStateOf<List<ConnectionProfile>>(emptyList()) }
            var profiles by profilesState
            val serversState = remember { mutableStateOf<List<ServerInfo>>(emptyList()) }
            var servers by serversState
            val isLoadingState = remember { mutableStateOf(false) }
            var isLoading by isLoadingState
            val errorMessageState = remember { mutableStateOf("") }
            var errorMessage by errorMessageState
            val statusMessageState = remember { mutableStateOf<String?>("") }
            val statusMessage by statusMessageState
            val appUpdateState = remember { mutableStateOf<AppUpdate?>(null) }
            val appUpdate by appUpdateState
            val showUpdateDialogState = remember { mutableStateOf(false) }
            var showUpdateDialog by showUpdateDialogState
            val isUpdateDownloadingState = remember { mutableStateOf(false) }
            val isUpdateDownloading by isUpdateDownloadingState
            val updateProgressState = remember { mutableFloatStateOf(0f) }
            val updateProgress by updateProgressState
            // Only the scanner flag and vpnActionPending survive recreation; every other value
            // here starts again from its default.
            var showQrScanner by rememberSaveable { mutableStateOf(false) }
            val vpnConnectedState = remember { mutableStateOf(false) }
            var vpnConnected by vpnConnectedState
            // True from a disconnect tap until a state broadcast arrives or the 1800 ms re-check
            // runs; while it is true, the resume check leaves vpnConnected alone.
            var vpnActionPending by rememberSaveable { mutableStateOf(false) }
            val lifecycleOwner = LocalLifecycleOwner.current

            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // The delayed block reads vpnActionPending when it runs, 700 ms after
                        // ON_RESUME, not at the moment of the event, so a disconnect tapped in
                        // that window still suppresses the update.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!vpnActionPending) {
                                // isJarviceVpnActive reports any network with VPN transport, so a
                                // VPN from another app also counts as connected here.
                                vpnConnected = activity.vpnStateStore.isConnected() || activity.isJarviceVpnActive()
                            }
                            Log.e("JarviceVPN", "resume vpnConnected=$vpnConnected")
                        }, 700L)
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer does not cancel a resume check already posted to the
                // handler.
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            val selectedServerIdState = remember { mutableStateOf("") }
            var selectedServerId by selectedServerIdState
            val downloadedMbState = remember { mutableStateOf(0.0) }
            val downloadedMb by downloadedMbState
            val totalMbState = remember { mutableStateOf(0.0) }
            val totalMb by totalMbState

            fun refreshServerPings() {
                val currentProfiles = profiles
                if (currentProfiles.isEmpty()) {
                    errorMessage = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443"
                    return
                }

                // Every row shows a placeholder ping before any result arrives; currentProfiles is
                // captured first, so a reload during this round does not change which profiles are
                // pinged.
                servers = servers.map { it.copy(ping = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430...") }

                // Each profile is pinged in its own child coroutine
                activity.lifecycleScope.launch {
                    currentProfiles.forEach { profile ->
                        launch {
                            activity.refreshServerPing(profile, serversState)
                        }
                    }
                }
            }

            // Rejects anything normalizeSubscriptionUrl rejects. Old data is cleared before the
            // request; LoadSubscription.kt saves the URL, restores the selection and resets
            // isLoading after either outcome.
            fun loadSubscription(rawUrl: String) {
                val normalizedUrl = activity.normalizeSubscriptionUrl(rawUrl)
                if (normalizedUrl.isNullOrBlank()) {
                    errorMessage = "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice"
                    return
                }

                isLoading = true
                errorMessage = ""
                // Clearing here keeps servers of the previous link from showing next to the new
                // one while the request runs.
                subscriptionOverview = null
                profiles = emptyList()
                servers = emptyList()

                // The lifecycleScope is also passed in, so work the helper starts is cancelled
                // with the activity.
                activity.lifecycleScope.launch {
                    activity.loadSubscription(
                        activity.lifecycleScope,
                        normalizedUrl,
                        isLoadingState,
                        errorMessageState,
                        subscriptionOverviewState,
                        profilesState,
                        serversState,
                        selectedServerIdState,
                        statusMessageState
                    )
                }
            }

            // Uses the selected profile, else the first one. vpnPermissionAndStart re-reads
            // vpnConnected after the start or the consent; later broadcasts overwrite it.
            fun requestVpnPermissionAndStart() {
                // Example: with profiles a and b and selectedServerId "" or "z", profile a is
                // used; with no profiles the error is set and isLoading stays unchanged.
                val profile = profiles.firstOrNull { it.id == selectedServerId } ?: profiles.firstOrNull()
                if (profile == null) {
                    errorMessage = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445"
                    return
                }

                isLoading = true
                errorMessage = ""

                activity.lifecycleScope.launch {
                    vpnPermissionAndStart(
                        activity,
                        profile.id,
                        profile,
                        vpnConnectedState,
                        errorMessageState,
                        isLoadingState
                    )
                }
            }

            // The constant key starts this collector once for the composition's lifetime; each
            // event also ends a pending disconnect, so a broadcast can settle the state before the
            // 1800 ms re-check.
            LaunchedEffect("vpn-state") {
                activity.vpnStateEvents.collect { connected ->
                    vpnActionPending = false
                    vpnConnected = connected
                }
            }

            // A deep link in the launching intent takes precedence over the last saved URL;
            // subscriptionInit then loads the links delivered through onNewIntent.
            LaunchedEffect(Unit) {
                subscriptionInit(
                    activity,
                    appUpdateState,
                    showUpdateDialogState,
                    subscriptionUrlState,
                    errorMessageState,
                    isLoadingState,
                    subscriptionOverviewState,
                    profilesState,
                    serversState,
                    selectedServerIdState,
                    statusMessageState
                )
            }

            // Reloads the subscription every 4 hours while a URL is set
            LaunchedEffect(subscriptionUrl) {
                // subscriptionUrl also changes on every edit in the text field, and each change
                // cancels the running effect and starts it again with the new value.
                subscriptionRefresh(
                    activity,
                    subscriptionUrlState,
                    errorMessageState,
                    isLoadingState,
                    subscriptionOverviewState,
                    profilesState,
                    serversState,
                    selectedServerIdState,
                    statusMessageState
                )
            }

            // The dialog needs both the flag and an update, so clearing either one hides it.
            if (showUpdateDialog && appUpdate != null) {
                AlertDialog(
                    onDismissRequest = { showUpdateDialog = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                activity.lifecycleScope.launch {
                                    // appUpdate is read again when the coroutine runs, so an
                                    // update cleared in the meantime skips the download.
                                    appUpdate ?: return@launch
                                    updateDownload(
                                        activity,
                                        isUpdateDownloadingState,
                                        updateProgressState,
                                        downloadedMbState,
                                        totalMbState,
                                        appUpdateState
                                    )
                                }
                            },
                            enabled = !isUpdateDownloading
                        ) {
                            // While a download runs, the button is disabled and its label changes,
                            // which blocks a second download from the same dialog.
                            Text(
                                if (isUpdateDownloading) {
                                    "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..."
                                } else {
                                    "\u0421\u043a\u0430\u0447\u0430\u0442\u044c"
                                }
                            )
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) {
                            Text("\u041f\u043e\u0437\u0436\u0435")
                        }
                    },
                    title = {
                        Text("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435")
                    },
                    text = {
                        Column {
                            // A missing message shows as empty text rather than hiding the column.
                            Text(appUpdate?.message ?: "")
                            if (isUpdateDownloading) {
                                Spacer(Modifier.height(16.dp))
                                LinearProgressIndicator(
                                    progress = { updateProgress },
                                    modifier = Modifier.fillMaxWidth().height(8.dp)
                                )
                                Spacer(Modifier.height(8.dp))
                                // Example: progress 0.427 with 12.34 of 29.0 MB gives "42% · 12.3
                                // / 29.0 MB"; toInt truncates, so 0.999 shows 99%. With no known
                                // total only the percent is shown, and format uses the default
                                // locale, so the decimal separator can be a comma.
                                val progressLabel = if (totalMb > 0.0) {
                                    val percent = (updateProgress * 100f).toInt()
                                    "$percent% \u00b7 ${"%.1f".format(downloadedMb)} / ${"%.1f".format(totalMb)} MB"
                                } else {
                                    "${(updateProgress * 100f).toInt()}%"
                                }
                                Text(progressLabel)
                            }
                        }
                    }
                )
            }

            // The arguments are positional, so their order, the lambdas above all, must match
            // MainScreen's parameter order exactly.
            MainScreen(
                subscriptionUrl,
                { subscriptionUrl = it },
                { showQrScanner = true },
                // Subscription link pasted from the clipboard
                { pastedUrl ->
                    val normalizedUrl = activity.normalizeSubscriptionUrl(pastedUrl)
                    // A valid pasted link replaces the field text and loads at once; an invalid
                    // one only sets an error and keeps the current link.
                    if (!normalizedUrl.isNullOrBlank()) {
                        subscriptionUrl = normalizedUrl
                        loadSubscription(normalizedUrl)
                    } else {
                        errorMessage = "\u0412 \u0431\u0443\u0444\u0435\u0440\u0435 \u043d\u0435\u0442 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice"
                    }
                },
                subscriptionOverview,
                servers,
                isLoading,
                errorMessage,
                statusMessage,
                vpnConnected,
                selectedServerId,
                { serverId ->
                    selectedServerId = serverId
                    // The selection shows at once and is saved in the background, so a quick exit
                    // can lose the saved value while the UI already showed it.
                    activity.lifecycleScope.launch {
                        activity.serverSelectionStore.saveSelectedServerId(serverId)
                    }
                },
                { loadSubscription(subscriptionUrl) },
                {
                    // Clearing the flag first lets the resume check and the next broadcast update
                    // vpnConnected again.
                    vpnActionPending = false
                    requestVpnPermissionAndStart()
                },
                {
                    // The UI shows disconnected at once and the stored state is written before the
                    // stop intents go out, so a resume check in the meantime reads disconnected
                    // from the store.
                    vpnActionPending = true
                    vpnConnected = false
                    activity.vpnStateStore.saveDisconnected()
                    activity.stopJarviceVpn()
                    // Re-read the real VPN state once the services had time to stop
                    Handler(Looper.getMainLooper()).postDelayed({
                        vpnActionPending = false
                        // If a VPN network still exists after 1800 ms, the UI switches back to
                        // connected.
                        vpnConnected = activity.vpnStateStore.isConnected() || activity.isJarviceVpnActive()
                    }, 1800L)
                },
                { refreshServerPings() },
                {
                    activity.lifecycleScope.launch {
                        activity.checkForUpdate(appUpdateState, showUpdateDialogState)
                    }
                },
                {
                    activity.lifecycleScope.launch {
                        activity.clearSessionState(
                            subscriptionUrlState,
                            subscriptionOverviewState,
                            profilesState,
                            serversState,
                            selectedServerIdState,
                            errorMessageState,
                            vpnConnectedState
                        )
                    }
                }
            )

            if (showQrScanner) {
                QrScannerScreen(
                    { rawValue ->
                        showQrScanner = false
                        val normalizedUrl = activity.normalizeSubscriptionUrl(rawValue)
                        if (!normalizedUrl.isNullOrBlank()) {
                            subscriptionUrl = normalizedUrl
                            loadSubscription(normalizedUrl)
                        } else {
                            errorMessage = "\u0412 QR-\u043a\u043e\u0434\u0435 \u043d\u0435\u0442 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 Jarvice"
                        }
                    },
                    {
                        showQrScanner = false
                    }
                )
            }
        }
    }

    /**
     * The receiver is registered before the stored state is pushed, so broadcasts after this point
     * also reach vpnStateEvents.
     */
    override fun onStart() {
        super.onStart()
        registerVpnStateReceiver()
        if (::vpnStateStore.isInitialized) {
            vpnStateEvents.tryEmit(vpnStateStore.isConnected())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent see the new link rather than the
        // launching one.
        setIntent(intent)
        val subscriptionUrl = parseSubscriptionIntent(intent)
        if (subscriptionUrl != null) {
            // Only links that parse are emitted; anything else from a new intent is ignored.
            incomingSubscriptionUrls.tryEmit(subscriptionUrl)
        }
    }

    override fun onStop() {
        // Unregistered before super.onStop, so no state broadcast is handled once the activity
        // stops; onStart pushes the stored state again.
        unregisterVpnStateReceiver()
        super.onStop()
    }

    private fun registerVpnStateReceiver() {
        if (vpnStateReceiverRegistered) return

        val filter = IntentFilter("com.example.jarvice.vpn.STATE_CHANGED")

        // Android 13 and later accept the export flag; NOT_EXPORTED keeps broadcasts sent from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                vpnStateReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(vpnStateReceiver, filter)
        }

        vpnStateReceiverRegistered = true
    }

    private fun unregisterVpnStateReceiver() {
        if (!vpnStateReceiverRegistered) return

        // Any failure is swallowed and the flag is reset anyway, so the next onStart registers
        // again.
        try {
            unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {
        }

        vpnStateReceiverRegistered = false
    }

    internal fun startJarviceVpn(
        config: String,
        allowedApps: ArrayList<String>,
        serverId: String,
        core: String
    ) {
        Log.d("JarviceVPN", "startJarviceVpn core=$core")

        // The two services take different intents: mihomo gets the config and app list under plain
        // keys with no action and no server id, while sing-box gets a START action and namespaced
        // extras that include the server id.
        if (core == "mihomo") {
            Log.e("JarviceVPN", "Mihomo core selected, starting service")
            // Only the config length is logged, never its text.
            Log.e("JarviceMihomoConfig", "mihomo config generated, length=${config.length}")
            val intent = Intent(this, MihomoVpnService::class.java)
            intent.putExtra("config", config)
            intent.putStringArrayListExtra("allowed_apps", allowedApps)
            startService(intent)
            return
        }

        val intent = Intent(this, JarviceVpnService::class.java).apply {
            action = "com.example.jarvice.vpn.START"
            putExtra("com.example.jarvice.vpn.EXTRA_CONFIG", config)
            putExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID", serverId)
            putStringArrayListExtra("com.example.jarvice.vpn.EXTRA_ALLOWED_APPS", allowedApps)
        }

        startService(intent)
    }

    /**
     * Stop is sent to both services whatever core is running, and each send has its own try, so a
     * failure on the first one does not skip the second.
     */
    internal fun stopJarviceVpn() {
        try {
            val stopIntent = Intent(this, MihomoVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.MIHOMO_STOP"
            }
            // startService can throw, for example when the system does not allow this app to start
            // a service from the background.
            startService(stopIntent)
            Log.e("JarviceVPN", "mihomo ACTION_STOP requested")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "failed to send mihomo ACTION_STOP", e)
        }

        try {
            val stopIntent = Intent(this, JarviceVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.STOP"
            }
            startService(stopIntent)
            Log.e("JarviceVPN", "sing-box ACTION_STOP requested")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "failed to send sing-box ACTION_STOP", e)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Runtime notification permission exists only from Android 13, so earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val permissionGranted = checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!permissionGranted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Only jarvice links with host add or subscription are accepted; they are tried in three ways
     * in turn: a query parameter, a full https link after the prefix, then a bare token in the
     * first path segment.
     */
    internal fun parseSubscriptionIntent(intent: Intent?): String? {
        val data = intent?.data ?: return null
        Log.d("JarviceDeepLink", "Intent data: $data")

        if (data.scheme != "jarvice") {
            return null
        }

        if (data.host != "add" && data.host != "subscription") {
            return null
        }

        // The first parameter present wins even if it is blank: with url= empty, subscription_url
        // and link are never read and parsing falls through to the path forms.
        val rawSubscriptionUrl = data.getQueryParameter("url")
            ?: data.getQueryParameter("subscription_url")
            ?: data.getQueryParameter("link")

        if (!rawSubscriptionUrl.isNullOrBlank()) {
            return normalizeSubscriptionUrl(rawSubscriptionUrl)
        }

        val rawData = data.toString()
            .removePrefix("jarvice://add/")
            .removePrefix("jarvice://subscription/")
            .trim()

        if (rawData.startsWith("https://")) {
            return normalizeSubscriptionUrl(rawData)
        }

        val token = data.pathSegments
            .firstOrNull()
            ?.trim()
            .orEmpty()

        return if (SUBSCRIPTION_TOKEN_REGEX.matches(token)) {
            "https://host-b.example/$token"
        } else {
            null
        }
    }

    internal fun normalizeSubscriptionUrl(rawValue: String): String? {
        val value = rawValue.trim()
        if (value.isBlank()) return null

        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null

        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase().orEmpty()

        if (scheme != "https") return null
        // Hosts are compared after lowercasing, so the lowercase entries in
        // ALLOWED_SUBSCRIPTION_HOSTS match any letter case in the input.
        if (host !in ALLOWED_SUBSCRIPTION_HOSTS) return null

        val token = uri.pathSegments.firstOrNull()?.trim().orEmpty()

        // A first segment such as abc, shorter than 8 characters, or one containing a dot, is
        // rejected.
        if (!SUBSCRIPTION_TOKEN_REGEX.matches(token)) return null

        return "https://$host/$token"
    }

    private fun isValidSubscriptionUrl(rawValue: String): Boolean {
        return normalizeSubscriptionUrl(rawValue) != null
    }

    /**
     * Returns true as soon as any network with VPN transport exists, whichever app owns it, and
     * false when there is none.
     */
    internal fun isJarviceVpnActive(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java)!!

        for (network in manager.allNetworks) {
            val caps = manager.getNetworkCapabilities(network)

            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }

        return false
    }

    companion object {
        /**
         * A token is 8 to 128 letters, digits, underscores or hyphens, and the anchors and
         * matches() require the whole string to fit.
         */
        private val SUBSCRIPTION_TOKEN_REGEX = Regex("^[A-Za-z0-9_-]{8,128}$")

        private val ALLOWED_SUBSCRIPTION_HOSTS = setOf(
            "host-a.example",
            "host-b.example",
            "host-c.example",
            "host-d.example"
        )
    }
}
