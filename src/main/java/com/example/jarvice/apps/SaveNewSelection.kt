/*
 * Saves the given toggled set in the store as the selected apps.
 */
package com.example.jarvice.apps

suspend fun saveNewSelection(
    store: AppSelectionStore,
    newSelected: Set<String>,
) {
    store.saveSelectedApps(newSelected)
}
