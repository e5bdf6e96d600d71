package com.example.jarvice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jarvice.apps.ApplicationsScreen
import com.example.jarvice.settings.UiSettingsStore
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.launch

private class Palette(val background: Color, val card: Color, val accent: Color, val text: Color, val muted: Color, val error: Color)

private val darkPalette = Palette(Color(0xFF10141C), Color(0xFF1B2230), Color(0xFF4C9AFF), Color(0xFFF2F4F8), Color(0xFF9AA4B2), Color(0xFFFF7A7A))
private val lightPalette = Palette(Color(0xFFF4F6FA), Color(0xFFFFFFFF), Color(0xFF1E5BD8), Color(0xFF14181F), Color(0xFF5B6472), Color(0xFFC62828))

/**
 * The app's screen: the subscription and its servers, the apps that go through the VPN, and the
 * settings (dark theme and VPN core), one tab each. Arguments are positional in MainActivity.
 */
@Composable
fun MainScreen(
    subscriptionUrl: String,
    onSubscriptionUrlChange: (String) -> Unit,
    onScanQr: () -> Unit,
    onPasteSubscription: (String) -> Unit,
    overview: SubscriptionOverview?,
    servers: List<ServerInfo>,
    isLoading: Boolean,
    errorMessage: String,
    statusMessage: String?,
    vpnConnected: Boolean,
    selectedServerId: String,
    onSelectServer: (String) -> Unit,
    onLoadSubscription: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onPing: () -> Unit,
    onCheckUpdate: () -> Unit,
    onClear: () -> Unit
) {
    val context = LocalContext.current
    val settings = remember(context) { UiSettingsStore(context.applicationContext) }
    val darkTheme by settings.darkThemeFlow.collectAsState(initial = true)
    val palette = if (darkTheme) darkPalette else lightPalette
    var tab by rememberSaveable { mutableIntStateOf(0) }

    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
        Column(Modifier.fillMaxSize().background(palette.background)) {
            TabRow(selectedTabIndex = tab, containerColor = palette.card, contentColor = palette.text) {
                listOf("Подписка", "Приложения", "Настройки").forEachIndexed { index, title ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                }
            }
            Box(Modifier.padding(16.dp)) {
                when (tab) {
                    0 -> {
                        val clipboard = LocalClipboardManager.current
                        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedTextField(
                                value = subscriptionUrl,
                                onValueChange = onSubscriptionUrlChange,
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Ссылка подписки") },
                                singleLine = true
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                ActionButton("Вставить", palette) { onPasteSubscription(clipboard.getText()?.text.orEmpty()) }
                                ActionButton("QR-код", palette, onScanQr)
                                ActionButton("Загрузить", palette, onLoadSubscription)
                            }
                            if (isLoading) Text("Загрузка...", color = palette.muted)
                            if (errorMessage.isNotBlank()) Text(errorMessage, color = palette.error)
                            if (!statusMessage.isNullOrBlank()) Text(statusMessage, color = palette.muted)
                            Text(
                                if (vpnConnected) "VPN подключён" else "VPN отключён",
                                color = if (vpnConnected) palette.accent else palette.muted,
                                fontWeight = FontWeight.Bold
                            )
                            if (overview != null) OverviewCard(overview, palette)
                            servers.forEach { server ->
                                val selected = server.id == selectedServerId
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(if (selected) palette.accent.copy(alpha = 0.25f) else palette.card, RoundedCornerShape(12.dp))
                                        .selectable(selected = selected, onClick = { onSelectServer(server.id) })
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Text(server.flag, fontSize = 18.sp)
                                    Text(server.name, color = palette.text, modifier = Modifier.weight(1f))
                                    Text(server.ping, color = palette.muted)
                                    if (selected) Text("✓", color = palette.accent, fontWeight = FontWeight.Bold)
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (vpnConnected) {
                                    ActionButton("Отключить", palette, onDisconnect)
                                } else {
                                    ActionButton("Подключить", palette, onConnect)
                                }
                                ActionButton("Пинг", palette, onPing)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = onCheckUpdate) { Text("Проверить обновление", color = palette.text) }
                                OutlinedButton(onClick = onClear) { Text("Очистить", color = palette.text) }
                            }
                        }
                    }
                    1 -> ApplicationsScreen(palette.card, palette.accent, palette.text, palette.muted)
                    else -> SettingsTab(palette, settings, darkTheme)
                }
            }
        }
    }
}

@Composable
private fun OverviewCard(overview: SubscriptionOverview, palette: Palette) {
    Column(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(overview.statusLabel.ifBlank { overview.status }, color = palette.text, fontWeight = FontWeight.Bold)
        overview.expiresAt?.let { Text("Действует до: $it", color = palette.muted) }
        Text("Трафик: ${overview.trafficUsedGb} из ${overview.trafficLimitGb} ГБ", color = palette.muted)
        Text("Устройства: ${overview.connectedDevicesCount} из ${overview.deviceLimit}", color = palette.muted)
        overview.connectedDevices.forEach { device ->
            Text("• ${device.deviceModel} (${device.platform})", color = palette.text)
        }
        if (overview.connectedServers.isNotEmpty()) {
            Text(
                "Серверы: " + overview.connectedServers.joinToString { "${it.flag} ${it.name}".trim() },
                color = palette.muted
            )
        }
    }
}

@Composable
private fun SettingsTab(palette: Palette, settings: UiSettingsStore, darkTheme: Boolean) {
    val scope = rememberCoroutineScope()
    val core by settings.vpnCoreFlow.collectAsState(initial = UiSettingsStore.CORE_SING_BOX)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Тёмная тема", color = palette.text, modifier = Modifier.weight(1f))
            Switch(checked = darkTheme, onCheckedChange = { scope.launch { settings.saveDarkTheme(it) } })
        }
        Text("Ядро VPN", color = palette.text, fontWeight = FontWeight.Bold)
        listOf(UiSettingsStore.CORE_SING_BOX to "sing-box", UiSettingsStore.CORE_MIHOMO to "mihomo").forEach { (value, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(selected = core == value, onClick = { scope.launch { settings.saveVpnCore(value) } }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = core == value, onClick = null)
                Text(label, color = palette.text)
            }
        }
    }
}

@Composable
private fun ActionButton(text: String, palette: Palette, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.White)
    ) {
        Text(text)
    }
}
