/*
 * Saves the given default set in the store as the selected apps.
 */
package com.example.jarvice.apps

suspend fun saveDefaultSelection(
    store: AppSelectionStore,
    defaultSelected: Set<String>,
) {
    store.saveSelectedApps(defaultSelected)
}
