/*
 * Wraps the libbox native library. init points its base path at the app's files directory and its
 * working and temp paths at the cache directory, then logs the library version. checkConfig asks
 * libbox to validate a config string. Both methods catch exceptions and log them instead of
 * rethrowing, so a failure shows up only in the log or as a false result.
 */
package com.example.jarvice.vpn

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

object SingBoxManager {

    private const val TAG = "JarviceSingBox"

    fun init(context: Context) {

        try {

            val options = SetupOptions()

            options.basePath = context.filesDir.absolutePath
            options.workingPath = context.cacheDir.absolutePath
            options.tempPath = context.cacheDir.absolutePath

            Libbox.setup(options)

            Log.d(TAG, "libbox setup complete")

            Log.d(
                TAG,
                "libbox version: ${Libbox.version()}"
            )

        } catch (e: Exception) {

            Log.e(
                TAG,
                "setup failed",
                e
            )
        }
    }

    fun checkConfig(
        config: String
    ): Boolean {

        return try {

            // Validity is judged only by whether this call throws; returning normally yields true.
            Libbox.checkConfig(config)

            true

        } catch (e: Exception) {

            Log.e(
                TAG,
                "config invalid",
                e
            )

            false
        }
    }
}
