/*
 * Sits between the system's bluetooth manager and a virtual app's callback. State changes pass
 * through unchanged, but the service binder given to onBluetoothServiceUp is wrapped in a
 * CallingIdentityBinder driven by a UserSpaceBinder for the app's UserSpace. The shared map holds
 * each wrapper, keyed by the app callback's binder, until BinderDeathRecipient removes it.
 */
package unnamed

import android.bluetooth.IBluetoothManagerCallback
import android.os.IBinder
import com.zenvolix.lib.system.binder.FInvocationHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * A virtual app's bluetooth manager callback as the system holds it (FIBluetoothManager.RegisterAdapter):
 * the adapter binder it hands on is wrapped, so the app's calls on the adapter carry its identity.
 */
class BluetoothManagerCallbackProxy(
    private val callback: IBluetoothManagerCallback,
    private val userSpace: FInvocationHandler.UserSpace
) : IBluetoothManagerCallback.Stub() {

    /**
     * A null service is passed on as null.
     */
    override fun onBluetoothServiceUp(bluetoothService: IBinder?) =
        callback.onBluetoothServiceUp(bluetoothService?.let { CallingIdentityBinder(it, customInvocation = UserSpaceBinder(userSpace)) })

    override fun onBluetoothServiceDown() = callback.onBluetoothServiceDown()

    override fun onBluetoothOn() = callback.onBluetoothOn()

    override fun onBluetoothOff() = callback.onBluetoothOff()

    companion object {
        /** The wrapper of each app callback, by the callback's binder (dropped by BinderDeathRecipient). */
        @JvmField
        val callbacks: MutableMap<IBinder, BluetoothManagerCallbackProxy> = ConcurrentHashMap()
    }
}
