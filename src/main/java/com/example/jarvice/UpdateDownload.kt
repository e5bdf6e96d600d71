package com.example.jarvice

import android.widget.Toast

import com.example.jarvice.update.AppUpdate

suspend fun updateDownload(
    activity: MainActivity,
    downloadingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    updateProgress: androidx.compose.runtime.MutableFloatState,
    updateDownloadedMb: androidx.compose.runtime.MutableState<Double>,
    updateTotalMb: androidx.compose.runtime.MutableState<Double>,
    availableUpdate: androidx.compose.runtime.MutableState<AppUpdate?>
) {
    downloadingUpdate.value = true
    updateProgress.floatValue = 0f
    updateDownloadedMb.value = 0.0
    updateTotalMb.value = 0.0
    val apkUrl = availableUpdate.value!!.apkUrl
    val apkFile = com.example.jarvice.update.UpdateDownloader.downloadApk(activity, apkUrl) { progress, downloadedMb, totalMb ->
        updateProgress.floatValue = progress
        updateDownloadedMb.value = downloadedMb
        updateTotalMb.value = totalMb
    }
    downloadingUpdate.value = false
    if (apkFile != null) {
        com.example.jarvice.update.UpdateDownloader.installApk(activity, apkFile)
    } else {
        Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
    }
}
