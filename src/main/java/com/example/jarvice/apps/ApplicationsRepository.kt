/*
 * Lists the device's launchable apps and turns each one into an InstalledAppInfo with a label, a
 * package name, a 96-pixel square icon and a default-enabled flag. getInstalledApps queries the
 * package manager for launcher activities and skips unusable entries. It then removes duplicate
 * packages and sorts by label. The flag comes from isDefaultVpnApp, and icons come from
 * drawableToBitmap. The only state is the PackageManager taken from the context at construction.
 */
package com.example.jarvice.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build

class ApplicationsRepository(private val context: Context) {
    private val packageManager: PackageManager = context.packageManager

    fun getInstalledApps(): List<InstalledAppInfo> {
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // From API 33 the ResolveInfoFlags overload is used, because the int overload is
        // deprecated there. Both branches pass no extra flags.
        val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.ResolveInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(launcherIntent, 0)
        }

        // An app with several launcher activities appears several times here. distinctBy keeps the
        // first entry per package, so each package is listed once.
        return resolveInfoList
            .mapNotNull { resolveInfo ->
                val appInfo = resolveInfo.activityInfo?.applicationInfo ?: return@mapNotNull null
                val appName = packageManager.getApplicationLabel(appInfo)?.toString()?.trim().orEmpty()
                val packageName = appInfo.packageName?.trim().orEmpty()

                // Entries with a blank label or package are dropped rather than shown as nameless
                // rows.
                if (appName.isBlank() || packageName.isBlank()) return@mapNotNull null
                // If the icon lookup throws, for example because the package was removed after the
                // query, the app is still listed with a null icon.
                val icon = try {
                    val drawable = packageManager.getApplicationIcon(packageName)
                    drawableToBitmap(drawable, 96)
                } catch (e: Exception) {
                    null
                }

                InstalledAppInfo(
                    name = appName,
                    packageName = packageName,
                    enabledByDefault = isDefaultVpnApp(appName, packageName),
                    iconBitmap = icon
                )
            }
            .distinctBy { it.packageName }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * A package name matches only exactly, after lowercasing. Otherwise the lowercased label is
     * tested against fixed substrings. The one-letter name must equal the whole label, so "Box"
     * does not match unless another substring does.
     */
    private fun isDefaultVpnApp(name: String, packageName: String): Boolean {
        val normalizedName = name.lowercase()
        val normalizedPackage = packageName.lowercase()

        val knownPackages = setOf(
            "com.google.android.youtube",
            "com.google.android.apps.youtube.music",
            "com.google.android.gm",
            "com.instagram.android",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.instagram.barcelona",
            "com.twitter.android",
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.thunderdog.challegram",
            "com.zhiliaoapp.musically",
            "com.ss.android.ugc.trill",
            "com.viber.voip",
            "com.whatsapp",
            "com.discord",
            "com.valvesoftware.android.steam.community",
            "com.epicgames.portal",
            "com.liskovsoft.smarttubetv",
            "com.liskovsoft.smarttubetv.beta",
            "com.liskovsoft.smarttubetv.stable",
            "com.openai.chatgpt",
            "tv.twitch.android.app",
            "com.reddit.frontpage",
            "com.snapchat.android"
        )

        if (knownPackages.contains(normalizedPackage)) return true

        return normalizedName.contains("youtube") ||
            normalizedName.contains("youtube music") ||
            normalizedName.contains("smarttube") ||
            normalizedName.contains("instagram") ||
            normalizedName.contains("facebook") ||
            normalizedName.contains("messenger") ||
            normalizedName.contains("threads") ||
            normalizedName == "x" ||
            normalizedName.contains("twitter") ||
            normalizedName.contains("telegram") ||
            normalizedName.contains("tiktok") ||
            normalizedName.contains("tik tok") ||
            normalizedName.contains("viber") ||
            normalizedName.contains("whatsapp") ||
            normalizedName.contains("discord") ||
            normalizedName.contains("steam") ||
            normalizedName.contains("epic games") ||
            normalizedName.contains("fortnite") ||
            normalizedName.contains("gmail") ||
            normalizedName.contains("openchat") ||
            normalizedName.contains("open chat") ||
            normalizedName.contains("chatgpt") ||
            normalizedName.contains("openai") ||
            normalizedName.contains("twitch") ||
            normalizedName.contains("reddit") ||
            normalizedName.contains("snapchat")
    }

    /**
     * The result is always sizePx by sizePx, so non-square sources are stretched.
     */
    private fun drawableToBitmap(drawable: Drawable, sizePx: Int): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            // Scaling uses filtering (true), which smooths the resized icon.
            return Bitmap.createScaledBitmap(drawable.bitmap, sizePx, sizePx, true)
        }

        // Drawables that are not bitmaps, or that have no bitmap, are drawn onto a new ARGB_8888
        // bitmap that keeps transparency.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Setting bounds is needed because a drawable draws nothing within zero bounds. These
        // bounds make it fill the whole canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
