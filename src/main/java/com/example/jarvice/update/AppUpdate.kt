package com.example.jarvice.update

/**
 * A build the backend offers: its version code, where its APK is and the text the dialog shows.
 */
data class AppUpdate(
    val versionCode: Int,
    val apkUrl: String,
    val message: String
)
