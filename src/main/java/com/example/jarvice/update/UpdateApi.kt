package com.example.jarvice.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object UpdateApi {
    private const val UPDATE_URL = "https://backend.example/api/android/update"

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * The newest build the backend offers, or null on any failure (network, HTTP status or JSON);
     * callers compare its version code with the installed one.
     */
    suspend fun check(): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(UPDATE_URL).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string().orEmpty())
                AppUpdate(
                    versionCode = json.getInt("version_code"),
                    apkUrl = json.getString("apk_url"),
                    message = json.optString("message")
                )
            }
        } catch (e: Exception) {
            null
        }
    }
}
