/*
 * Stands between the system and a virtual app's IServiceConnection and forwards connected with the
 * name swapped. The companion map lets the unbind path turn the app's connection back into its
 * wrapper.
 */
package com.zenvolix.lib.system.proxy

import android.app.IServiceConnection
import android.content.ComponentName
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

/**
 * What the system binds for a virtual app's connection [conn] when the service is one the system
 * runs: the app is told of it under [component], the name it asked for.
 */
class FIServiceConnection(private val conn: IServiceConnection, private val component: ComponentName?) : IServiceConnection.Stub() {
    override fun connected(name: ComponentName?, service: IBinder?, dead: Boolean) =
        conn.connected(component ?: name, service, dead)

    companion object {
        /** The wrapper of each app connection, so unbinding finds the connection the system knows. */
        @JvmField
        val sServiceConnectDelegate: MutableMap<IServiceConnection, FIServiceConnection> = ConcurrentHashMap()
    }
}
