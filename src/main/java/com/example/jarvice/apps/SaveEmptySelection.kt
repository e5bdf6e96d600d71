/*
 * Clears the stored selection by saving an empty set of package names.
 */
package com.example.jarvice.apps

suspend fun saveEmptySelection(
    store: AppSelectionStore,
) {
    store.saveSelectedApps(emptySet())
}
