/*
 * Handles one app's checkbox toggle. It adds or removes the app's package name in the shared
 * selection set, publishes the result, then saves it in a coroutine. Re-adding a present name or
 * removing an absent one leaves the set unchanged.
 */
package com.example.jarvice.apps

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppToggleListener(
    private val app: InstalledAppInfo,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<Set<String>>,
    private val store: AppSelectionStore,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val newSelected =
            if (checked) {
                selectedState.value + app.packageName
            } else {
                selectedState.value - app.packageName
            }

        // The state is set before the save is launched, and the save gets this immutable set, so
        // later toggles cannot change what it writes.
        selectedState.value = newSelected
        scope.launch {
            saveNewSelection(store = store, newSelected = newSelected)
        }
    }
}
