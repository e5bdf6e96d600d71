package com.example.jarvice.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress

/**
 * Runs a sing-box config on a TUN interface for the allowed apps, and reports the state through
 * VpnStateStore.
 */
class JarviceVpnService : VpnService() {

    private var tunInterface: ParcelFileDescriptor? = null
    private var boxService: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startTunnel(
                intent.getStringExtra(EXTRA_CONFIG).orEmpty(),
                intent.getStringExtra(EXTRA_SERVER_ID).orEmpty(),
                intent.getStringArrayListExtra(EXTRA_ALLOWED_APPS) ?: arrayListOf()
            )
            ACTION_STOP -> {
                closeTunnel()
                VpnStateStore(this).saveDisconnected()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        closeTunnel()
        VpnStateStore(this).saveDisconnected()
        stopSelf()
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    private fun startTunnel(config: String, serverId: String, allowedApps: List<String>) {
        closeTunnel()
        try {
            if (!SingBoxManager.checkConfig(config)) {
                throw IllegalArgumentException("sing-box config rejected")
            }
            val tun = establishTun(this, allowedApps)
            tunInterface = tun
            boxService = Libbox.newService(config, tun.fd).also { it.start() }
            VpnStateStore(this).saveConnected(serverId)
        } catch (e: Exception) {
            Log.e("JarviceVPN", "sing-box start failed", e)
            closeTunnel()
            VpnStateStore(this).saveDisconnected()
            stopSelf()
        }
    }

    private fun closeTunnel() {
        boxService?.close()
        boxService = null
        tunInterface?.close()
        tunInterface = null
    }

    companion object {
        const val ACTION_START = "com.example.jarvice.vpn.START"
        const val ACTION_STOP = "com.example.jarvice.vpn.STOP"
        const val EXTRA_CONFIG = "com.example.jarvice.vpn.EXTRA_CONFIG"
        const val EXTRA_SERVER_ID = "com.example.jarvice.vpn.EXTRA_SERVER_ID"
        const val EXTRA_ALLOWED_APPS = "com.example.jarvice.vpn.EXTRA_ALLOWED_APPS"

        /**
         * The TUN that both configs describe (172.19.0.1/30, MTU 1500), routing everything for the
         * allowed apps only; an app that is no longer installed is skipped.
         */
        internal fun establishTun(service: VpnService, allowedApps: List<String>): ParcelFileDescriptor {
            val builder = service.Builder()
                .setSession("Jarvice")
                .setMtu(1500)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"))
            allowedApps.forEach { packageName ->
                try {
                    builder.addAllowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w("JarviceVPN", "allowed app not installed: $packageName")
                }
            }
            return builder.establish() ?: throw IllegalStateException("VPN interface was not established")
        }
    }
}
