/*
 * Shows the installed apps as a scrollable list where the user searches and ticks which apps go
 * through the VPN, as the screen's own header text says. A one-shot effect loads the apps off the
 * main thread, reads the saved selection from AppSelectionStore, and fills two pieces of state
 * that the rest of the screen reads. Each user change updates the in-memory selection first, so
 * the UI reacts at once, and then saves the same change in a coroutine tied to the composition.
 * Filtering and sorting are recomputed from that state on each recomposition. Two private helpers
 * draw an app's icon and the compact action buttons.
 */
package com.example.jarvice.apps

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The four colors are passed in by the caller rather than read from a theme, and the children
 * below use only these, so the caller sets the whole palette.
 */
@Composable
fun ApplicationsScreen(
    card: Color,
    accent: Color,
    text: Color,
    muted: Color
) {
    val applicationContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Keyed on the application context, so the store is built once per context and kept across
    // recompositions; it is given the application context, not the activity context.
    val selectionStore = remember(applicationContext) { AppSelectionStore(applicationContext) }

    var searchQuery by remember { mutableStateOf("") }
    // Starts empty, and an empty list is also what shows the loading placeholder below until the
    // effect assigns the loaded apps.
    var apps by remember { mutableStateOf<List<InstalledAppInfo>>(emptyList()) }
    // Drives the checkboxes, the counter and the sort order; every change assigns a new set
    // instead of mutating this one, which is what lets Compose notice the change.
    var selectedPackages by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves before loading ends.
    LaunchedEffect(Unit) {
        // Reading the installed packages is done on the IO dispatcher; the effect resumes on its
        // own context before the results are assigned to state.
        val loadedApps = withContext(Dispatchers.IO) {
            loadInstalledApps(applicationContext)
        }

        // On first launch the selection is seeded with the apps enabled by default
        val alreadyInitialized = selectionStore.initializedFlow.first()
        // first() suspends until the flow emits and takes only that value, so store changes made
        // elsewhere later are not seen by this screen.
        val loadedSelection = if (!alreadyInitialized) {
            // The defaults are saved as well as shown, so the stored selection matches what the
            // user first sees.
            val defaults = loadedApps.filter { it.enabledByDefault }.map { it.packageName }.toSet()
            selectionStore.saveSelectedApps(defaults)
            defaults
        } else {
            selectionStore.selectedAppsFlow.first()
        }

        // Both are assigned only after the app list and the selection have been resolved, so the
        // list does not appear without its saved checkmarks.
        apps = loadedApps
        selectedPackages = loadedSelection
    }

    // Matches the query as a case-insensitive substring of either the label or the package name;
    // e.g. "goo" matches a package named com.google.maps even if its label is Maps.
    val filteredApps = apps.filter { app ->
        app.name.contains(searchQuery, ignoreCase = true) ||
            app.packageName.contains(searchQuery, ignoreCase = true)
    }
    // Selected apps sort first, then each group alphabetically by lowercased name; e.g. with Maps
    // selected and Camera and Browser not, the order is Maps, Browser, Camera. Ticking an app
    // moves it into the top group on the next recomposition, and Locale.ROOT keeps the lowercasing
    // independent of device language.
    val sortedApps = filteredApps.sortedWith(
        compareByDescending<InstalledAppInfo> { selectedPackages.contains(it.packageName) }
            .thenBy { it.name.lowercase(Locale.ROOT) }
    )

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A single header item holds the title, search field, counter and buttons, so they scroll
        // away with the list.
        item {
            Text(
                text = "Приложения с VPN",
                color = text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = "Выбери, какие приложения будут идти через VPN.",
                color = muted,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Поиск") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = text,
                    unfocusedTextColor = text,
                    disabledTextColor = muted,
                    cursorColor = accent,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = muted.copy(alpha = 0.55f),
                    focusedLabelColor = accent,
                    unfocusedLabelColor = muted,
                    focusedPlaceholderColor = muted,
                    unfocusedPlaceholderColor = muted
                )
            )

            Spacer(Modifier.height(8.dp))

            // Counts the whole selection, not the filtered list, so the number does not change
            // while a search is typed.
            Text(
                text = "Выбрано: ${selectedPackages.size} из ${apps.size}",
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each button sets local state right away and then saves in scope;
                // rememberCoroutineScope is cancelled when this screen leaves composition, which
                // also cancels a save still running.
                SmallActionButton(
                    text = "По умолчанию",
                    modifier = Modifier.weight(1f),
                    accent = accent,
                    textColor = text
                ) {
                    // Same rule as the first-launch seeding, applied to the whole loaded list, so
                    // the search filter has no effect on it.
                    val defaultAppPackages = apps
                        .filter { it.enabledByDefault }
                        .map { it.packageName }
                        .toSet()

                    selectedPackages = defaultAppPackages

                    scope.launch {
                        selectionStore.saveSelectedApps(defaultAppPackages)
                    }
                }

                SmallActionButton(
                    text = "Все",
                    modifier = Modifier.weight(1f),
                    accent = accent,
                    textColor = text
                ) {
                    // Selects every loaded app, including those hidden by the current search.
                    val allAppPackages = apps.map { it.packageName }.toSet()

                    selectedPackages = allAppPackages

                    scope.launch {
                        selectionStore.saveSelectedApps(allAppPackages)
                    }
                }

                SmallActionButton(
                    text = "Снять",
                    modifier = Modifier.weight(1f),
                    accent = accent,
                    textColor = text
                ) {
                    // The state is emptied at once and the store is cleared through
                    // clearSelectedApps rather than by saving an empty set.
                    selectedPackages = emptySet()

                    scope.launch {
                        selectionStore.clearSelectedApps()
                    }
                }
            }
        }

        // Shown whenever apps is empty, which covers both the time before loading ends and a load
        // that returned no apps.
        if (apps.isEmpty()) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(card, RoundedCornerShape(16.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        text = "Загрузка приложений...",
                        color = muted,
                        fontSize = 14.sp
                    )
                }
            }
        }

        // Rows are keyed by package name so each keeps its identity when a checkbox change moves
        // it to another place in the sort.
        items(
            items = sortedApps,
            key = { it.packageName }
        ) { appInfo ->
            val isChecked = selectedPackages.contains(appInfo.packageName)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(card, RoundedCornerShape(16.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                AppIconBox(
                    app = appInfo,
                    accent = accent,
                    text = text
                )

                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = appInfo.name,
                        color = text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )

                    Text(
                        text = appInfo.packageName,
                        color = muted,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }

                // The handler copies the current set before changing it, so the set already held
                // in state is not altered, and the store is updated for this one package instead
                // of rewriting the whole selection.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { checked ->
                        val updated = selectedPackages.toMutableSet()

                        if (checked) {
                            updated.add(appInfo.packageName)
                        } else {
                            updated.remove(appInfo.packageName)
                        }

                        selectedPackages = updated

                        scope.launch {
                            selectionStore.setAppEnabled(
                                packageName = appInfo.packageName,
                                enabled = checked
                            )
                        }
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = accent,
                        uncheckedColor = muted,
                        checkmarkColor = text
                    )
                )
            }
        }
    }
}

/**
 * With no bitmap it falls back to a tinted circle showing the name's first character uppercased,
 * or "?" when the name is empty; e.g. "maps" shows "M".
 */
@Composable
private fun AppIconBox(
    app: InstalledAppInfo,
    accent: Color,
    text: Color
) {
    val bitmap = app.iconBitmap

    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = app.name,
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(11.dp))
        )
    } else {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(accent.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = app.name.firstOrNull()?.uppercase() ?: "?",
                color = text,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shared style for the three header buttons; the caller's weight modifier gives each one an equal
 * share of the row, and maxLines keeps every label on one line.
 */
@Composable
private fun SmallActionButton(
    text: String,
    modifier: Modifier = Modifier,
    accent: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accent.copy(alpha = 0.14f),
            contentColor = textColor
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        Text(
            text = text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
