/*
 * Persists the VPN's connected flag, last server id and start time as a small JSON file in the
 * app's files directory. Each change is also announced with a broadcast limited to this app's
 * package. saveConnected stamps the current time, while saveDisconnected only flips the flag and
 * keeps the previous server id and start time. Every getter rereads the file and gets defaults
 * (false, "", 0) when the file is missing or unreadable.
 */
package com.example.jarvice.vpn

import android.content.Context
import android.content.Intent
import java.io.File
import org.json.JSONObject

class VpnStateStore(context: Context) {

    /**
     * The application context is held rather than the caller's, so the store does not keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext

    fun saveConnected(serverId: String) {
        val now = System.currentTimeMillis()

        writeState(
            connected = true,
            serverId = serverId,
            startedAt = now
        )

        sendStateBroadcast(
            connected = true,
            serverId = serverId,
            startedAt = now
        )
    }

    /**
     * The state is read before it is written so that disconnecting keeps the earlier values. For
     * example, after connecting to "a" at time T, this writes connected=false with serverId "a"
     * and startedAt T.
     */
    fun saveDisconnected() {
        val currentState = readState()

        writeState(
            connected = false,
            serverId = currentState.serverId,
            startedAt = currentState.startedAt
        )

        sendStateBroadcast(
            connected = false,
            serverId = currentState.serverId,
            startedAt = currentState.startedAt
        )
    }

    fun isConnected(): Boolean {
        return readState().connected
    }

    fun lastServerId(): String {
        return readState().serverId
    }

    fun lastStartedAt(): Long {
        return readState().startedAt
    }

    private fun getStateFile(): File {
        return File(
            appContext.filesDir,
            "jarvice_vpn_state.json"
        )
    }

    private fun readState(): State {
        return try {
            // On a first run the file does not exist yet, so isConnected returns false and
            // lastServerId returns an empty string.
            if (!getStateFile().exists()) return State()

            val json = JSONObject(getStateFile().readText(Charsets.UTF_8))

            // Missing keys fall back to the same defaults as State, so a partial file still reads
            // without error.
            State(
                connected = json.optBoolean(KEY_CONNECTED, false),
                serverId = json.optString(KEY_LAST_SERVER_ID, ""),
                startedAt = json.optLong(KEY_LAST_STARTED_AT, 0L)
            )
        } catch (e: Exception) {
            State()
        }
    }

    private fun writeState(
        connected: Boolean,
        serverId: String,
        startedAt: Long
    ) {
        try {
            val json = JSONObject()
                .put(KEY_CONNECTED, connected)
                .put(KEY_LAST_SERVER_ID, serverId)
                .put(KEY_LAST_STARTED_AT, startedAt)

            getStateFile().writeText(
                json.toString(),
                Charsets.UTF_8
            )
        } catch (e: Exception) {
        }
    }

    private fun sendStateBroadcast(
        connected: Boolean,
        serverId: String,
        startedAt: Long
    ) {
        // setPackage limits delivery to receivers inside this app. The extras repeat the values
        // just written to the file.
        val intent = Intent(ACTION_VPN_STATE_CHANGED)
            .setPackage(appContext.packageName)
            .putExtra(EXTRA_CONNECTED, connected)
            .putExtra(EXTRA_LAST_SERVER_ID, serverId)
            .putExtra(EXTRA_LAST_STARTED_AT, startedAt)

        appContext.sendBroadcast(intent)
    }

    private data class State(
        val connected: Boolean = false,
        val serverId: String = "",
        val startedAt: Long = 0L
    )

    companion object {
        const val ACTION_VPN_STATE_CHANGED = "com.example.jarvice.vpn.STATE_CHANGED"

        const val EXTRA_CONNECTED = "connected"
        const val EXTRA_LAST_SERVER_ID = "last_server_id"
        const val EXTRA_LAST_STARTED_AT = "last_started_at"

        /**
         * These are the keys inside the state file; the connected flag is stored as
         * "vpn_connected" but sent as the "connected" extra.
         */
        private const val KEY_CONNECTED = "vpn_connected"
        private const val KEY_LAST_SERVER_ID = "last_server_id"
        private const val KEY_LAST_STARTED_AT = "last_started_at"
    }
}
