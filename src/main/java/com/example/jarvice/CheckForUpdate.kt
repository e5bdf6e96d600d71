/*
 * Queries UpdateApi and, only when it returns a release whose versionCode exceeds the installed
 * BuildConfig.VERSION_CODE, stores it and raises the dialog flag; a null result or a same-or-older
 * version shows a short toast instead.
 */
package com.example.jarvice

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi

suspend fun MainActivity.checkForUpdate(
    availableUpdate: MutableState<AppUpdate?>,
    showUpdateDialog: MutableState<Boolean>
) {
    val update = UpdateApi.check()

    if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
        availableUpdate.value = update
        showUpdateDialog.value = true
    } else {
        Toast.makeText(
            this,
            "У вас установлена последняя версия",
            Toast.LENGTH_SHORT
        ).show()
    }
}
