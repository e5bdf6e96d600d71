/*
 * Saves the given set in the store as the full app selection, replacing what was there.
 */
package com.example.jarvice.apps

suspend fun saveAllSelection(
    store: AppSelectionStore,
    allSelected: Set<String>,
) {
    store.saveSelectedApps(allSelected)
}
