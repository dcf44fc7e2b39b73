/*
 * Keeps a shared map from each network to its latest capabilities, refreshed on every
 * connectivity-change broadcast once systemReady has registered the receiver.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService

class ConnectivityReceiverService : ISystemService {

    @JvmField
    val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The refresh runs under the service instance's monitor; a failure is logged and
            // leaves earlier entries in place.
            synchronized(this@ConnectivityReceiverService) {
                runCatching {
                    val manager =
                        FCore.getContext().getSystemService("connectivity") as ConnectivityManager
                    for (network in manager.allNetworks) {
                        val networkCapabilities = manager.getNetworkCapabilities(network)
                        // Networks reporting no capabilities are skipped, and entries for networks
                        // that have gone are not removed here, so old keys can remain.
                        if (networkCapabilities != null) {
                            capabilityCache[network] = networkCapabilities
                        }
                    }
                }.onFailure {
                    LogUtils.logFailure("FConnectivityManagerService", "reload error.", it)
                }
            }
        }
    }

    override fun systemReady() {
        FCore.getContext().registerReceiver(
            connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
    }

    override fun systemStarted() {
    }

    companion object {
        @JvmField
        val instance = ConnectivityReceiverService()

        @JvmField
        val capabilityCache: MutableMap<Network, NetworkCapabilities> = HashMap()
    }
}
