package com.example.jarvice.apps

import android.graphics.Bitmap

/**
 * One launcher app as ApplicationsRepository lists it; iconBitmap is null when the icon lookup
 * failed.
 */
data class InstalledAppInfo(
    val name: String,
    val packageName: String,
    val enabledByDefault: Boolean,
    val iconBitmap: Bitmap?
)
