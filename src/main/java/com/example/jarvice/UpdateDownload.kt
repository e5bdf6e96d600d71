/*
 * Downloads the APK of the pending update while writing progress into Compose state. It then
 * starts installation, or shows a toast if the download returned no file.
 */
package com.example.jarvice

import android.widget.Toast

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateDownloader

suspend fun updateDownload(
    activity: MainActivity,
    downloadingUpdate: MutableState<Boolean>,
    updateProgress: MutableFloatState,
    updateDownloadedMb: MutableState<Double>,
    updateTotalMb: MutableState<Double>,
    availableUpdate: MutableState<AppUpdate?>
) {
    // Counters are reset first so a repeated download does not show the previous run's figures.
    downloadingUpdate.value = true
    updateProgress.floatValue = 0f
    updateDownloadedMb.value = 0.0
    updateTotalMb.value = 0.0
    // Requires an available update; a null value throws here.
    val apkUrl = availableUpdate.value!!.apkUrl
    val apkFile = UpdateDownloader.downloadApk(activity, apkUrl) { progress, downloadedMb, totalMb ->
        updateProgress.floatValue = progress
        updateDownloadedMb.value = downloadedMb
        updateTotalMb.value = totalMb
    }
    downloadingUpdate.value = false
    if (apkFile != null) {
        UpdateDownloader.installApk(activity, apkFile)
    } else {
        Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
    }
}
