package com.example.jarvice.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.github.kr328.clash.core.MihomoCore
import com.github.kr328.clash.core.bridge.TunInterface
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/**
 * Runs a mihomo config on a TUN interface for the allowed apps. The core calls back through
 * TunInterface to keep its own sockets out of the tunnel and to find which app owns a connection.
 */
class MihomoVpnService : VpnService(), TunInterface {

    private var tunInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            closeTunnel()
            VpnStateStore(this).saveDisconnected()
            stopSelf()
        } else if (intent != null) {
            startTunnel(
                intent.getStringExtra(EXTRA_CONFIG).orEmpty(),
                intent.getStringArrayListExtra(EXTRA_ALLOWED_APPS) ?: arrayListOf()
            )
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

    private fun startTunnel(config: String, allowedApps: List<String>) {
        closeTunnel()
        try {
            val tun = JarviceVpnService.establishTun(this, allowedApps)
            tunInterface = tun
            MihomoCore.start(tun.fd, config, this)
            // MainActivity passes no server id to this service
            VpnStateStore(this).saveConnected("")
        } catch (e: Exception) {
            Log.e("JarviceVPN", "mihomo start failed", e)
            closeTunnel()
            VpnStateStore(this).saveDisconnected()
            stopSelf()
        }
    }

    private fun closeTunnel() {
        MihomoCore.stop()
        tunInterface?.close()
        tunInterface = null
    }

    override fun markSocket(fd: Int) {
        protect(fd)
    }

    /**
     * source and target are "host:port"; -1 when the owner is unknown or, before Android 10,
     * can't be asked.
     */
    override fun querySocketUid(protocol: Int, source: String, target: String): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return -1
        return connectivity.getConnectionOwnerUid(protocol, socketAddress(source), socketAddress(target))
    }

    private fun socketAddress(value: String): InetSocketAddress {
        val url = URL("http://$value")
        return InetSocketAddress(InetAddress.getByName(url.host), url.port)
    }

    companion object {
        const val ACTION_STOP = "com.example.jarvice.vpn.MIHOMO_STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_ALLOWED_APPS = "allowed_apps"
    }
}
