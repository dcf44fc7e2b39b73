/*
 * Server-side Binder stub that turns incoming transactions into calls on XposedManagerService.
 * Each numbered transaction checks the interface token, reads its arguments from data, calls the
 * service and writes a no-exception header followed by any result into reply. Booleans travel as
 * ints: 1 or 0 on the way out, and any nonzero value reads as true. Codes not handled here fall
 * through to Binder's default handling.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

abstract class XposedManagerStub : Binder(), IInterface {

    companion object {

        /**
         * These codes must match the transaction numbers the client proxy sends. A mismatch would
         * route a call to the wrong method.
         */
        const val TRANSACTION_isEnabled = 1
        const val TRANSACTION_setEnable = 2
        const val TRANSACTION_isModuleEnabled = 3
        const val TRANSACTION_setModuleEnable = 4
        const val TRANSACTION_getInstalledExPackages = 5

        /**
         * Interface token. It is checked by enforceInterface and returned for
         * INTERFACE_TRANSACTION.
         */
        val DESCRIPTOR = "com.zenvolix.lib.system.server.pm.IFXposedManagerService"

    }

    init {
        // Registers this object under DESCRIPTOR, so an in-process queryLocalInterface(DESCRIPTOR)
        // gets this object directly.
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder {
        return this
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply!!.writeString(DESCRIPTOR)
                return true
            }

            TRANSACTION_isEnabled -> {
                data.enforceInterface(DESCRIPTOR)
                // The cast throws ClassCastException if the concrete subclass is not
                // XposedManagerService. The same holds for each case below.
                val result = (this as XposedManagerService).isEnabled
                // reply!! throws if the caller sent no reply parcel.
                reply!!.writeNoException()
                reply.writeInt(if (result) 1 else 0)
                return true
            }

            TRANSACTION_setEnable -> {
                data.enforceInterface(DESCRIPTOR)
                val enable = data.readInt() != 0
                (this as XposedManagerService).setEnable(enable)
                reply!!.writeNoException()
                return true
            }

            TRANSACTION_isModuleEnabled -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString()
                val enabled = (this as XposedManagerService).isModuleEnabled(pkg)
                reply!!.writeNoException()
                reply.writeInt(if (enabled) 1 else 0)
                return true
            }

            TRANSACTION_setModuleEnable -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString()
                val enabled = data.readInt() != 0
                (this as XposedManagerService).setModuleEnable(pkg, enabled)
                reply!!.writeNoException()
                return true
            }

            TRANSACTION_getInstalledExPackages -> {
                data.enforceInterface(DESCRIPTOR)
                val result = (this as XposedManagerService).installedExPackages
                reply!!.writeNoException()
                // Writes the list as a length followed by each element's Parcelable data, so the
                // client must read it with the matching element creator.
                reply.writeTypedList(result)
                return true
            }
        }
        // Unknown codes go to Binder.onTransact, which handles standard codes such as dump and
        // otherwise returns false.
        return super.onTransact(code, data, reply, flags)
    }

}
