/*
 * Sits between the system's bluetooth manager and a virtual app's profile connection. The profile
 * binder given on connect is wrapped in a CallingIdentityBinder driven by a UserSpaceBinder for
 * the app's UserSpace. The shared map holds each wrapper, keyed by the connection's binder, until
 * BluetoothProfileDeathRecipient removes it.
 */
package unnamed

import android.bluetooth.IBluetoothProfileServiceConnection
import android.content.ComponentName
import android.os.IBinder
import com.zenvolix.lib.system.binder.FInvocationHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * A virtual app's bluetooth profile connection as the system holds it
 * (FIBluetoothManager.BindBluetoothProfileService): the profile binder it hands on is wrapped, so
 * the app's calls on the profile carry its identity.
 */
class BluetoothProfileProxy(
    private val connection: IBluetoothProfileServiceConnection,
    private val userSpace: FInvocationHandler.UserSpace
) : IBluetoothProfileServiceConnection.Stub() {

    /**
     * Only a non-null profile binder is wrapped. A null binder reaches the app as null, and
     * disconnects pass through unchanged.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) =
        connection.onServiceConnected(name, service?.let { CallingIdentityBinder(it, customInvocation = UserSpaceBinder(userSpace)) })

    override fun onServiceDisconnected(name: ComponentName?) = connection.onServiceDisconnected(name)

    companion object {
        /** The wrapper of each app connection, by the connection's binder (dropped by BluetoothProfileDeathRecipient). */
        @JvmField
        val connections: MutableMap<IBinder, BluetoothProfileProxy> = ConcurrentHashMap()
    }
}
