/*
 * Loads installed apps through the repository; a null context throws NullPointerException before
 * any lookup.
 */
package com.example.jarvice.apps

import android.content.Context

suspend fun loadInstalledApps(context: Context?): List<InstalledAppInfo> =
    ApplicationsRepository(context!!).getInstalledApps()
